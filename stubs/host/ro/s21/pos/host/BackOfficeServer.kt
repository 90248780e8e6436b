// Stands in for the back office behind ApiClient (".../api/": pairing, pos/kiosk config, orders, fiscal results, online orders,
// sales report, universal KDS) and for the AMEF agent API: a JDK HTTP server on 127.0.0.1 answering from the state it keeps,
// seeded from catalog.json beside this file. Pairing codes are approved only by approve(code) (the back office's act).
package ro.s21.pos.host

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

class BackOfficeServer private constructor() {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${http.address.port}/"
    /** True: every connection is dropped unanswered, as when the server can't be reached. */
    @Volatile var unreachable = false
    @Volatile var lastRequestNanos = 0L
        private set
    /** "METHOD path" of each request answered, newest last. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    lateinit var data: JsonObject
        private set
    val settings: JsonObject get() = data.getAsJsonObject("settings")
    val pairings = LinkedHashMap<String, JsonObject>()
    val orders = ArrayList<JsonObject>()
    val onlineOrders = ArrayList<JsonObject>()
    val amefJobs = ArrayList<JsonObject>()
    /** KDS status per "orderId/screenId"; the order's own (global) status is its kds_status. */
    val kdsScreenStatus = HashMap<String, String>()
    private var serial = 0

