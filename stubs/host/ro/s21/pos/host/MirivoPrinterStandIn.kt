// Stands in for the Mirivo FP-950MX fiscal printer on USB (vendor 0xFFF0, product 0x0100, one bulk OUT/IN interface) that
// S21MirivoUsbConnector opens: MirivoPrinterStandIn decodes each request frame (Mirivo protocol V2, CP1250, tab-separated fields)
// and answers with a reply frame it builds (data, status bytes); MirivoUsbConnectionShadow carries the bulk transfers.
package ro.s21.pos.host

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

class MirivoPrinterStandIn {
    class Receipt(val number: Int, val at: Date = Date()) {
        val lines = ArrayList<String>(); var total = 0.0; var paid = 0.0
    }
    private class DeviceError(val code: String) : Exception(code)

    val model = "FP-950MX"; val serial = "MV00012345"; val fiscalNumber = "4000123456"
    val company = "BISTRO DEMO SRL"; val address = "Str. Exemplu 1, Cluj"; val taxNumber = "RO12345678"
    val operators = mutableMapOf("1" to "0000")
    /** Switch for tests: when set, commands in [errorOn] (null = every command) are answered with this device error code. */
    @Volatile var errorCode: String? = null
    @Volatile var errorOn: Set<Int>? = null
    /** Plugged in: false makes every transfer fail. */
    @Volatile var connected = true
    @Volatile var onPrint: (String) -> Unit = {}
    val printed = CopyOnWriteArrayList<String>()
    /** Command codes received, oldest first. */
    val commands = CopyOnWriteArrayList<Int>()
    @Volatile var lastActivityNanos = 0L
        private set
    var receiptNumber = 0; var zNumber = 0
    val receipts = ArrayList<Receipt>()
    private var open: Receipt? = null
    private var nonFiscal: MutableList<String>? = null
    private var dayStart = 0
    private var amefFiles = mapOf<String, ByteArray>()
    private var selected: Pair<String, ByteArray>? = null
    private var offset = -1
    private val input = ByteArrayOutputStream()

    /** One bulk OUT transfer; returns the bytes the device sends back (served by the next IN transfers), or null while a frame is incomplete. */
    @Synchronized fun onOut(bytes: ByteArray): ByteArray? {
        lastActivityNanos = System.nanoTime()
        input.write(bytes)
        val f = input.toByteArray()
        if (f[0].toInt() != 1) { input.reset(); return byteArrayOf(NAK) }
        if (f.size < 5 || f.size < num4(f, 1) - 26) return null
        input.reset()
        val dataLen = num4(f, 1) - 42
        if (checksum(f, 1, 10 + dataLen) != num4(f, 11 + dataLen)) return byteArrayOf(NAK)
        val cmd = num4(f, 6)
        commands += cmd
        val fields = String(f, 10, dataLen, CP1250).split('\t')
        val reply = try {
            errorCode?.takeIf { errorOn?.contains(cmd) ?: true }?.let { throw DeviceError(it) }
            answer(cmd, fields)
        } catch (e: DeviceError) { e.code + "\t" }
        return frame(f[5].toInt(), cmd, reply)
    }

