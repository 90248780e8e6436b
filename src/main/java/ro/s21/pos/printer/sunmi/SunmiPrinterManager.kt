/*
 * Drives the built-in Sunmi thermal printer through its bound AIDL service. bindService and the
 * connection callback fill a shared volatile service reference, and each print entry point calls
 * requireService, which starts a bind and polls for up to three seconds until that reference
 * appears. Each print method builds plain text with the private receipt builders, passes it to
 * printDirect, and records the outcome in lastPrintStatus and lastError for callers to read
 * afterwards. The text helpers strip Romanian diacritics and lay lines out for a 30-character
 * width.
 */
package ro.s21.pos.printer.sunmi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ro.s21.pos.data.remote.OnlineOrderData
import ro.s21.pos.data.remote.OnlineOrderItemData
import ro.s21.pos.data.remote.OrderItemData
import ro.s21.pos.data.remote.OrderRequest
import ro.s21.pos.data.remote.OrderResponse
import ro.s21.pos.util.KioskLogger
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Manager pentru imprimanta termica integrata Sunmi.
 */
class SunmiPrinterManager(private val context: Context) {

    /**
     * Written by the connection callbacks, which Android delivers on the main thread, and read by
     * IO threads polling in requireService, hence volatile.
     */
    @Volatile private var woyouService: IWoyouService? = null
    /**
     * Together with lastBindResult, this lets bindService skip a second bind while an accepted
     * bind is still waiting for onServiceConnected.
     */
    @Volatile private var bindingRequested = false
    @Volatile private var lastBindResult = false
    /**
     * Cleared on connect and at the start of each printDirect call, so it describes only the most
     * recent failure.
     */
    @Volatile var lastError: String? = null
        private set
    /**
     * Holds "N/A" until the first print attempt, then "SUCCESS" or "ERROR"; each print method
     * returns the same value it stores here.
     */
    @Volatile var lastPrintStatus: String = "N/A"
        private set

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // asInterface on a null binder yields null, so lastBindResult reflects whether a
            // usable service actually arrived.
            woyouService = IWoyouService.Stub.asInterface(service)
            lastBindResult = woyouService != null
            lastError = null
            KioskLogger.log("Sunmi service connected: $name")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the reference makes the next requireService call bind again and wait,
            // instead of reusing a dead binder.
            woyouService = null
            lastBindResult = false
            KioskLogger.log("Sunmi service disconnected: $name")
        }
    }

    fun bindService() {
        // Returns early if already connected, or if an earlier bind was accepted and its callback
        // is pending; a bind that returned false leaves lastBindResult false, so the next call
        // retries.
        if (woyouService != null || (bindingRequested && lastBindResult)) return

        bindingRequested = true
        try {
            KioskLogger.log("Sunmi bind start")
            // The first attempt uses the action plus package; only if the system refuses does a
            // second attempt name the service component explicitly.
            val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").apply {
                setPackage("woyou.aidlservice.jiuiv5")
            }
            // bindService only reports whether binding started, and the service itself arrives
            // later in onServiceConnected. Binding on the application context matches the context
            // used by unbindService.
            var result = context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
            KioskLogger.log("Sunmi bind result package action: $result")

            if (!result) {
                val explicitIntent = Intent().apply {
                    component = ComponentName(
                        "woyou.aidlservice.jiuiv5",
                        "woyou.aidlservice.jiuiv5.WoyouService"
                    )
                }
                result = context.applicationContext
                    .bindService(explicitIntent, conn, Context.BIND_AUTO_CREATE)
                KioskLogger.log("Sunmi bind result explicit: $result")
            }
            lastBindResult = result
        } catch (e: Exception) {
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            KioskLogger.log("Sunmi bind error: $lastError")
        }
    }

    fun unbindService() {
        try {
            // Unbinding a connection that is not bound throws, and that is swallowed here. The
            // finally block resets all three flags either way, so the next bindService starts
            // fresh.
            context.applicationContext.unbindService(conn)
            KioskLogger.log("Sunmi service unbind")
        } catch (_: Exception) {
        } finally {
            woyouService = null
            bindingRequested = false
            lastBindResult = false
        }
    }

    /**
     * Reports only whether the callback has delivered a service, not whether the printer hardware
     * is ready.
     */
    fun isConnected(): Boolean = woyouService != null

    /**
     * Returns the cached service at once. Otherwise it starts a bind and sleeps in 100 ms steps
     * until the callback sets the service or waitMs elapses. With the default, the calling thread
     * is blocked for about 3 s at most, and the result is null on timeout.
     */
    private fun requireService(waitMs: Long = 3000): IWoyouService? {
        woyouService?.let { return it }
        bindService()

        val start = System.currentTimeMillis()
        while (woyouService == null && System.currentTimeMillis() - start < waitMs) {
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller and stops waiting early, returning
                // whatever the reference holds now.
                Thread.currentThread().interrupt()
                break
            }
        }
        return woyouService
    }

    /**
     * Runs the service wait and the print inside withTimeoutOrNull(8000), on the IO dispatcher
     * because both block. A null from that block is reported as a total timeout. Any caught
     * failure comes back as "ERROR" with lastError set.
     */
    suspend fun printOrderReceipt(
        restaurantName: String,
        locationName: String,
        locationId: Int,
        deviceId: String,
        request: OrderRequest,
        response: OrderResponse
    ): String = withContext(Dispatchers.IO) {
        try {
            val status = withTimeoutOrNull(8000) {
                val service = requireService(waitMs = 3000)
                if (service == null) {
                    lastPrintStatus = "ERROR"
                    lastError = "Sunmi service timeout (3s)"
                    KioskLogger.log("Sunmi order print error: $lastError")
                    // Leaves only the timeout block, so status below receives the non-null string
                    // "ERROR" rather than null, and the total-timeout branch is not taken.
                    return@withTimeoutOrNull lastPrintStatus
                }

                val receipt = buildOrderReceipt(
                    restaurantName = restaurantName,
                    locationName = locationName,
                    locationId = locationId,
                    deviceId = deviceId,
                    request = request,
                    response = response
                )

                KioskLogger.log("Sunmi printOrderReceipt order=${response.order_number}")
                val ok = printDirect(service, receipt, "order")
                lastPrintStatus = if (ok) "SUCCESS" else "ERROR"
                lastPrintStatus
            }

            // Daca InnerPrinter nu termina in 8s, raportam eroare.
            if (status == null) {
                lastPrintStatus = "ERROR"
                lastError = "Sunmi print total timeout"
                KioskLogger.log(lastError!!)
                return@withContext lastPrintStatus
            }

            status
        } catch (e: Throwable) {
            lastPrintStatus = "ERROR"
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            KioskLogger.log("Sunmi printOrderReceipt FATAL: $lastError")
            e.printStackTrace()
            "ERROR"
        }
    }

    /**
     * Prints a short fixed slip with the current local time. It uses the same service wait and
     * printDirect path as orders but has no overall time limit.
     */
    suspend fun printTest(): String = withContext(Dispatchers.IO) {
        try {
            val service = requireService(waitMs = 3000)
            if (service == null) {
                lastPrintStatus = "ERROR"
                lastError = "Sunmi service not connected"
                return@withContext lastPrintStatus
            }

            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val testText = buildString {
                append(center("Demo POS TEST")).append('\n')
                append(center("Sunmi InnerPrint OK")).append('\n')
                append('\n')
                append("Data: $timestamp").append('\n')
            }

            lastPrintStatus = if (printDirect(service, testText, "test")) "SUCCESS" else "ERROR"
            lastPrintStatus
        } catch (t: Throwable) {
            KioskLogger.log("Sunmi test crashed: ${t.message}")
            lastPrintStatus = "ERROR"
            lastPrintStatus
        }
    }

    /**
     * Follows the same flow for an online order: wait up to 3 s for the service, build the text,
     * print, and map the Boolean result to "SUCCESS" or "ERROR".
     */
    suspend fun printOnlineOrder(
        restaurantName: String,
        locationName: String,
        order: OnlineOrderData
    ): String = withContext(Dispatchers.IO) {
        try {
            val service = requireService(waitMs = 3000)
            if (service == null) {
                lastPrintStatus = "ERROR"
                lastError = "Sunmi service not connected"
                return@withContext lastPrintStatus
            }
            val receipt = buildOnlineOrderReceipt(restaurantName, locationName, order)
            lastPrintStatus = if (printDirect(service, receipt, "online-order")) "SUCCESS" else "ERROR"
            lastPrintStatus
        } catch (error: Throwable) {
            lastPrintStatus = "ERROR"
            lastError = "${error.javaClass.simpleName}: ${error.message}"
            KioskLogger.log("Sunmi online order print error: $lastError")
            lastPrintStatus
        }
    }

    /**
     * Printare directa folosind InnerPrinter in mod buffer.
     */
    private fun printDirect(service: IWoyouService, text: String, label: String): Boolean {
        // Initialises the printer, then queues text, feed and cut inside a buffer and commits with
        // exitPrinterBuffer(true). Failures to enter the buffer, cut or commit are only logged,
        // and the method still returns true. Exceptions from printerInit, printText,
        // printerFeedLines or the raw fallback reach the outer catch, which returns false.
        return try {
            // Cleared first, so a stale message from an earlier call is not read as this print's
            // error.
            lastError = null

            KioskLogger.log("Sunmi $label print start (buffered)")
            service.printerInit(null)
            try {
                service.enterPrinterBuffer(true)
            } catch (e: Exception) {
                KioskLogger.log("Sunmi enterPrinterBuffer failed: ${e.message}")
            }
            service.printText(text, null)

            KioskLogger.log("Sunmi feed 5 lines and cut")
            service.printerFeedLines(5, null)
            try {
                service.cutPaper(null)
            } catch (e: Exception) {
                KioskLogger.log("Sunmi buffer cutPaper failed: ${e.message}")
            }

            try {
                service.exitPrinterBuffer(true)
                KioskLogger.log("Sunmi exitPrinterBuffer (commit) done")
            } catch (e: Exception) {
                KioskLogger.log("Sunmi exitPrinterBuffer failed: ${e.message}")
                // Fallback: taiere prin comanda RAW GS V 0.
                service.sendRAWData(byteArrayOf(0x1D, 0x56, 0x00), null)
            }
            true
        } catch (e: Exception) {
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            KioskLogger.log("Sunmi $label print fatal: $lastError")
            try {
                // Closes the buffer with false, unlike the true passed on success; its own failure
                // is ignored so false is still returned.
                service.exitPrinterBuffer(false)
            } catch (_: Exception) {
            }
            false
        }
    }

    /**
     * Lays out the kiosk order slip from the request's items and total and the response's
     * identifiers. Missing response fields fall back to the current local time, "-" for the number
     * and 0 for the id. Item names wrap at 31 characters, one more than the 30-character rule and
     * centring width.
     */
    private fun buildOrderReceipt(
        restaurantName: String,
        locationName: String,
        locationId: Int,
        deviceId: String,
        request: OrderRequest,
        response: OrderResponse
    ): String {
        val createdAt = response.created_at
            ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val orderNumber = response.order_number ?: "-"
        val orderId = response.order_id ?: 0

        return buildString {
            append(center("Demo POS")).append('\n')
            append(center("Point of Sale")).append('\n')
            append(line()).append('\n')
            append("Restaurant: ").append(clean(restaurantName).ifBlank { "Demo" }).append('\n')
            append("Locatie: ").append(clean(locationName).ifBlank { "-" }).append('\n')
            append("ID locatie: ").append(locationId).append('\n')
            append("Device: ").append(clean(deviceId).ifBlank { "-" }).append('\n')
            append('\n')
            append("COMANDA: ").append(orderNumber).append('\n')
            append("ID comanda: ").append(orderId).append('\n')
            append("Data: ").append(createdAt).append('\n')
            append(line()).append('\n')

            // Each item prints as wrapped "quantity x name" lines, then its amount and a blank
            // line. For example, quantity 2 with total 25.5 gives "2 x <name>" followed by "25.50
            // lei".
            request.items.forEach { item ->
                val name = "${item.quantity} x ${clean(item.name)}"
                wrap(name, maxChars = 31).forEach { append(it).append('\n') }
                append(money(item.total)).append(" lei").append('\n')
                append('\n')
            }

            append(line()).append('\n')
            // The total is taken from the request as given; the item amounts above are not summed
            // here.
            append("TOTAL: ").append(money(request.total)).append(" lei").append('\n')
            append(line()).append('\n')
            append(center("Ridicare la POS")).append('\n')
            append(center("Multumim!")).append('\n')
            append(center("demo-pos.example")).append('\n')
            append('\n')
            append(center("Bon comanda nefiscal.")).append('\n')
            append(center("Bonul fiscal se emite separat.")).append('\n')
            append('\n')
        }
    }

    /**
     * Optional client, phone, address and order-note lines appear only when non-blank. Each item
     * is followed by its modifiers, its note and an amount computed here as price times quantity.
     */
    private fun buildOnlineOrderReceipt(
        restaurantName: String,
        locationName: String,
        order: OnlineOrderData
    ): String = buildString {
        append(center("COMANDA ONLINE ${clean(order.source)}")).append('\n')
        append(center(clean(restaurantName).ifBlank { "Demo" })).append('\n')
        append(center(clean(locationName))).append('\n')
        append(line()).append('\n')
        append("COMANDA: ").append(clean(order.order_number)).append('\n')
        append("Data: ").append(clean(order.created_at)).append('\n')
        append("Tip: ").append(clean(order.type)).append('\n')
        order.client_name?.takeIf { it.isNotBlank() }?.let { append("Client: ").append(clean(it)).append('\n') }
        order.client_phone?.takeIf { it.isNotBlank() }?.let { append("Telefon: ").append(clean(it)).append('\n') }
        order.address?.takeIf { it.isNotBlank() }?.let {
            // The label is wrapped together with the address, so "Adresa: " counts toward the 30
            // characters.
            wrap("Adresa: $it", maxChars = 30).forEach { line -> append(line).append('\n') }
        }
        append(line()).append('\n')
        order.items.forEach { item ->
            wrap("${item.quantity} x ${clean(item.name)}", maxChars = 30).forEach { line ->
                append(line).append('\n')
            }
            item.modifiers.forEach { modifier ->
                append("  + ").append(clean(modifier)).append('\n')
            }
            item.note?.takeIf { it.isNotBlank() }?.let {
                append("  Nota: ").append(clean(it)).append('\n')
            }
            // For example, price 12.5 and quantity 3 print "37.50 lei".
            append(money(item.price * item.quantity)).append(" lei").append('\n')
        }
        append(line()).append('\n')
        // Printed as received in order.total; the line amounts above are not added up.
        append("TOTAL: ").append(money(order.total)).append(" lei").append('\n')
        append("Plata: ").append(clean(order.payment_method)).append(" / ").append(clean(order.payment_status)).append('\n')
        order.note?.takeIf { it.isNotBlank() }?.let {
            wrap("NOTA: $it", maxChars = 30).forEach { line -> append(line).append('\n') }
        }
        append(line()).append('\n')
        append(center("Bon de comanda nefiscal.")).append('\n')
    }

    /**
     * Maps Romanian letters with breve, circumflex, comma or cedilla to plain ASCII letters,
     * keeping case. A null input becomes an empty string, and all other characters pass through
     * unchanged.
     */
    private fun clean(value: String?): String {
        return (value ?: "")
            .replace("\u0103", "a")
            .replace("\u0102", "A")
            .replace("\u00e2", "a")
            .replace("\u00c2", "A")
            .replace("\u00ee", "i")
            .replace("\u00ce", "I")
            .replace("\u0219", "s")
            .replace("\u0218", "S")
            .replace("\u0163", "t")
            .replace("\u0162", "T")
            .replace("\u021b", "t")
            .replace("\u021a", "T")
    }

    /**
     * Locale.US forces a dot as decimal separator whatever the device locale. For example, 7.0
     * becomes "7.00" and 3.456 becomes "3.46".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%.2f", value)

    private fun line(): String = "-".repeat(30)

    /**
     * Cleans and truncates to width, then pads only on the left with half the free space rounded
     * down. For example, "Multumim!" (9 chars) at width 30 gets 10 leading spaces.
     */
    private fun center(text: String, width: Int = 30): String {
        val clean = clean(text).take(width)
        val left = ((width - clean.length) / 2).coerceAtLeast(0)
        return " ".repeat(left) + clean
    }

    /**
     * Text that fits is returned as one cleaned line. Longer text is split at the last space at or
     * before index maxChars, with both pieces trimmed. For example, "aaaa bbbbbb cc" with maxChars
     * 10 gives "aaaa" and "bbbbbb cc".
     */
    private fun wrap(text: String, maxChars: Int): List<String> {
        val clean = clean(text)
        if (clean.length <= maxChars) return listOf(clean)

        val lines = mutableListOf<String>()
        var rest = clean
        while (rest.length > maxChars) {
            // With no space (-1) or a space only at index 0, the line is hard-cut at maxChars, so
            // each pass shortens rest and the loop ends.
            val split = rest.lastIndexOf(' ', maxChars).takeIf { it > 0 } ?: maxChars
            lines.add(rest.substring(0, split).trim())
            rest = rest.substring(split).trim()
        }
        // Trimming can leave an empty remainder, and it is dropped rather than printed as a blank
        // line.
        if (rest.isNotBlank()) lines.add(rest)
        return lines
    }
}
