/*
 * Builds outgoing Mirivo request frames and converts 16-bit numbers to and from the four-byte
 * nibble form used inside them. buildFrame writes the length, command and checksum with
 * encodeMirivo4, and decodeMirivo4 reverses that form for received fields.
 */
package ro.s21.pos.printer.mirivo

/**
 * Mirivo FP frame codec.
 */
internal object MirivoV2Codec {
    private const val SOH = 1
    private const val ENQ = 5
    private const val ETX = 3

    /**
     * Limit on encoded payload bytes, checked in buildFrame after CP1250 conversion.
     */
    const val MAX_DATA_SIZE: Int = 488

    private const val REQUEST_LENGTH_OVERHEAD = 42

    /**
     * Writes the low 16 bits high nibble first, each as 0x30 plus the nibble, e.g. 500 (0x1F4)
     * becomes 30 31 3F 34.
     */
    fun encodeMirivo4(value: Int): ByteArray =
        byteArrayOf(
            encodedNibble(value shr 12),
            encodedNibble(value shr 8),
            encodedNibble(value shr 4),
            encodedNibble(value),
        )

    /**
     * Accepts only bytes 0x30..0x3F, the inverse of encodeMirivo4.
     */
    fun decodeMirivo4(bytes: ByteArray): Int {
        require(bytes.size == 4) { "Mirivo 4-nibble field must contain exactly 4 bytes" }
        var result = 0
        bytes.forEach { byte ->
            val nibble = (byte.toInt() and 0xFF) - '0'.code
            if (nibble !in 0..15) {
                throw MirivoProtocolException("Invalid Mirivo nibble byte 0x%02X".format(byte.toInt() and 0xFF))
            }
            result = (result shl 4) or nibble
        }
        return result
    }

    fun buildFrame(command: Int, data: String, sequence: Int): ByteArray {
        require(command in 0..0xFFFF) { "Mirivo command is out of range: $command" }
        require(sequence in 32..127) { "Mirivo sequence is out of range: $sequence" }
        val dataBytes = data.toByteArray(MIRIVO_CP1250)
        require(dataBytes.size <= MAX_DATA_SIZE) { "Mirivo payload exceeds $MAX_DATA_SIZE bytes" }

        val frame = ArrayList<Byte>(dataBytes.size + 16)
        frame += SOH.toByte()
        // The length field is the payload byte count plus 42, e.g. 10 bytes gives 52, encoded as
        // 30 30 33 34.
        frame += encodeMirivo4(dataBytes.size + REQUEST_LENGTH_OVERHEAD).toList()
        frame += sequence.toByte()
        frame += encodeMirivo4(command).toList()
        frame += dataBytes.toList()
        frame += ENQ.toByte()

        // Checksum is the Mirivo byte sum over everything after SOH and before the checksum itself.
        var checksum = 0
        // The sum runs from the length field through ENQ and is masked to 16 bits before encoding.
        for (index in 1 until frame.size) {
            checksum = (checksum + (frame[index].toInt() and 0xFF)) and 0xFFFF
        }
        frame += encodeMirivo4(checksum).toList()
        frame += ETX.toByte()
        return frame.toByteArray()
    }

    private fun encodedNibble(value: Int): Byte = ((value and 0x0F) + '0'.code).toByte()
}