    init {
        reset()
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Throwable) { e.printStackTrace() } finally { ex.close() } }
        http.start()
        System.setProperty("s21.api.base", "${base}api/")
    }

    /** Back to the data file's state: no pairings, the file's orders and online orders, no AMEF jobs. */
    @Synchronized fun reset() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val text = File(DATA).readText().replace("{base}", base).replace("{today}", day.format(Date()))
            .replace("{yesterday}", day.format(Date(System.currentTimeMillis() - 86_400_000)))
        data = JsonParser.parseString(text).asJsonObject
        pairings.clear(); amefJobs.clear(); kdsScreenStatus.clear(); requests.clear(); unreachable = false
        orders.clear(); data.getAsJsonArray("orders").forEach { orders += it.asJsonObject }
        onlineOrders.clear(); data.getAsJsonArray("online_orders").forEach { addOnlineOrder(it.toString()) }
        serial = 0
    }

    /** The back office's answer to a pairing code: approved (with token, ids, names, settings), rejected or expired. */
    @Synchronized fun approve(code: String) = setPairing(code, "approved")
    @Synchronized fun setPairing(code: String, status: String) {
        val p = pairings[code] ?: error("unknown pairing code $code")
        p.addProperty("status", status)
        if (status != "approved") return
        val n = ++serial
        p.addProperty("device_token", "dev-token-$code-$n"); p.addProperty("device_id", "DEV-$n")
        val screen = data.getAsJsonArray("screens").map { it.asJsonObject }
            .firstOrNull { p.str("device_type") in setOf(it.str("type"), "kds_" + it.str("type")) }
        p.add("screen", screen)
    }

    /** Adds an online order (missing id, number, time, source and total are filled in); returns it. */
    @Synchronized fun addOnlineOrder(json: String): JsonObject = JsonParser.parseString(json).asJsonObject.also { o ->
        val id = o.int("id").takeIf { it > 0 } ?: ((onlineOrders.maxOfOrNull { it.int("id") } ?: 500) + 1)
        o.addProperty("id", id)
        listOf("order_number" to "ON-$id", "created_at" to now(), "source" to "Website", "type" to "PICKUP", "payment_method" to "CASH",
            "payment_status" to "PENDING", "fiscal_status" to "PENDING", "status" to "NEW").forEach { (k, v) -> if (!o.has(k)) o.addProperty(k, v) }
        if (!o.has("items")) o.add("items", JsonArray())
        o.getAsJsonArray("items").forEach { i -> i.asJsonObject.run { if (!has("vat_rate")) addProperty("vat_rate", 11); if (!has("modifiers")) add("modifiers", JsonArray()) } }
        if (!o.has("total")) o.addProperty("total", o.getAsJsonArray("items").sumOf { it.asJsonObject.num("price") * it.asJsonObject.num("quantity") })
        onlineOrders += o
    }

    /** An AMEF export job for the agent to pick up (dates yyyy-MM-dd); returns it. */
    @Synchronized fun addAmefJob(from: String, to: String): JsonObject = JsonObject().also {
        it.addProperty("id", amefJobs.size + 1L); it.addProperty("period_from", from); it.addProperty("period_to", to)
        it.addProperty("fiscal_series", ""); it.addProperty("status", "pending"); it.addProperty("progress", 0); it.add("uploads", JsonArray())
        amefJobs += it
    }

    /** Another screen changes an order's KDS status (one of new, preparing, ready, completed). */
    @Synchronized fun setKdsStatus(orderId: Int, status: String) {
        require(status in KDS_LABELS) { "unknown KDS status $status" }
        (orders.firstOrNull { it.int("id") == orderId } ?: error("unknown order $orderId")).addProperty("kds_status", status)
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        lastRequestNanos = System.nanoTime()
        if (unreachable) return
        val path = ex.requestURI.path.removePrefix("/")
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val p = HashMap(form(ex.requestURI.rawQuery))
        if (type.startsWith("application/x-www-form-urlencoded")) p += form(String(raw))
        val body = if (type.startsWith("application/json")) JsonParser.parseString(String(raw)).asJsonObject else JsonObject()
        body.entrySet().forEach { (k, v) -> if (v.isJsonPrimitive) p[k] = v.asString }
        requests += "${ex.requestMethod} $path"
        when {
            // Any img/ path except one ending in missing.png gets a freshly drawn 96 by 96 PNG
            // filled with one colour taken from the path, so every picture the app loads from here
            // is a plain square and not a real product image.
            path.startsWith("img/") -> return if (path.endsWith("missing.png")) send(ex, 404, "not found".toByteArray(), "text/plain") else send(ex, 200, png(path), "image/png")
            // Any media/ path gets the same 4096 patterned bytes labelled video/mp4. These bytes
            // do not form a playable MP4 file, unlike a real screensaver video, so a player given
            // this URL has no real video to show.
            path.startsWith("media/") -> return send(ex, 200, ByteArray(4096) { (it * 31).toByte() }, "video/mp4")
        }
        val api = path.removePrefix("api/")
        val device = pairings.values.firstOrNull { it.has("device_token") && ex.requestHeaders.getFirst("Authorization") == "Bearer " + it.str("device_token") }
        val reply: Any = when (api) {
            "p.php" -> pairing(p["a"], p["c"], p["u"], p["n"], p["t"])
            "pos_link.php" -> pairing(p["action"], p["code"], p["device_uid"], p["device_name"], p["device_type"])
            "device_claim_start.php" -> pairing("start", p["code"], p["device_uid"], p["device_name"], p["device_type"])
            "device_claim_status.php" -> pairing("status", p["code"], p["device_uid"], null, p["device_type"])
            "pairing_health.php" -> obj("success" to true, "ok" to true)
            "amef_agent.php" -> if (ex.requestHeaders.getFirst("Authorization") != "Bearer " + data.getAsJsonObject("amef_agent").str("token")) 401 to obj("ok" to false, "message" to "agent token invalid")
                else amef(p["action"], body, raw, type)
            else -> if (device == null) 401 to obj("success" to false, "message" to "Dispozitiv neasociat") else when (api) {
                "pos_config.php", "kiosk_config.php" -> config(api == "kiosk_config.php")
                "pos_order.php", "kiosk_order.php" -> order(body, if (api == "pos_order.php") "POS" else "KIOSK")
                "pos_fiscal_result.php", "kiosk_fiscal_result.php" -> (orders + onlineOrders).firstOrNull { it.int("id") == p["order_id"]?.toIntOrNull() }
                    ?.let { o -> body.entrySet().forEach { (k, v) -> o.add(k, v) }; obj("success" to true, "order_id" to o.int("id"), "order_number" to o.str("order_number")) }
                    ?: obj("success" to false, "message" to "Comanda ${p["order_id"]} nu există")
                "online_orders.php" -> obj("success" to true, "orders" to onlineOrders.filter { it.str("created_at").startsWith(p["date"].orEmpty()) })
                "online_order_update.php", "online_order_status.php" -> onlineOrders.firstOrNull { it.int("id") == p["id"]?.toIntOrNull() }?.let { o ->
                    body.entrySet().forEach { (k, v) -> o.add(k, v) }
                    if (body.has("items")) o.add("items", JsonArray().apply { body.getAsJsonArray("items").forEach { i -> add(i.deepCopy().asJsonObject.also { it.add("price", it["unit_price"]) }) } })
                    obj("success" to true, "order_id" to o.int("id"), "order_number" to o.str("order_number"))
                } ?: obj("success" to false, "message" to "Comanda online ${p["id"]} nu există")
                "sales_report.php" -> salesReport(p["start_date"].orEmpty(), p["end_date"].orEmpty(), p["start_time"], p["end_time"])
                "universal_kds.php" -> kds(device, body)
                else -> 404 to obj("success" to false, "message" to "Endpoint necunoscut: $api")
            }
        }
        val (code, json) = if (reply is Pair<*, *>) reply.first as Int to reply.second else 200 to reply
        send(ex, code, GSON.toJson(json).toByteArray(), "application/json; charset=utf-8")
    }

    private fun pairing(action: String?, code: String?, uid: String?, name: String?, type: String?): JsonObject {
        if (code.isNullOrBlank() || uid.isNullOrBlank()) return obj("success" to false, "error" to "missing_fields", "message" to "Codul sau dispozitivul lipsește")
        val p = pairings[code]
        if (action == "start") {
            if (p != null && p.str("device_uid") != uid) return obj("success" to false, "error" to "code_in_use", "message" to "Codul este folosit de alt dispozitiv")
            pairings[code] = p ?: obj("code" to code, "device_uid" to uid, "device_name" to name, "device_type" to (type ?: "pos"), "status" to "pending", "created_at" to now())
            return obj("success" to true, "data" to obj("code" to code, "status" to "pending", "registered" to true, "poll_after_seconds" to 3))
        }
        if (p == null || p.str("device_uid") != uid) return obj("success" to false, "error" to "unknown_code", "message" to "Cod de asociere necunoscut")
        val d = obj("code" to code, "status" to p.str("status"))
        if (p.has("device_token")) {
            val loc = data.getAsJsonObject("location"); val rest = data.getAsJsonObject("restaurant"); val screen = p["screen"] as? JsonObject
            listOf("device_token", "device_id").forEach { d.add(it, p[it]) }
            d.addProperty("location_id", loc.int("id")); d.addProperty("location_name", loc.str("name"))
            d.addProperty("restaurant_name", rest.str("name")); d.addProperty("tenant_id", rest.int("id")); d.add("admin_pin", data["admin_pin"])
            d.add("section_id", data.getAsJsonObject("section")["id"]); d.add("section_name", data.getAsJsonObject("section")["name"])
            d.addProperty("screen_id", screen?.int("id") ?: 0); d.addProperty("screen_name", screen?.str("name").orEmpty())
            d.add("settings", settings.deepCopy()); d.add("amef_agent", data["amef_agent"].deepCopy())
        }
        return obj("success" to true, "data" to d)
    }

    private fun config(kiosk: Boolean) = JsonObject().apply {
        addProperty("success", true)
        listOf("restaurant", "location", "categories", "products", "settings", "amef_agent").forEach { add(it, data[it].deepCopy()) }
        add("banners", JsonArray())
        if (kiosk) add("screensaver_video_url", data["screensaver_video_url"])
    }

    private fun order(req: JsonObject, source: String): Any {
        orders.firstOrNull { it.str("client_transaction_id") == req.str("client_transaction_id") }?.let { return orderReply(it) }
        if (req.getAsJsonArray("items")?.size() ?: 0 == 0) return obj("success" to false, "message" to "Comanda nu are produse")
        val o = req.deepCopy()
        o.addProperty("id", (orders.maxOfOrNull { it.int("id") } ?: 1000) + 1)
        o.addProperty("order_number", ((orders.maxOfOrNull { it.str("order_number").toIntOrNull() ?: 0 } ?: 100) + 1).toString())
        o.addProperty("created_at", now()); o.addProperty("source", req.str("source_channel").ifBlank { source })
        o.addProperty("kds_status", "new"); o.addProperty("fiscal_status", "PENDING")
        orders += o
        return orderReply(o)
    }

    private fun orderReply(o: JsonObject) = obj("success" to true, "order_id" to o.int("id"), "order_number" to o.str("order_number"), "created_at" to o.str("created_at"))

    private fun salesReport(from: String, to: String, fromTime: String?, toTime: String?): JsonObject {
        val sel = orders.filter { o ->
            val d = o.str("created_at").take(10); val t = o.str("created_at").drop(11)
            d in from..to && (fromTime.isNullOrBlank() || t >= fromTime) && (toTime.isNullOrBlank() || t <= toTime) && o.str("kds_status") != "cancelled"
        }
        fun sum(f: (JsonObject) -> Double) = Math.round(sel.sumOf(f) * 100) / 100.0
        fun pay(o: JsonObject, kind: String) = when (o.str("payment_type")) { kind -> o.num("total"); "SPLIT" -> o.num(kind.lowercase() + "_amount"); else -> 0.0 }
        // Each order's lines scaled to what the order paid (after its general discount), as the app's local report does.
        fun lines(o: JsonObject): List<JsonObject> {
            val items = o.getAsJsonArray("items").map { it.asJsonObject.deepCopy() }
            val raw = items.sumOf { it.num("total") }
            return items.onEach { it.addProperty("total", if (raw > 0) it.num("total") * o.num("total") / raw else 0.0) }
        }
        fun vat(o: JsonObject, rate: Double) = lines(o).filter { it.num("vat_rate") == rate }.sumOf { it.num("total") * rate / (100 + rate) }
        val items = sel.flatMap(::lines)
        return obj("success" to true, "data_source" to "SERVER",
            "summary" to obj("total_sales" to sum { it.num("total") }, "order_count" to sel.size,
                "average_check" to if (sel.isEmpty()) 0.0 else Math.round(sum { it.num("total") } / sel.size * 100) / 100.0,
                "cash_total" to sum { pay(it, "CASH") }, "card_total" to sum { pay(it, "CARD") }, "modern_total" to sum { pay(it, "MODERN") },
                "online_total" to sum { if (it.str("source") in setOf("POS", "KIOSK")) 0.0 else it.num("total") }, "discount_total" to sum { it.num("discount") },
                "vat_11_total" to sum { vat(it, 11.0) }, "vat_21_total" to sum { vat(it, 21.0) },
                "cancellation_count" to orders.count { it.str("kds_status") == "cancelled" && it.str("created_at").take(10) in from..to }),
            "top_products" to items.groupBy { it.str("name") }.map { (n, l) -> obj("name" to n, "quantity" to l.sumOf { it.int("quantity") }, "total" to l.sumOf { it.num("total") }) }
                .sortedByDescending { it.num("total") },
            "sales_by_hour" to sel.groupBy { it.str("created_at").drop(11).take(2).toIntOrNull() ?: 0 }.toSortedMap().map { (h, l) -> obj("hour" to h, "total" to l.sumOf { it.num("total") }, "count" to l.size) },
            "sales_by_source" to sel.groupBy { it.str("source") }.map { (s, l) -> obj("source" to s, "total" to l.sumOf { it.num("total") }, "count" to l.size) },
            "orders" to sel.sortedByDescending { it.str("created_at") }.map { o ->
                obj("id" to o.int("id"), "order_number" to o.str("order_number"), "created_at" to o.str("created_at"), "total" to o.num("total"),
                    "payment_type" to o.str("payment_type"), "source" to o.str("source"), "operator_name" to o.str("applied_by").ifBlank { null }, "fiscal_status" to o.str("fiscal_status"))
            })
    }

    private fun kds(device: JsonObject, req: JsonObject): Any {
        val screen = device["screen"] as? JsonObject
        if (req.str("action") == "set_status") {
            val o = orders.firstOrNull { it.int("id") == req.int("order_id") && it.str("kds_status") != "completed" }
            val status = req.str("status")
            if (o == null || status !in KDS_LABELS || (status == "completed" && device.str("device_type") != "kds_expeditor"))
                return obj("ok" to false, "success" to false, "message" to "Statusul '$status' nu poate fi aplicat comenzii ${req.int("order_id")}")
            o.addProperty("kds_status", status)
            screen?.let { kdsScreenStatus["${o.int("id")}/${it.int("id")}"] = status }
        }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val live = orders.filter { it.str("created_at").startsWith(today) && it.str("kds_status") !in setOf("completed", "cancelled") }
        val products = data.getAsJsonArray("products").associate { it.asJsonObject.int("id") to it.asJsonObject.int("category_id") }
        fun display(o: JsonObject) = obj("id" to o.int("id"), "order_number" to o.str("order_number"), "state" to o.str("kds_status"), "created_at" to o.str("created_at"))
        return obj("ok" to true, "success" to true, "role" to device.str("device_type"), "screen" to screen, "synced_at" to now(),
            "orders" to live.map { o ->
                val own = screen?.let { kdsScreenStatus["${o.int("id")}/${it.int("id")}"] } ?: o.str("kds_status")
                obj("id" to o.int("id"), "order_number" to o.str("order_number"), "channel" to o.str("source"), "order_type" to o.str("order_type").ifBlank { "dine_in" },
                    "payment_method" to o.str("payment_type"), "payment_status" to "PAID", "status" to own, "status_label" to KDS_LABELS[own], "global_status" to o.str("kds_status"),
                    "customer" to "", "note" to "", "total" to o.num("total"), "created_at" to o.str("created_at"),
                    "items" to o.getAsJsonArray("items").mapIndexed { i, e -> val it = e.asJsonObject
                        obj("id" to i + 1, "product_id" to it.int("product_id"), "category_id" to (products[it.int("product_id")] ?: 0), "name" to it.str("name"),
                            "qty" to it.num("quantity"), "price" to it.num("unit_price"), "note" to it.str("note"), "modifiers" to JsonArray()) },
                    "screen_statuses" to data.getAsJsonArray("screens").map { s -> val st = kdsScreenStatus["${o.int("id")}/${s.asJsonObject.int("id")}"] ?: "new"
                        obj("screen_id" to s.asJsonObject.int("id"), "screen_name" to s.asJsonObject.str("name"), "status" to st, "status_label" to KDS_LABELS[st]) })
            },
            "preparing" to live.filter { it.str("kds_status") in setOf("new", "preparing") }.map(::display),
            "ready" to live.filter { it.str("kds_status") == "ready" }.map(::display))
    }

    private fun amef(action: String?, req: JsonObject, raw: ByteArray, type: String): Any {
        val job = amefJobs.firstOrNull { it.int("id") == (req.str("job_id").ifBlank { null } ?: multipart(raw, type)["job_id"]?.let { String(it) })?.toIntOrNull() }
        return when (action) {
            "heartbeat" -> { data.add("amef_heartbeat", req); obj("ok" to true) }
            "poll" -> obj("ok" to true, "jobs" to amefJobs.filter { it.str("status") in setOf("pending", "waiting") }.map { j ->
                j.deepCopy().also { c -> c.addProperty("fiscal_series", (data["amef_heartbeat"] as? JsonObject)?.getAsJsonArray("fiscal_devices")?.firstOrNull()?.asJsonObject?.str("fiscal_series").orEmpty()) } })
            "progress" -> job?.let { listOf("status", "progress", "message").forEach { k -> it.add(k, req[k]) }; obj("ok" to true) } ?: obj("ok" to false, "message" to "job necunoscut")
            "upload" -> job?.let { j -> val parts = multipart(raw, type); val file = parts["file"] ?: return obj("ok" to false, "message" to "fișier lipsă")
                j.getAsJsonArray("uploads").add(obj("name" to String(parts["file#name"] ?: ByteArray(0)), "size" to file.size, "text" to String(file, Charsets.ISO_8859_1))); obj("ok" to true) }
                ?: obj("ok" to false, "message" to "job necunoscut")
            "complete" -> job?.takeIf { it.getAsJsonArray("uploads").size() > 0 }?.let { it.addProperty("status", "completed"); it.addProperty("progress", 100); obj("ok" to true) }
                ?: obj("ok" to false, "message" to "job necunoscut sau fără fișiere")
            else -> 400 to obj("ok" to false, "message" to "acțiune necunoscută: $action")
        }
    }

    /** Form-data parts by name (bytes as sent); a part's file name under "<name>#name". */
    private fun multipart(raw: ByteArray, type: String): Map<String, ByteArray> {
        val boundary = type.substringAfter("boundary=", "").ifBlank { return emptyMap() }
        return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n"); val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            listOfNotNull(name to content, Regex("filename=\"([^\"]*)\"").find(head)?.let { "$name#name" to it.groupValues[1].toByteArray() })
        }.flatten().toMap()
    }

    private fun png(path: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(path.hashCode() or 0x404040); fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** The data file, relative to the project folder (the start command's and surefire's working directory). */
        val DATA = File(System.getProperty("basedir", "."), "stubs/host/ro/s21/pos/host/catalog.json").path
        private val GSON = com.google.gson.GsonBuilder().serializeNulls().create()
        private val KDS_LABELS = mapOf("new" to "NOUĂ", "preparing" to "ÎN PREPARARE", "ready" to "GATA", "completed" to "PREDATĂ")
        /** The one server of this JVM (of this Robolectric sandbox), started on first use. */
        val instance: BackOfficeServer by lazy { BackOfficeServer() }

        private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        private fun form(q: String?) = q.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, GSON.toJsonTree(v)) } }
        private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull || !it.isJsonPrimitive }?.asString.orEmpty()
        private fun JsonObject.num(k: String) = str(k).toDoubleOrNull() ?: 0.0
        private fun JsonObject.int(k: String) = num(k).toInt()
    }
}