    private fun answer(cmd: Int, f: List<String>): String = when (cmd) {
        0x5A -> ok(model, "1.00", serial)
        0x30 -> {
            if (open != null) fail("-111006")
            if (operators[f[0]] == null) fail("-102001")
            if (operators[f[0]] != f.getOrNull(1)) fail("-102002")
            open = Receipt(receiptNumber + 1)
            ok("${receiptNumber + 1}", "${zNumber + 1}", fiscalNumber)
        }
        0x31 -> {
            val r = open ?: fail("-111004")
            val price = f.getOrNull(2)?.toDoubleOrNull() ?: 0.0; val qty = f.getOrNull(3)?.toDoubleOrNull() ?: 0.0
            if (f[0].isBlank() || f.getOrNull(1)?.toIntOrNull() !in 1..5 || price <= 0 || qty <= 0) fail("-112001")
            r.lines += "${f[0]} ${f[3]} x ${f[2]} TVA ${f[1]}"; r.total += price * qty
            ok()
        }
        0x33 -> ok(money(open?.total ?: fail("-111004")))
        0x35 -> {
            val r = open ?: fail("-111004")
            val amount = f.getOrNull(1)?.toDoubleOrNull()?.takeIf { it > 0 } ?: fail("-112001")
            r.paid += amount; r.lines += (if (f[0] == "1") "CARD " else "NUMERAR ") + money(amount)
            ok(if (r.paid + 0.005 >= r.total) "D" else "R", money(kotlin.math.abs(r.total - r.paid)))
        }
        0x38 -> {
            val r = open ?: fail("-111004")
            if (r.paid + 0.005 < r.total) fail("-111015")
            open = null; receiptNumber = r.number; receipts += r
            print("BON FISCAL ${r.number}\n${r.lines.joinToString("\n")}\nTOTAL ${money(r.total)}")
            ok("${r.number}", "${zNumber + 1}", fiscalNumber)
        }
        0x3C -> { open ?: fail("-111004"); open = null; ok() }
        0x26 -> { nonFiscal = ArrayList(); ok("${receiptNumber + 1}") }
        0x2A -> { (nonFiscal ?: fail("-111004")).add(f[0]); ok() }
        0x27 -> { print("BON NEFISCAL\n" + (nonFiscal ?: fail("-111004")).joinToString("\n")); nonFiscal = null; ok() }
        0x45 -> {
            val day = receipts.drop(dayStart)
            val totals = listOf("${zNumber + 1}", money(day.sumOf { it.total }), "${day.size}")
            when (f[0]) {
                "X", "D" -> { print("RAPORT ${f[0]} ${totals.joinToString(" ")}"); ok(*totals.toTypedArray()) }
                "Z" -> { print("RAPORT Z ${totals.joinToString(" ")}"); zNumber++; dayStart = receipts.size; ok(*totals.toTypedArray()) }
                else -> fail("-112001")
            }
        }
        0x7B -> ok(serial, fiscalNumber, company, address, taxNumber)
        0xFF -> if (f[0] == "OperPasw") ok(operators["${(f.getOrNull(1)?.toIntOrNull() ?: 0) + 1}"] ?: fail("-102001")) else fail("-112001")
        0x80 -> amef(f)
        else -> fail("-112001")
    }

