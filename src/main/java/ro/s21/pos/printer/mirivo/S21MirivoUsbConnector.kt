/*
 * Drives a USB bulk link to the printer. findDevice picks a device by vendor and product ID, and
 * requestPermission asks the user through a broadcast. openConnection claims an interface with
 * both bulk IN and bulk OUT endpoints, then write and readByte exchange bytes until close releases
 * everything. Reads arrive a packet at a time, so the extra bytes of a transfer wait in
 * pendingInput for later readByte calls; clearInput, openConnection and close discard them. Byte
 * counters and hex snapshots feed getDiagnostics, and all the connection methods synchronize on
 * the instance.
 */
package ro.s21.pos.printer.mirivo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import ro.s21.pos.util.KioskLogger
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.ArrayDeque

class S21MirivoUsbConnector(private val context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * These five are set together on a successful open and cleared together in close; isConnected
     * checks only the connection and the two endpoints.
     */
    private var connectedDevice: UsbDevice? = null
    private var deviceConnection: UsbDeviceConnection? = null
    private var claimedInterface: UsbInterface? = null
    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null

    /**
     * Holds bytes from a bulk read beyond the one byte returned, in arrival order; readByte serves
     * them before reading USB again.
     */
    private val pendingInput = ArrayDeque<Byte>()

    var lastReadHex: String = ""
        private set
    /**
     * Changes only after every byte of a write was sent, so a failed write leaves the previous
     * value.
     */
    var lastWriteHex: String = ""
        private set
    /**
     * The counters include bytes drained by clearInput and are never reset, not even by close.
     */
    var bytesReadTotal: Long = 0
        private set
    var bytesWrittenTotal: Long = 0
        private set

    /**
     * Zero means no request was made yet, so the first request always goes through.
     */
    private var lastPermissionRequestElapsed: Long = 0L

    val isConnected: Boolean
        get() = deviceConnection != null && endpointIn != null && endpointOut != null

    companion object {
        const val MIRIVO_VENDOR_ID = 0xFFF0
        const val FP_950MX_PRODUCT_ID = 0x0100
        const val ACTION_USB_PERMISSION = "ro.s21.pos.USB_PERMISSION"
        private const val USB_PACKET_SIZE = 64
    }

    fun findDevice(): UsbDevice? {
        val devices = usbManager.deviceList.values
        // An exact vendor and product match is preferred; otherwise any device with the vendor ID
        // is taken. Returns null when none matches.
        return devices.firstOrNull {
            it.vendorId == MIRIVO_VENDOR_ID && it.productId == FP_950MX_PRODUCT_ID
        } ?: devices.firstOrNull {
            it.vendorId == MIRIVO_VENDOR_ID
        }
    }

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    fun requestPermission(device: UsbDevice) {
        // Cel mult o cerere de permisiune la 30 de secunde.
        val now = SystemClock.elapsedRealtime()
        // A call within 30 s of the previous request returns silently; for example, a request at
        // 10000 ms blocks all others until 40000 ms.
        if (lastPermissionRequestElapsed != 0L && now - lastPermissionRequestElapsed < 30_000L) return
        lastPermissionRequestElapsed = now

        // From API level S a PendingIntent needs an explicit mutability flag; a mutable one lets
        // the system add the device and grant extras to the broadcast.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }) or PendingIntent.FLAG_UPDATE_CURRENT

        // Naming the package limits the broadcast to this app's own receivers.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
        KioskLogger.log("Mirivo USB permission requested for ${device.deviceName}")
        usbManager.requestPermission(device, pendingIntent)
    }

    @Synchronized
    fun openConnection(device: UsbDevice): Boolean {
        // Closing first releases any earlier session, so a failed open leaves the connector
        // disconnected rather than still on the old device.
        close()
        if (!usbManager.hasPermission(device)) {
            KioskLogger.log("Mirivo USB permission missing for ${device.deviceName}")
            return false
        }

        // Interfaces are tried in index order, and the first one that has both bulk endpoints and
        // can be opened and claimed wins.
        repeat(device.interfaceCount) { index ->
            val usbInterface = device.getInterface(index)
            var inEndpoint: UsbEndpoint? = null
            var outEndpoint: UsbEndpoint? = null

            repeat(usbInterface.endpointCount) { endpointIndex ->
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                // Non-bulk endpoints are skipped; if an interface lists several bulk endpoints per
                // direction, the last one listed is kept.
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) return@repeat
                when (endpoint.direction) {
                    UsbConstants.USB_DIR_IN -> inEndpoint = endpoint
                    UsbConstants.USB_DIR_OUT -> outEndpoint = endpoint
                }
            }

            if (inEndpoint == null || outEndpoint == null) return@repeat
            val connection = usbManager.openDevice(device) ?: return@repeat
            // force set to true detaches a kernel driver holding the interface. On failure the
            // connection is closed before the next interface is tried.
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close()
                return@repeat
            }

            connectedDevice = device
            deviceConnection = connection
            claimedInterface = usbInterface
            endpointIn = inEndpoint
            endpointOut = outEndpoint
            pendingInput.clear()

            KioskLogger.log(
                "Mirivo USB BULK connected: product=${device.productName}, VID=0x${device.vendorId.toString(16)}, PID=0x${device.productId.toString(16)}, interface=$index, OUT=0x${outEndpoint!!.address.toString(16)}, IN=0x${inEndpoint!!.address.toString(16)}"
            )
            return true
        }

        // This is reached whenever no interface could be both opened and claimed, not only when
        // the endpoints are missing.
        KioskLogger.log("Mirivo USB has no interface containing both BULK IN and BULK OUT endpoints")
        return false
    }

    /** Goleste bufferul intern + best-effort pe bulk.IN (evită citiri stale). */
    @Synchronized
    fun clearInput() {
        pendingInput.clear()

        val connection = deviceConnection ?: return
        val inEndpoint = endpointIn ?: return

        val drainBuffer = ByteArray(USB_PACKET_SIZE)
        // At most 8 reads of 64 bytes with a 10 ms timeout each, so up to 512 stale bytes are
        // dropped. The first empty read ends the drain.
        repeat(8) {
            val read = connection.bulkTransfer(inEndpoint, drainBuffer, drainBuffer.size, 10)
            if (read <= 0) return
            bytesReadTotal += read.toLong()
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(data: ByteArray, timeoutMs: Int = 2_000) {
        val connection = deviceConnection ?: throw IOException("Mirivo USB connection is closed")
        val outEndpoint = endpointOut ?: throw IOException("Mirivo BULK OUT endpoint is missing")
        var offset = 0
        while (offset < data.size) {
            // The first pass sends the array itself; after a partial transfer only the unsent tail
            // is copied, e.g. 64 of 100 bytes written leaves a 36-byte copy from offset 64.
            val chunk = if (offset == 0) data else data.copyOfRange(offset, data.size)
            val written = connection.bulkTransfer(outEndpoint, chunk, chunk.size, timeoutMs)
            // A zero or negative count throws; bytes already sent remain counted in
            // bytesWrittenTotal.
            if (written <= 0) {
                throw IOException("Mirivo USB write failed: $written")
            }
            offset += written
            bytesWrittenTotal += written.toLong()
        }
        lastWriteHex = data.toHex()
    }

    /**
     * Citește un singur byte din fluxul USB. Absența datelor până la [deadlineElapsedMs] → SocketTimeoutException.
     */
    @Synchronized
    @Throws(IOException::class)
    fun readByte(deadlineElapsedMs: Long): Int {
        // Queued bytes come back as 0..255 without any USB transfer, even when the connection
        // fields are already null.
        pendingInput.pollFirst()?.let { return it.toInt() and 0xFF }

        val connection = deviceConnection ?: throw IOException("Mirivo USB connection is closed")
        val inEndpoint = endpointIn ?: throw IOException("Mirivo BULK IN endpoint is missing")
        val buffer = ByteArray(
            maxOf(USB_PACKET_SIZE, inEndpoint.maxPacketSize)
        )

        // Each bulk read waits at most 250 ms or the remaining time, at least 1 ms; 600 ms left
        // gives waits of 250, 250, then about 100. A deadline already passed throws without
        // reading.
        while (SystemClock.elapsedRealtime() < deadlineElapsedMs) {
            val slice = minOf(
                (deadlineElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                250L
            )

            val read = connection.bulkTransfer(inEndpoint, buffer, buffer.size, slice.toInt())
            // Zero or negative results, from a timeout or an error, simply retry until the
            // deadline. On success the whole packet is queued and its first byte returned.
            if (read > 0) {
                bytesReadTotal += read.toLong()
                for (i in 0 until read) {
                    pendingInput.addLast(buffer[i])
                }
                return pendingInput.removeFirst().toInt() and 0xFF
            }
        }

        // SocketTimeoutException is an IOException, so callers catching IOException also catch
        // timeouts.
        throw SocketTimeoutException("Mirivo response timeout")
    }

    @Synchronized
    fun recordResponse(raw: ByteArray) {
        // readByte never sets lastReadHex, so it reflects only what callers pass here.
        lastReadHex = raw.toHex()
    }

    @Synchronized
    fun close() {
        // Release and close errors are swallowed so that the fields below are always cleared.
        try {
            val connection = deviceConnection
            val usbInterface = claimedInterface
            if (connection != null && usbInterface != null) {
                connection.releaseInterface(usbInterface)
            }
            connection?.close()
        } catch (e: Exception) {
            // Erorile la închidere sunt ignorate.
        }

        // Counters and hex snapshots are left as they are, so diagnostics carry over across
        // reconnects.
        pendingInput.clear()
        deviceConnection = null
        claimedInterface = null
        endpointIn = null
        endpointOut = null
        connectedDevice = null
    }

    fun getDiagnostics(): Map<String, Any?> {
        // When nothing is open, the device fields describe whichever device findDevice would pick,
        // which may not be open.
        val device = connectedDevice ?: findDevice()
        // 0x15 is the ASCII NAK control code; is_nak is true only when the last recorded response
        // was exactly that single byte.
        return mapOf(
            "device_found" to (device != null),
            "product_name" to device?.productName,
            "vendor_id" to device?.vendorId,
            "product_id" to device?.productId,
            "has_permission" to (device?.let { hasPermission(it) } ?: false),
            "is_connected" to isConnected,
            "interface_index" to claimedInterface?.id,
            "endpoint_in" to endpointIn?.let { String.format("0x%02X", it.address) },
            "endpoint_out" to endpointOut?.let { String.format("0x%02X", it.address) },
            "last_read_hex" to lastReadHex,
            "last_write_hex" to lastWriteHex,
            "bytes_read_total" to bytesReadTotal,
            "bytes_written_total" to bytesWrittenTotal,
            "is_nak" to (lastReadHex.trim().equals("15", ignoreCase = true))
        )
    }
}
