/*
 * Registers a bulk USB device with Robolectric's UsbManager, opens it through
 * S21MirivoUsbConnector, and sends commands through MirivoFPProtocol. The PrinterConnection shadow
 * replaces UsbDeviceConnection.bulkTransfer: it checks and records each write, then queues a reply
 * that later reads drain. The shadow and the tests share state only through the companion fields.
 * protocol() resets those fields, so it must run before each command.
 */
package ro.s21.pos.printer.mirivo

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** The request frame goes out over USB bulk, is read back by a printer stand-in, and its reply is parsed by MirivoFPProtocol. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoFrameCodecTest.PrinterConnection::class])
class MirivoFrameCodecTest {
    @Test fun frameIsBuiltAndReadBack() = runBlocking {
        // The data contains â, so decoding it as CP1250 in the shadow checks that the text
        // survives the round trip.
        val response = protocol(corrupt = false).executeCommand(0x31, "1\tPâine\t").getOrThrow()
        assertEquals(listOf(0x31, "1\tPâine\t"), seen.single())
        assertEquals(0x31, response.command)
        assertEquals("0\t42", response.data)
        assertEquals("42", response.requireSuccess("test").slipNumber)
    }

    @Test fun badChecksumIsRefused() = runBlocking {
        // executeCommand returns a Result, so the failure is read with exceptionOrNull instead of
        // being caught.
        val error = protocol(corrupt = true).executeCommand(0x4A).exceptionOrNull()
        assertTrue(error is MirivoProtocolException && error.message!!.contains("BCC mismatch"))
    }

    private fun protocol(corrupt: Boolean): MirivoFPProtocol {
        seen.clear()
        corruptChecksum = corrupt
        val app = RuntimeEnvironment.getApplication()
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val intf = UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        // 0x01 is the OUT endpoint and 0x81 the IN one, because bit 7 of a USB endpoint address
        // marks IN.
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, bulk, 64, 0), UsbEndpoint(0x81, bulk, 64, 0)))
        val config = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "FP0001" }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0xFFF0, 0x0100, 0, 0, 0, "Mirivo", "FP-950MX", "1.00",
            arrayOf(config), "FP0001", false, false, false, false, false).build(serial)
        // Passing true grants permission for the device, so openConnection can succeed.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        val connector = S21MirivoUsbConnector(app)
        assertTrue(connector.openConnection(connector.findDevice()!!))
        return MirivoFPProtocol(connector)
    }

    /** Reads each request frame back (length, sequence, command, data, checksum) and queues a reply frame. */
    @Implements(UsbDeviceConnection::class)
    class PrinterConnection : ShadowUsbDeviceConnection() {
        private val pending = ArrayDeque<Byte>()

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                val frame = buffer.copyOfRange(offset, offset + length)
                // The decoded length field minus 42 gives the data length, and the frame must then
                // be exactly that length plus 16 bytes.
                val dataLength = MirivoV2Codec.decodeMirivo4(frame.copyOfRange(1, 5)) - 42
                val command = MirivoV2Codec.decodeMirivo4(frame.copyOfRange(6, 10))
                assertEquals(frame.size, dataLength + 16)
                // The sum covers every byte from index 1 up to, but not including, the 4-byte
                // checksum field, masked to 16 bits.
                val sum = (1 until frame.size - 5).sumOf { frame[it].toInt() and 0xFF } and 0xFFFF
                assertEquals(sum, MirivoV2Codec.decodeMirivo4(frame.copyOfRange(frame.size - 5, frame.size - 1)))
                seen += listOf(command, String(frame.copyOfRange(10, 10 + dataLength), MIRIVO_CP1250))
                // The reply reuses the request's sequence byte from index 5.
                pending.addAll(reply(frame[5], command, "0\t42".toByteArray()).asList())
                return length
            }
            // A read with nothing queued returns -1, which is bulkTransfer's failure value.
            if (pending.isEmpty()) return -1
            // Each read hands out at most length bytes, so a reply larger than the buffer is
            // spread over several reads. The reply for "0\t42" is 29 bytes.
            val n = minOf(length, pending.size)
            repeat(n) { buffer[offset + it] = pending.removeFirst() }
            return n
        }

        /**
         * The overload without an offset delegates with offset 0, so both call forms share one
         * path.
         */
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        private fun reply(sequence: Byte, command: Int, data: ByteArray): ByteArray {
            val body = MirivoV2Codec.encodeMirivo4(data.size + 51) + sequence + MirivoV2Codec.encodeMirivo4(command) +
                data + 0x04.toByte() + ByteArray(8) { 0x80.toByte() } + 0x05.toByte()
            // As in the request check, the sum covers the body but not the leading 0x01.
            // corruptChecksum adds 1 before masking, which the protocol must refuse.
            val sum = body.sumOf { it.toInt() and 0xFF } + if (corruptChecksum) 1 else 0
            return byteArrayOf(0x01) + body + MirivoV2Codec.encodeMirivo4(sum and 0xFFFF) + 0x03.toByte()
        }
    }

    /**
     * Robolectric creates the shadow, so the tests read what it saw through these static fields.
     * The fields persist across tests until protocol() resets them.
     */
    companion object {
        val seen = mutableListOf<List<Any>>()
        var corruptChecksum = false
    }
}