    /** AMEF export: "0 from to" selects the period's files and their List_file.xml; "0 path" selects one file; "1" sends its name and size, then base64 chunks. */
    private fun amef(f: List<String>): String {
        when {
            f[0] == "0" && f.getOrNull(2).orEmpty().isNotEmpty() -> {
                val fmt = SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US).apply { isLenient = false }
                val from = runCatching { fmt.parse(f[1]) }.getOrNull() ?: fail("-112001"); val to = runCatching { fmt.parse(f[2]) }.getOrNull() ?: fail("-112001")
                val day = SimpleDateFormat("yyyyMMdd", Locale.US)
                val days = generateSequence(from) { Date(it.time + 86_400_000) }.takeWhile { !it.after(to) }.take(31).toList()
                amefFiles = days.associate { d ->
                    val mine = receipts.filter { day.format(it.at) == day.format(d) }
                    "/AMEF/${day.format(d)}/Z_${day.format(d)}.p7b" to
                        "AMEF $fiscalNumber ${day.format(d)} receipts=${mine.size} total=${money(mine.sumOf { it.total })}\n${mine.joinToString("\n") { "#${it.number} ${money(it.total)}" }}".toByteArray()
                }
                select("List_file.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n" +
                    amefFiles.keys.joinToString("") { "  <file name=\"$it\" saveas=\"${fiscalNumber}_${it.substringAfterLast("Z_")}\"/>\n" } + "</files>\n").toByteArray())
            }
            f[0] == "0" -> select(f.getOrNull(1).orEmpty(), amefFiles[f.getOrNull(1)] ?: fail("-111020"))
            f[0] == "1" -> {
                val (name, bytes) = selected ?: fail("-111021")
                if (offset < 0) { offset = 0; return ok(name.substringAfterLast('/'), "${bytes.size}") }
                val end = minOf(bytes.size, offset + 300)
                return ok(Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, end))).also { offset = end }
            }
            else -> fail("-112001")
        }
        return ok()
    }

    private fun select(name: String, bytes: ByteArray) { selected = name to bytes; offset = -1 }
    private fun print(text: String) { printed += text; onPrint(text) }
    private fun fail(code: String): Nothing = throw DeviceError(code)
    private fun ok(vararg values: String) = (listOf("0") + values).joinToString("\t", postfix = "\t")
    private fun money(v: Double) = "%.2f".format(Locale.US, v)

    /** A reply frame: SOH, length, sequence, command, data, 0x04, 8 status bytes, ENQ, checksum, ETX. */
    private fun frame(seq: Int, cmd: Int, data: String): ByteArray {
        val d = data.toByteArray(CP1250)
        val status = ByteArray(8) { 0x80.toByte() }
        if (!data.startsWith("0\t")) status[0] = (0x80 or 0x20).toByte()
        if (open != null) status[2] = (0x80 or 0x08).toByte()
        val body = ByteArrayOutputStream().apply { write(hex4(d.size + 51)); write(seq); write(hex4(cmd)); write(d); write(4); write(status); write(5) }.toByteArray()
        val all = byteArrayOf(1) + body
        return all + hex4(checksum(all, 1, all.size - 1)) + byteArrayOf(3)
    }

    companion object {
        private const val NAK: Byte = 0x15
        private val CP1250: Charset = Charset.forName("windows-1250")
        private fun hex4(v: Int) = ByteArray(4) { (((v shr (12 - 4 * it)) and 15) + 0x30).toByte() }
        private fun num4(b: ByteArray, at: Int) = (0..3).fold(0) { a, i -> (a shl 4) or ((b[at + i].toInt() and 0xFF) - 0x30) }
        private fun checksum(b: ByteArray, from: Int, to: Int) = (from..to).fold(0) { a, i -> (a + (b[i].toInt() and 0xFF)) and 0xFFFF }

        /** The printer as a UsbDevice: one vendor-specific interface with bulk OUT 0x01 and bulk IN 0x82 (android-all 35's hidden constructors). */
        fun usbDevice(): UsbDevice {
            val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
            val intf = UsbInterface(0, 0, "Mirivo FP", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            intf.setEndpoints(arrayOf(UsbEndpoint(0x01, bulk, 64, 0), UsbEndpoint(0x82, bulk, 64, 0)))
            val config = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
            // This serial reader returns the serial to any package, while Android's system reader
            // throws SecurityException to apps targeting API 29 or later that lack permission for
            // the device.
            val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "MV00012345" }
            return UsbDevice.Builder("/dev/bus/usb/001/004", 0xFFF0, 0x0100, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Mirivo", "FP-950MX", "1.00",
                arrayOf(config), "MV00012345", false, false, false, false, false).build(serial)
        }

        /** Plugs a new printer in (USB permission granted or not) and routes the device's transfers to it. */
        fun attach(app: Application, permission: Boolean = true): MirivoPrinterStandIn = MirivoPrinterStandIn().also {
            MirivoUsbConnectionShadow.printer = it
            shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usbDevice(), permission)
        }
    }
}

/** Robolectric's connection can't serve IN transfers: OUT goes to the printer stand-in, its reply is served by the following INs (-1 = nothing pending). */
@Implements(UsbDeviceConnection::class)
class MirivoUsbConnectionShadow : ShadowUsbDeviceConnection() {
    private val pendingIn = ArrayDeque<Byte>()

    /**
     * The timeout is ignored: an IN with nothing pending returns -1 at once, whereas Android's
     * bulkTransfer waits up to timeout milliseconds (0 meaning no limit) for data to arrive.
     */
    @Implementation
    @Synchronized
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = printer?.takeIf { it.connected } ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            device.onOut(buffer.copyOfRange(offset, offset + length))?.let { reply -> reply.forEach { pendingIn.addLast(it) } }
            return length
        }
        val n = minOf(length, pendingIn.size)
        if (n == 0) return -1
        repeat(n) { buffer[offset + it] = pendingIn.removeFirst() }
        return n
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int = bulkTransfer(endpoint, buffer, 0, length, timeout)

    companion object {
        @Volatile var printer: MirivoPrinterStandIn? = null
        @Resetter @JvmStatic fun reset() { printer = null }
    }
}

/** The system's USB permission dialog (Robolectric's UsbManager asks no one), answered "allow": grants the device to the app and sends the request's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as Android does. */
@Implements(UsbManager::class)
class UsbPermissionDialogShadow : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        addOrUpdateUsbDevice(device, true)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }
}
