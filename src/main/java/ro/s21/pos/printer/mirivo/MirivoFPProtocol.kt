/*
 * Runs one command exchange at a time with the device over the USB connector and checks the framed
 * reply. executeCommand moves the work to the IO dispatcher, takes a mutex and wraps executeLocked
 * in a Result, so failures come back as values instead of being thrown. executeLocked advances a
 * wrapping sequence number, builds the frame, clears pending input and writes the frame. It then
 * reads the reply byte by byte against a deadline and resends once after a NAK. parseResponse
 * checks each fixed field and a 16-bit sum checksum. The bytes read are gathered in one list,
 * which is passed to recordResponse on success, on NAK, on an unexpected first byte and when
 * parsing fails.
 */
package ro.s21.pos.printer.mirivo

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.s21.pos.util.KioskLogger

/**
 * Sends framed commands to a Mirivo device and reads back and checks the framed reply.
 */
class MirivoFPProtocol(
    private val connector: S21MirivoUsbConnector
) {
    /**
     * Holding the lock for the whole exchange keeps sequence increments and reads of the shared
     * input from interleaving between callers.
     */
    private val commandMutex = Mutex()
    /**
     * Incremented before each send, so the first command goes out with 0x21.
     */
    private var sequence = FIRST_SEQUENCE

    /**
     * Volatile lets other threads read the latest reply without the mutex; only a reply that
     * parses fully is stored here.
     */
    @Volatile
    var lastResponse: MirivoResponse? = null
        private set

    /**
     * Timeouts, NAK and framing errors all arrive as Result.failure.
     */
    suspend fun executeCommand(
        command: Int,
        data: String = "",
        responseTimeoutMs: Long = RESPONSE_TIMEOUT_MS
    ): Result<MirivoResponse> = withContext(Dispatchers.IO) {
        commandMutex.withLock {
            runCatching {
                executeLocked(command, data, responseTimeoutMs)
            }
        }
    }

    private fun executeLocked(
        command: Int,
        data: String,
        responseTimeoutMs: Long
    ): MirivoResponse {
        // Wraps within 0x20..0x7F: for example 0x7F plus one gives 0x80, which is reset to 0x20.
        sequence += 1
        if (sequence > MAX_SEQUENCE) {
            sequence = FIRST_SEQUENCE
        }

        // The frame is built once, so a retry after NAK resends identical bytes with the same
        // sequence.
        val frame = MirivoV2Codec.buildFrame(command, data, sequence)
        // Stale input is discarded only before the first attempt, not between retries.
        connector.clearInput()

        repeat(MAX_ATTEMPTS) { attemptIndex ->
            val attempt = attemptIndex + 1
            KioskLogger.log(
                "Mirivo TX cmd=0x${command.toString(16).uppercase()} seq=0x${sequence.toString(16).uppercase()} attempt=$attempt bytes=${frame.toHex()}"
            )
            connector.write(frame)

            // Each attempt gets its own deadline, and shorter timeouts are raised to the default:
            // 2000 becomes 6000 ms, while 10000 stays.
            val deadline = SystemClock.elapsedRealtime() + responseTimeoutMs.coerceAtLeast(RESPONSE_TIMEOUT_MS)
            // Starts empty on each attempt, so a retried reply is recorded without the NAK bytes
            // that came before it.
            val rawResponse = mutableListOf<Byte>()
            val firstByte = readFirstProtocolByte(deadline, rawResponse)
            // On the first attempt, return@repeat moves on to the resend; on the last attempt it
            // throws.
            if (firstByte == NAK) {
                connector.recordResponse(rawResponse.toByteArray())
                KioskLogger.log(
                    "Mirivo RX NAK 0x${NAK.toString(16).uppercase()} for cmd=0x${command.toString(16).uppercase()}, attempt=$attempt"
                )
                if (attempt < MAX_ATTEMPTS) return@repeat
                throw MirivoProtocolException("Mirivo NAK 0x15 after 2 attempts")
            }
            // Any byte other than NAK or SOH ends the command with no retry.
            if (firstByte != SOH) {
                connector.recordResponse(rawResponse.toByteArray())
                throw MirivoProtocolException("Unexpected Mirivo response byte 0x%02X".format(firstByte))
            }
            try {
                val response = parseResponse(command, deadline, rawResponse)
                connector.recordResponse(response.raw)
                lastResponse = response
                // For AMEF replies the log shows only the data length and hides the raw bytes; the
                // returned and recorded response stays complete.
                val safeData = if (response.command == AMEF_COMMAND) {
                    "<AMEF payload ${response.data.length} chars>"
                } else {
                    response.data
                }
                KioskLogger.log(
                    "Mirivo RX cmd=0x${response.command.toString(16).uppercase()} seq=0x${response.sequence.toString(16).uppercase()} status=${response.statusBytes.toHex()} data=$safeData raw=${
                        if (response.command == AMEF_COMMAND) "<redacted>" else response.raw.toHex()
                    }"
                )
                return response
            } catch (error: Exception) {
                // Partial bytes are recorded before rethrowing, so a failed parse still leaves a
                // trace.
                connector.recordResponse(rawResponse.toByteArray())
                throw error
            }
        }

        throw MirivoProtocolException("Mirivo command failed without a response")
    }

    // Skips SYN bytes preceding the actual response byte.
    private fun readFirstProtocolByte(deadline: Long, rawResponse: MutableList<Byte>): Int {
        var value: Int
        do {
            value = connector.readByte(deadline)
            rawResponse.add(value.toByte())
        } while (value == SYN)
        return value
    }

    private fun parseResponse(
        requestedCommand: Int,
        deadline: Long,
        rawResponse: MutableList<Byte>
    ): MirivoResponse {
        // The SOH is the last byte read so far, after any SYN bytes; the checksum starts right
        // after it.
        val startIndex = rawResponse.lastIndex
        if (startIndex < 0 || rawResponse[startIndex].toInt() and 0xFF != SOH) {
            throw MirivoProtocolException("Missing Mirivo response SOH 0x01")
        }

        // The data length is the decoded length minus the overhead, so it must fall in 0..488: a
        // length of 51 means no data and 60 means 9 bytes.
        val length = MirivoV2Codec.decodeMirivo4(readBytes(4, deadline, rawResponse))
        val dataLength = length - RESPONSE_LENGTH_OVERHEAD
        if (dataLength < 0 || dataLength >= MAX_DATA_BUFFER_LENGTH) {
            throw MirivoProtocolException("Invalid Mirivo response length: $length")
        }

        // The reply's sequence is read but not compared with the one sent.
        val responseSequence = readBytes(1, deadline, rawResponse)[0].toInt() and 0xFF
        val responseCommand = MirivoV2Codec.decodeMirivo4(readBytes(4, deadline, rawResponse))
        val dataBytes = readBytes(dataLength, deadline, rawResponse)
        val dataSeparator = readBytes(1, deadline, rawResponse)[0].toInt() and 0xFF
        if (dataSeparator != DATA_SEPARATOR) {
            throw MirivoProtocolException("Missing Mirivo response separator 0x04")
        }

        val statusBytes = readBytes(STATUS_BYTES, deadline, rawResponse)
        val enquiry = readBytes(1, deadline, rawResponse)[0].toInt() and 0xFF
        if (enquiry != ENQ) {
            throw MirivoProtocolException("Missing Mirivo response ENQ 0x05")
        }

        // Captured before the checksum bytes are appended, so it is the index of ENQ.
        val crcEnd = rawResponse.lastIndex
        val expectedChecksum = MirivoV2Codec.decodeMirivo4(readBytes(4, deadline, rawResponse))
        val terminator = readBytes(1, deadline, rawResponse)[0].toInt() and 0xFF
        if (terminator != ETX) {
            throw MirivoProtocolException("Missing Mirivo response ETX 0x03")
        }

        // The checksum covers every byte after SOH up to and including ENQ.
        val actualChecksum = (startIndex + 1..crcEnd).fold(0) { acc, index ->
            (acc + (rawResponse[index].toInt() and 0xFF)) and 0xFFFF
        }
        // The sum keeps only its low 16 bits, so a running total of 0x10005 compares as 0x0005.
        if (actualChecksum != expectedChecksum) {
            throw MirivoProtocolException(
                "Mirivo response BCC mismatch: calculated=0x%04X received=0x%04X".format(actualChecksum, expectedChecksum)
            )
        }

        // A different command code is only logged, not rejected.
        if (responseCommand != requestedCommand) {
            KioskLogger.log(
                "Mirivo response command differs: requested=0x${requestedCommand.toString(16)}, received=0x${responseCommand.toString(16)}"
            )
        }

        // raw holds every byte of this attempt, including any leading SYN bytes.
        return MirivoResponse(
            sequence = responseSequence,
            command = responseCommand,
            data = String(dataBytes, MIRIVO_CP1250),
            statusBytes = statusBytes,
            raw = rawResponse.toByteArray()
        )
    }

    /**
     * A count of zero reads nothing; otherwise each byte goes into both the result and the shared
     * raw list, and a failed read ends the parse.
     */
    private fun readBytes(count: Int, deadline: Long, rawResponse: MutableList<Byte>): ByteArray {
        if (count == 0) return ByteArray(0)
        val result = ByteArray(count)
        for (index in result.indices) {
            val value = connector.readByte(deadline)
            result[index] = value.toByte()
            rawResponse.add(value.toByte())
        }
        return result
    }

    companion object {
        /**
         * Framing control bytes checked when reading replies.
         */
        private const val SOH = 0x01
        private const val ETX = 0x03
        private const val DATA_SEPARATOR = 0x04
        private const val ENQ = 0x05
        private const val NAK = 0x15
        private const val SYN = 0x16
        private const val FIRST_SEQUENCE = 0x20
        private const val MAX_SEQUENCE = 0x7F
        private const val RESPONSE_LENGTH_OVERHEAD = 51
        /**
         * Data lengths must stay strictly below this value.
         */
        private const val MAX_DATA_BUFFER_LENGTH = 489
        private const val STATUS_BYTES = 8
        private const val AMEF_COMMAND = 128
        /**
         * Serves as both the default and the minimum timeout for each attempt.
         */
        private const val RESPONSE_TIMEOUT_MS = 6000L
        private const val MAX_ATTEMPTS = 2
    }
}
