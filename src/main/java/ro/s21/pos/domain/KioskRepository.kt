/*
 * Talks to the backend for device pairing, catalogue sync and the kiosk screensaver video, and
 * stores results through LocalSettings and LocalCache. Pairing sends a code over several request
 * transports in turn; later status polls save the token, role assignment and settings once the
 * server reports an active state. Sync picks the kiosk or general endpoint from the stored role,
 * reads categories, products and settings from loosely shaped JSON, and replaces the local cache.
 * Kiosk responses are also searched for a screensaver video field, which either clears the saved
 * video or starts a background download into app storage. The screensaverDownloadJob field orders
 * those downloads so that only one writes the shared files at a time.
 */
package ro.s21.pos.domain

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlin.coroutines.coroutineContext
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import ro.s21.pos.BuildConfig
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.JsonResponseParser
import ro.s21.pos.data.remote.KioskSettingsResponse
import ro.s21.pos.data.remote.PairingStatusResponse
import ro.s21.pos.data.remote.StartPairingRequest
import ro.s21.pos.data.remote.StartPairingResponse
import ro.s21.pos.data.remote.SyncResponse
import ro.s21.pos.util.KioskLogger

/**
 * Persisted values go through localSettings or LocalCache, and network calls go through the shared
 * ApiClient.api. The only mutable state held here is the current screensaver download job.
 */
class KioskRepository(
    private val context: Context,
    private val localSettings: LocalSettings
) {
    /**
     * Draws uniformly from the inclusive range 100000..999999 with a SecureRandom source, so the
     * code always has exactly six digits and never starts with zero.
     */
    fun generatePairingCode(): String = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()

    /**
     * Returns a failure Result instead of throwing: every error from the transports, the health
     * check or parsing ends in the outer catch.
     */
    suspend fun startPairing(code: String): Result<StartPairingResponse> {
        // The device uid is created on first use and reused, so repeated pairing attempts from
        // this device send the same identity.
        val deviceUid = localSettings.getOrCreateDeviceUid()
        val role = localSettings.deviceRole.first() ?: ro.s21.pos.data.local.DeviceRole.POS
        // When no role is stored yet the device pairs as POS, and the name combines the role's
        // short name with the hardware model.
        val deviceName = "Acme ${role.shortName} - ${Build.MODEL}"
        // Only the "json" transport sends this request object; the other transports pass the same
        // values as separate arguments.
        val request = StartPairingRequest(code, deviceUid, deviceName, role.apiValue, BuildConfig.VERSION_NAME)
        return try {
            // Transports are tried in order until one of them reports a stored pairing.
            val attempts = listOf<Pair<String, suspend () -> Response<ResponseBody>>>(
                "safe_post" to {
                    ApiClient.api.pairingTransport("start", code, deviceUid, deviceName, role.apiValue, BuildConfig.VERSION_NAME)
                },
                "link_get" to {
                    // This transport also passes the current time in milliseconds, so each call
                    // sends a different value for that argument.
                    ApiClient.api.startPairingLink("start", code, deviceUid, deviceName, role.apiValue, BuildConfig.VERSION_NAME, System.currentTimeMillis())
                },
                "json" to { ApiClient.api.startPairing(request) },
                "form" to {
                    ApiClient.api.startPairingForm(code, deviceUid, deviceName, role.apiValue, BuildConfig.VERSION_NAME)
                },
                "get" to {
                    ApiClient.api.startPairingGet(code, deviceUid, deviceName, role.apiValue, BuildConfig.VERSION_NAME)
                }
            )
            // Each failed attempt overwrites lastError, so only the most recent failure reaches
            // the caller.
            var lastError: Throwable? = null
            var pairingJson: JSONObject? = null
            // A transport counts as successful only when it returns a contract field, a true
            // success flag and a registered value that is not false; any other result moves on to
            // the next transport.
            for ((transport, call) in attempts) {
                try {
                    val json = readPairingJson(call(), "start_$transport")
                    // Fields may be nested under "data" or sit at the root, so data falls back to
                    // the root object and every later lookup checks both.
                    val data = json.optJSONObject("data") ?: json
                    // A JSON body with none of the success or ok keys, either at the root or under
                    // data, is treated as an unknown reply rather than as a refusal.
                    val hasContract = json.has("success") || json.has("ok") || data.has("success") || data.has("ok")
                    if (!hasContract) {
                        // Whitespace runs are collapsed and the text is cut to 220 characters, so
                        // the error message stays on one short line.
                        val rawPreview = json.toString().replace(Regex("""\s+"""), " ").take(220)
                        lastError = IllegalStateException("PAIRING_UNEXPECTED_JSON|$rawPreview")
                        continue
                    }
                    // The nested defaults give the order root success, root ok, data success, data
                    // ok, then false. For example, {"data":{"ok":true}} yields true.
                    val success = json.optBoolean("success", json.optBoolean("ok", data.optBoolean("success", data.optBoolean("ok", false))))
                    if (!success) {
                        // The error code and message are each taken from the root, then from data,
                        // then from a fixed fallback, and they are joined into a
                        // SERVER_ERROR|code|message string.
                        val errorCode = json.optString("error").ifBlank { data.optString("error") }.ifBlank { "pairing_failed" }
                        val errorMessage = json.optString("message").ifBlank { data.optString("message") }.ifBlank { "Asocierea dispozitivului nu a putut fi pornită" }
                        lastError = IllegalStateException("SERVER_ERROR|$errorCode|$errorMessage")
                        continue
                    }
                    // The value defaults to true, so only an explicit registered=false rejects an
                    // otherwise successful reply.
                    val registered = data.optBoolean("registered", true)
                    if (!registered) {
                        lastError = IllegalStateException("PAIRING_NOT_STORED")
                        KioskLogger.log("PAIR START $transport returned registered=false")
                        continue
                    }
                    pairingJson = json
                    KioskLogger.log("PAIR START OK transport=$transport registered=true")
                    break
                } catch (error: Throwable) {
                    KioskLogger.log("PAIR START $transport ERROR: ${error.javaClass.simpleName}: ${error.message}")
                    lastError = error
                }
            }
            // Every failing path in the loop sets lastError, so the health result is only logged
            // here and the thrown error is the last transport's.
            val json = pairingJson ?: run {
                val health = diagnosePairingHealth()
                health?.let { KioskLogger.log("PAIR HEALTH DIAGNOSTIC: $it") }
                throw lastError ?: IllegalStateException(health ?: "PAIRING_NOT_STORED")
            }
            val data = json.optJSONObject("data") ?: json
            // Status defaults to "pending", code falls back to the code that was sent, and a poll
            // interval of 0 or less becomes null; a missing interval becomes 3.
            Result.success(
                StartPairingResponse(
                    success = true,
                    message = json.optString("message").ifBlank { data.optString("message") }.ifBlank { null },
                    status = data.optString("status", json.optString("status", "pending")),
                    code = data.optString("code", json.optString("code", code)).ifBlank { null },
                    poll_after_seconds = data.optInt("poll_after_seconds", json.optInt("poll_after_seconds", 3)).takeIf { it > 0 }
                )
            )
        } catch (e: Throwable) {
            // Both the error from the run block above and any parsing exception end up here as a
            // failure Result.
            KioskLogger.log("PAIR START FINAL ERROR: ${e.javaClass.simpleName}: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Returns null when the health endpoint reports success or when the check itself throws.
     * Otherwise it returns a string: PAIRING_HEALTH_HTTP_<code> for a non-2xx reply, or a
     * SERVER_ERROR|pairing_health|message string when the JSON reports failure.
     */
    private suspend fun diagnosePairingHealth(): String? = try {
        val response = ApiClient.api.pairingHealth()
        // The error body is read only when the normal body is missing or blank, so a non-2xx reply
        // still gives text to parse.
        val raw = response.body()?.string().orEmpty().ifBlank { response.errorBody()?.string().orEmpty() }
        if (!response.isSuccessful) {
            "PAIRING_HEALTH_HTTP_${response.code()}"
        } else {
            val json = JsonResponseParser.parseObject(raw)
            if (!json.optBoolean("success", json.optBoolean("ok", false))) {
                "SERVER_ERROR|pairing_health|${json.optString("message").ifBlank { json.optString("error") }.ifBlank { "API pairing indisponibil" }}"
            } else null
        }
    } catch (e: Throwable) {
        null
    }

    private suspend fun verifyPairingCodeStored(code: String, deviceUid: String): Boolean = try {
        val role = localSettings.deviceRole.first() ?: ro.s21.pos.data.local.DeviceRole.POS
        val json = readPairingJson(
            ApiClient.api.checkPairingStatus(code, deviceUid, role.apiValue),
            "start_readback"
        )
        val data = json.optJSONObject("data") ?: json
        val success = json.optBoolean("success", json.optBoolean("ok", data.optBoolean("success", false)))
        val status = data.optString("status", json.optString("status", "pending")).lowercase()
        success && status in setOf("pending", "waiting", "active", "paired", "approved")
    } catch (e: Throwable) {
        false
    }

    /**
     * Polls the pairing state and, once the server reports an active, paired or approved status
     * with a token, saves the pairing data, role assignment and settings before returning the
     * parsed response.
     */
    suspend fun checkPairingStatus(code: String): Result<PairingStatusResponse> {
        val deviceUid = localSettings.getOrCreateDeviceUid()
        val role = localSettings.deviceRole.first() ?: ro.s21.pos.data.local.DeviceRole.POS
        return try {
            // Unlike startPairing, this name has no model suffix.
            val deviceName = "Acme ${role.shortName}"
            val deviceRole = role.apiValue
            // Safe POST first, then the link GET, then the legacy status endpoint.
            val json = runCatching {
                readPairingJson(
                    ApiClient.api.pairingTransport("status", code, deviceUid, deviceName, deviceRole, BuildConfig.VERSION_NAME),
                    "status_safe_post"
                )
            }.recoverCatching { error ->
                KioskLogger.log("PAIR STATUS safe POST ERROR: ${error.javaClass.simpleName}: ${error.message}")
                // recoverCatching runs only when the previous step failed, so at most one
                // successful read happens across the three endpoints.
                readPairingJson(
                    ApiClient.api.checkPairingStatusLink("status", code, deviceUid, deviceRole, System.currentTimeMillis()),
                    "status_link"
                )
            }.recoverCatching { error ->
                KioskLogger.log("PAIR STATUS link ERROR: ${error.javaClass.simpleName}: ${error.message}")
                // If the legacy call also fails, getOrThrow rethrows its error into the outer
                // catch, and the earlier errors remain only in the log.
                readPairingJson(
                    ApiClient.api.checkPairingStatus(code, deviceUid, deviceRole),
                    "status_legacy"
                )
            }.getOrThrow()
            val data = json.optJSONObject("data") ?: json
            // Settings are looked up under data first, then at the root. A new empty object is
            // used when neither exists, so the amef merge below always has a target.
            val settingsJson = data.optJSONObject("settings") ?: json.optJSONObject("settings") ?: JSONObject()
            // The amef_agent block is looked up under data, then at the root, then inside
            // settings. Its fields are copied into settingsJson under the settings key names.
            val amefJson = data.optJSONObject("amef_agent") ?: json.optJSONObject("amef_agent") ?: settingsJson.optJSONObject("amef_agent")
            if (amefJson != null) settingsJson.copyAmefFields(amefJson)
            // An empty settings object becomes null, and then no settings are saved on a
            // successful pairing.
            val settings = settingsJson.takeIf { it.length() > 0 }?.toKioskSettings()
            // Missing section and screen ids become 0 and missing names become empty strings, and
            // these values are still passed to saveRoleAssignment.
            val sectionId = data.optInt("section_id", json.optInt("section_id", 0))
            val sectionName = data.optString("section_name").ifBlank { json.optString("section_name") }
            val screenId = data.optInt("screen_id", json.optInt("screen_id", 0))
            val screenName = data.optString("screen_name").ifBlank { json.optString("screen_name") }
            // Each field reads data before the root. The token accepts either device_token or
            // token, and numeric ids of 0 or less become null, so absent and zero ids look the
            // same.
            val response = PairingStatusResponse(
                success = json.optBoolean("success", json.optBoolean("ok", data.optBoolean("success", false))),
                status = data.optString("status", json.optString("status", "pending")),
                device_token = data.optString("device_token").ifBlank { data.optString("token") }.ifBlank { json.optString("device_token") }.ifBlank { json.optString("token") }.ifBlank { null },
                device_id = data.optString("device_id").ifBlank { json.optString("device_id") }.ifBlank { null },
                location_id = data.optInt("location_id", json.optInt("location_id", 0)).takeIf { it > 0 },
                location_name = data.optString("location_name").ifBlank { json.optString("location_name") }.ifBlank { null },
                restaurant_name = data.optString("restaurant_name").ifBlank { json.optString("restaurant_name") }.ifBlank { null },
                tenant_id = data.optInt("tenant_id", json.optInt("tenant_id", 0)).takeIf { it > 0 },
                company_id = data.optInt("company_id", json.optInt("company_id", 0)).takeIf { it > 0 },
                admin_pin = data.optString("admin_pin").ifBlank { json.optString("admin_pin") }.ifBlank { null },
                settings = settings
            )
            // A false success aborts with the root message, or with a fixed text when the message
            // is blank, and ends as a failure Result.
            if (!response.success) throw IllegalStateException(json.optString("message").ifBlank { "Verificarea codului de asociere a eșuat" })
            val status = response.status.lowercase()
            // A pending or waiting status returns success without saving anything, so the caller
            // keeps polling until one of these three statuses arrives.
            if (status == "active" || status == "paired" || status == "approved") {
                val token = response.device_token
                if (!token.isNullOrBlank()) {
                    // Nothing is saved without a non-blank token. The restaurant id uses
                    // tenant_id, then company_id, then 0, and a missing admin PIN falls back to
                    // BuildConfig.DEFAULT_ADMIN_PIN.
                    localSettings.savePairingData(
                        token = token,
                        restaurantId = response.tenant_id ?: response.company_id ?: 0,
                        locationId = response.location_id ?: 0,
                        restaurantName = response.restaurant_name.orEmpty(),
                        locationName = response.location_name.orEmpty(),
                        deviceId = response.device_id.orEmpty(),
                        adminPin = response.admin_pin ?: BuildConfig.DEFAULT_ADMIN_PIN
                    )
                    // The role assignment is saved after the pairing data and before the settings,
                    // and only on this token-bearing path.
                    localSettings.saveRoleAssignment(sectionId, sectionName, screenId, screenName)
                    // Settings are saved only when the reply carried any settings or amef fields.
                    settings?.let { saveRemoteSettings(it) }
                }
            }
            Result.success(response)
        } catch (e: Throwable) {
            KioskLogger.log("PAIR STATUS ERROR: ${e.javaClass.simpleName}: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Turns a raw pairing response into a JSONObject or throws a coded IllegalStateException. The
     * operation label appears only in the empty-response error, for example
     * PAIRING_EMPTY_RESPONSE_start_json.
     */
    private fun readPairingJson(response: Response<ResponseBody>, operation: String): JSONObject {
        // The error body is used when the main body is blank, so non-2xx pages can still be
        // checked for block markers.
        val raw = response.body()?.string().orEmpty().ifBlank { response.errorBody()?.string().orEmpty() }
        val lower = raw.lowercase()
        // Firewall / bot-protection pages are reported instead of being parsed as JSON.
        if (lower.contains("imunify360") || lower.contains("bot-protection") || lower.contains("access denied")) {
            // Block markers are checked before the HTTP status, so a blocked 403 page reports
            // PAIRING_BLOCKED|403|signal|preview instead of PAIRING_HTTP_403.
            val signal = when {
                lower.contains("imunify360") -> "imunify360"
                lower.contains("bot-protection") -> "bot-protection"
                else -> "access-denied"
            }
            // The preview collapses whitespace and keeps 180 characters of the page.
            val preview = raw.replace(Regex("""\s+"""), " ").take(180)
            throw IllegalStateException("PAIRING_BLOCKED|${response.code()}|$signal|$preview")
        }
        // Non-2xx replies without a block marker throw PAIRING_HTTP_<code> with a preview, even
        // when the body holds JSON.
        if (!response.isSuccessful) {
            val preview = raw.replace(Regex("""\s+"""), " ").take(180)
            throw IllegalStateException("PAIRING_HTTP_${response.code()}|$preview")
        }
        // A 2xx reply with a blank body is rejected here, before JSON parsing is tried.
        if (raw.isBlank()) throw IllegalStateException("PAIRING_EMPTY_RESPONSE_$operation")
        return JsonResponseParser.parseObject(raw)
    }

    /**
     * Updates only the kiosk screensaver from the kiosk sync endpoint and leaves the catalogue
     * cache untouched. Devices that are not kiosks return success at once without a network call.
     */
    suspend fun syncKioskScreensaverOnly(): Result<Unit> {
        val role = localSettings.deviceRole.first()
        if (role != ro.s21.pos.data.local.DeviceRole.KIOSK) {
            return Result.success(Unit)
        }
        val token = localSettings.token.first()
            ?: return Result.failure(IllegalStateException("Not paired"))
        // A missing token returns the "Not paired" failure before this try block.
        return try {
            val response = ApiClient.api.syncKioskRaw("Bearer $token")
            if (!response.isSuccessful) {
                throw IllegalStateException("Screensaver sync failed: ${response.code()}")
            }
            // The body is read only after the status check, so the error body of a failed reply is
            // never used.
            val raw = response.body()?.string().orEmpty()
            val json = JsonResponseParser.parseObject(raw)
            // When no screensaver field is found, present is false and the stored video is left as
            // it is. A field with a blank value clears it.
            val screensaverField = extractKioskScreensaverVideo(json)
            if (screensaverField.present) {
                updateKioskScreensaverVideo(screensaverField.value)
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            KioskLogger.log("KIOSK SCREENSAVER SYNC ERROR: ${e.javaClass.simpleName}: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Fetches the menu for the stored role, saves the settings, and replaces the cached categories
     * and products. The returned SyncResponse carries no parsed data, so callers read the results
     * from LocalCache.
     */
    suspend fun sync(): Result<SyncResponse> {
        val token = localSettings.token.first()
        KioskLogger.log("SYNC START: token exists=${!token.isNullOrBlank()}")
        // Only a null token stops here; a blank token is still sent as a Bearer header.
        if (token == null) return Result.failure(Exception("Not paired"))
        return try {
            val role = localSettings.deviceRole.first() ?: ro.s21.pos.data.local.DeviceRole.POS
            val response = if (role == ro.s21.pos.data.local.DeviceRole.KIOSK) {
                ApiClient.api.syncKioskRaw("Bearer $token")
            } else {
                ApiClient.api.syncRaw("Bearer $token")
            }
            KioskLogger.log("SYNC ${role.apiValue} HTTP: ${response.code()}")

            // The body is read and logged (first 1000 characters) before the status check, so
            // failed replies still show in the log, though only the body and not the error body.
            val raw = response.body()?.string().orEmpty()
            KioskLogger.log("SYNC RAW: ${raw.take(1000)}")

            if (!response.isSuccessful) {
                return Result.failure(Exception("Sync failed: ${response.code()}"))
            }

            // Parsing happens only for 2xx replies. A parse error is caught below as a failure.
            val json = JsonResponseParser.parseObject(raw)

            // The screensaver update runs before the catalogue is parsed, so it still happens if
            // product parsing later throws.
            if (role == ro.s21.pos.data.local.DeviceRole.KIOSK) {
                val screensaverField = extractKioskScreensaverVideo(json)
                if (screensaverField.present) {
                    updateKioskScreensaverVideo(screensaverField.value)
                }
            }

            // All requested keys are tried at the root first. Only then is each key tried under
            // data and then under menu.
            fun findArray(vararg keys: String): JSONArray? {
                for (k in keys) {
                    json.optJSONArray(k)?.let { return it }
                }
                for (k in keys) {
                    json.optJSONObject("data")?.optJSONArray(k)?.let { return it }
                    json.optJSONObject("menu")?.optJSONArray(k)?.let { return it }
                }
                return null
            }

            // Unlike findArray, this looks only at the root and under data, not under menu.
            fun findObject(vararg keys: String): JSONObject? {
                for (k in keys) {
                    json.optJSONObject(k)?.let { return it }
                }
                for (k in keys) {
                    json.optJSONObject("data")?.optJSONObject(k)?.let { return it }
                }
                return null
            }

            val catsJson = findArray("categories")
            val prodsJson = findArray("products")
            // Settings are saved before the catalogue parsing, so they persist even if a later
            // step fails.
            val settingsJson = findObject("settings") ?: JSONObject()
            val amefJson = findObject("amef_agent") ?: settingsJson.optJSONObject("amef_agent")
            if (amefJson != null) settingsJson.copyAmefFields(amefJson)
            // Settings are written only when the object has at least one key after the amef merge.
            if (settingsJson.length() > 0) saveRemoteSettings(settingsJson.toKioskSettings())

            // A missing categories array gives an empty list. A non-object element makes
            // getJSONObject throw and fails the whole sync.
            val categories = catsJson?.let {
                (0 until it.length()).map { i ->
                    val obj = it.getJSONObject(i)
                    // The first key with a non-empty value wins. The literal text "null" is
                    // skipped like an empty value.
                    val rawIconUrl = listOf(
                        "image_url",
                        "image",
                        "icon_url",
                        "icon",
                        "category_image"
                    )
                        .map { key -> obj.optString(key) }
                        .firstOrNull { value -> value.isNotEmpty() && value != "null" }
                        .orEmpty()

                    // Values starting with "http" (so also "https") are kept as they are. A
                    // relative path such as "/img/a.png" loses its leading slash and is appended
                    // to the fixed media host.
                    val finalIconUrl = when {
                        rawIconUrl.isEmpty() -> null
                        rawIconUrl.startsWith("http") -> rawIconUrl
                        else -> "https://media.vendor.example/" + rawIconUrl.removePrefix("/")
                    }

                    Category(
                        id = obj.optInt("id"),
                        name = obj.optString("name"),
                        icon = finalIconUrl
                    )
                }
            } ?: emptyList()

            // Products are built the same way as categories. A non-object element in the array
            // fails the whole sync.
            val products = prodsJson?.let {
                (0 until it.length()).map { i ->
                    val obj = it.getJSONObject(i)
                    val rawImageUrl = listOf(
                        "image_url",
                        "image",
                        "photo_url",
                        "photo",
                        "image_path",
                        "product_image"
                    )
                        .map { key -> obj.optString(key) }
                        .firstOrNull { value -> value.isNotEmpty() && value != "null" }
                        .orEmpty()

                    val finalImageUrl = when {
                        rawImageUrl.isEmpty() -> null
                        rawImageUrl.startsWith("http") -> rawImageUrl
                        else -> "https://media.vendor.example/" + rawImageUrl.removePrefix("/")
                    }

                    KioskLogger.log("Product: ${obj.optString("name")}, raw: $rawImageUrl, final: $finalImageUrl")

                    // allergens is one comma-separated string. For example, "gluten, ,milk"
                    // becomes [gluten, milk].
                    val allergensRaw = obj.optString("allergens")
                    val allergens = allergensRaw
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }

                    // Only the single badge key is read, so the list holds at most one entry.
                    val badges = listOfNotNull(
                        obj.optString("badge").takeIf { it.isNotEmpty() && it != "null" }
                    )

                    val recommendationIds = parseRecommendationIds(obj)

                    // Price defaults to 0.0. vatRate reads vat_rate, then tva, then 11.0. sgrValue
                    // defaults to 0.50 and is raised to at least 0.01, so a sent 0 becomes 0.01.
                    Product(
                        id = obj.optInt("id"),
                        categoryId = obj.optInt("category_id"),
                        name = obj.optString("name"),
                        description = obj.optString("description"),
                        price = obj.optDouble("price", 0.0),
                        vatRate = obj.optDouble("vat_rate", obj.optDouble("tva", 11.0)),
                        sgrEnabled = obj.optBoolean("sgr_enabled", false),
                        sgrValue = obj.optDouble("sgr_value", 0.50).coerceAtLeast(0.01),
                        imageUrl = finalImageUrl,
                        allergens = allergens,
                        badges = badges,
                        recommendationIds = recommendationIds
                    )
                }
            } ?: emptyList()

            // Categories show the first product image of the category when one exists.
            val categoriesWithProductImages = categories.map { category ->
                val fallbackImage = products
                    .firstOrNull { it.categoryId == category.id && !it.imageUrl.isNullOrBlank() }
                    ?.imageUrl

                // A product image replaces the category's own icon, and the category's icon is
                // kept only when no product in that category has an image.
                category.copy(icon = fallbackImage ?: category.icon)
            }

            // Parse diagnostics are only logged: an empty product list does not fail the sync.
            KioskLogger.log("SYNC PARSED: categories=${categoriesWithProductImages.size}, products=${products.size}")
            // Root keys are logged to show where the products array was expected. The empty lists
            // below still replace the cache.
            if (products.isEmpty()) {
                KioskLogger.log("SYNC PARSE ERROR: products key not found or empty")
                KioskLogger.log("Root keys: ${json.keys().asSequence().toList()}")
            }

            // Categories are written first, then products, then the last-sync time, which is
            // recorded only after both writes return.
            LocalCache.updateCategories(categoriesWithProductImages, context)
            LocalCache.updateProducts(products, context)
            localSettings.updateLastSync()
            Result.success(SyncResponse(true, null, null, null, null, null, null))
        } catch (e: Exception) {
            KioskLogger.log("SYNC ERROR: ${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * Searches in three stages, and the first hit returns: direct alias keys, then screensaver or
     * idle_media descriptor objects, then legacy banner lists. present=false means no field was
     * found. present=true with an empty value tells the caller to clear the video.
     */
    private fun extractKioskScreensaverVideo(root: JSONObject): RemoteVideoField {
        val aliases = listOf(
            "screensaver_video_url",
            "kiosk_screensaver_video_url",
            "kiosk_video_url",
            "idle_video_url",
            "standby_video_url",
            "screensaver_url"
        )
        // Containers are searched in this order: root, data, settings, data.settings, kiosk,
        // data.kiosk. A missing object is dropped, so an earlier container always wins over a
        // later one.
        val containers = listOfNotNull(
            root,
            root.optJSONObject("data"),
            root.optJSONObject("settings"),
            root.optJSONObject("data")?.optJSONObject("settings"),
            root.optJSONObject("kiosk"),
            root.optJSONObject("data")?.optJSONObject("kiosk")
        )

        // has() is true even for a JSON null value. Any resulting "null" text becomes blank in
        // normalizeRestaurantMediaUrl and clears the video.
        containers.forEach { container ->
            aliases.firstOrNull(container::has)?.let { alias ->
                return RemoteVideoField(true, container.optString(alias, ""))
            }
        }

        // Descriptors are collected from every container in order, with screensaver before
        // idle_media within each container. Their keys are checked in the order video_url, url,
        // source.
        containers.flatMap {
            listOfNotNull(it.optJSONObject("screensaver"), it.optJSONObject("idle_media"))
        }.forEach { descriptor ->
            listOf("video_url", "url", "source").firstOrNull(descriptor::has)?.let { alias ->
                return RemoteVideoField(true, descriptor.optString(alias, ""))
            }
        }

        // Legacy banner lists: a present list without a video clears the custom video.
        val bannerContracts = containers.filter { it.has("banners") }
        // Once any container has a banners key, the result is always present, so a list with no
        // video clears the stored video.
        if (bannerContracts.isNotEmpty()) {
            bannerContracts.forEach { container ->
                val banners = container.optJSONArray("banners") ?: return@forEach
                // A banners value that is not an array is skipped for that container, and
                // non-object entries are skipped.
                for (index in 0 until banners.length()) {
                    val banner = banners.optJSONObject(index) ?: continue
                    // An explicit video key on a banner wins even when its value is empty.
                    listOf("video_url", "screensaver_video_url").firstOrNull(banner::has)?.let {
                        return RemoteVideoField(true, banner.optString(it, ""))
                    }
                    val imageUrl = banner.optString("image_url", "")
                    // An image_url counts only when its path ends in a known video extension.
                    if (looksLikeVideoUrl(imageUrl)) return RemoteVideoField(true, imageUrl)
                }
            }
            // No banner had a video, so an empty value is returned to clear the stored video.
            return RemoteVideoField(true, "")
        }

        return RemoteVideoField(false, "")
    }

    /**
     * Compares the path without its query string, case-insensitively. For example, "Clip.MP4?v=2"
     * matches, while "clip.mp4.jpg" does not.
     */
    private fun looksLikeVideoUrl(url: String): Boolean {
        val path = url.trim().substringBefore('?').lowercase()
        return path.endsWith(".mp4") ||
            path.endsWith(".m4v") ||
            path.endsWith(".webm") ||
            path.endsWith(".mov") ||
            path.endsWith(".3gp") ||
            path.endsWith(".m3u8")
    }

    /**
     * Normalizes the URL, then clears the video, keeps the existing cache, or records the new URL
     * and starts a background download. It returns without waiting for the download.
     */
    private suspend fun updateKioskScreensaverVideo(rawValue: String) {
        val normalizedValue = normalizeRestaurantMediaUrl(rawValue)
        val current = localSettings.getKioskScreensaverMedia()

        // A blank value cancels any running download before clearing, so an old download cannot
        // save a video after the clear.
        if (normalizedValue.isBlank()) {
            screensaverDownloadJob?.cancel()
            screensaverDownloadJob = null
            localSettings.clearKioskScreensaverMedia(true)
            KioskLogger.log("KIOSK SCREENSAVER: custom video cleared; standard Acme screen enabled")
            return
        }

        val existingFile = current.localPath.takeIf { it.isNotBlank() }?.let(::File)
        // Nothing happens only when the URL is unchanged and the cached file exists and is
        // non-empty. A missing or zero-byte file triggers a new download of the same URL.
        if (current.remoteUrl == normalizedValue && existingFile?.isFile == true && existingFile.length() > 0L) {
            return
        }

        // For a new URL the old file is deleted and an empty local path is saved. Readers then see
        // no cached video until the download finishes, and the check at the end of the download
        // sees the new URL.
        if (current.remoteUrl != normalizedValue) {
            existingFile?.let { runCatching { it.delete() } }
            localSettings.saveKioskScreensaverMedia(normalizedValue, "")
        }

        // The previous job is read before the field is replaced, so the new job can wait for it.
        val previousDownload = screensaverDownloadJob
        previousDownload?.cancel()
        // mediaScope uses a SupervisorJob on the IO dispatcher, so a failed download does not
        // cancel other downloads. The sync call also returns without waiting for the download.
        // The cancelled download finishes before this one starts, as both write the same files.
        screensaverDownloadJob = mediaScope.launch {
            // join waits for the cancelled download's catch block to delete the shared temporary
            // file before this download opens it again.
            previousDownload?.join()
            cacheKioskScreensaverVideo(normalizedValue)
        }
    }

    /**
     * Downloads remoteUrl into app files storage and records the local path only if the URL is
     * still the selected one. Failures are logged and never thrown, so the launching job always
     * completes normally.
     */
    internal suspend fun cacheKioskScreensaverVideo(remoteUrl: String) {
        // Playlist (.m3u8) URLs are not downloaded, and the saved local path stays as it was.
        if (remoteUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) return

        // mkdirs result is ignored; a directory that cannot be created shows up later as a write
        // failure in the catch.
        val directory = File(context.filesDir, "s21_screensaver").apply { mkdirs() }
        // The extension is the text after the last dot before the query, kept only if it is 2 to 5
        // lowercase letters or digits. A path with no dot picks up text after a host dot, which
        // contains a slash and so falls back to mp4.
        val extension = remoteUrl.substringBefore('?')
            .substringAfterLast('.', "mp4")
            .lowercase()
            .takeIf { it.matches(Regex("[a-z0-9]{2,5}")) }
            ?: "mp4"
        // One fixed file name per extension means only one custom video is kept. The files with
        // other extensions are removed before the rename.
        val target = File(directory, "kiosk_custom.$extension")
        // Every download writes this same temporary name, which is why a new download waits for
        // the previous one to finish.
        val temporary = File(directory, "kiosk_custom.download")

        var connection: HttpURLConnection? = null
        try {
            connection = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
                // Timeouts in milliseconds: 20 s to connect and 90 s between reads.
                connectTimeout = 20000
                readTimeout = 90000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Acme-Kiosk-App/${BuildConfig.VERSION_NAME}")
                setRequestProperty("Accept", "video/*,application/octet-stream;q=0.9,*/*;q=0.5")
            }

            connection.connect()
            // Any status outside 2xx, after redirects are followed, aborts the download and
            // deletes the temporary file.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }

            // The limit is 500 MiB, or 524288000 bytes.
            val maxBytes = 500L * 1024L * 1024L
            // contentLengthLong is -1 when the length is unknown, which passes this check. The
            // byte count in the loop enforces the limit in that case.
            val reportedLength = connection.contentLengthLong
            if (reportedLength > maxBytes) throw IOException("Video exceeds 500 MB")

            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Checking between reads lets cancellation from
                        // updateKioskScreensaverVideo stop the loop. The CancellationException
                        // lands in the catch below, which removes the partial file.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        downloadedBytes += count
                        if (downloadedBytes > maxBytes) throw IOException("Video exceeds 500 MB")
                        output.write(buffer, 0, count)
                    }
                    // Syncing the descriptor puts the bytes on disk before the file is renamed and
                    // recorded as the cached video.
                    output.fd.sync()
                }
            }

            // A file under 1024 bytes is treated as a failed download rather than a video.
            if (temporary.length() < 1024L) throw IOException("Downloaded video is empty")

            // The selection may have changed while downloading.
            val currentMedia = localSettings.getKioskScreensaverMedia()
            // Comparing against the stored URL means a replacement or a clear during the download
            // wins, and this file is dropped without being recorded.
            if (currentMedia.remoteUrl != remoteUrl) {
                temporary.delete()
                return
            }

            // Remove cached videos with other extensions.
            directory.listFiles()
                ?.filter { it.name.startsWith("kiosk_custom.") && it != temporary && it != target }
                ?.forEach { runCatching { it.delete() } }

            // renameTo will not reliably replace an existing file, so the target is deleted first.
            // If the rename still fails, the file is copied and the temporary file removed.
            if (target.exists()) target.delete()
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }

            // The path is saved only after the file is in place, so the stored path never points
            // at a partial file.
            localSettings.saveKioskScreensaverMedia(remoteUrl, target.absolutePath)
            KioskLogger.log("KIOSK SCREENSAVER: custom video cached (${target.length()} bytes)")
        } catch (failure: Throwable) {
            temporary.delete()
            KioskLogger.log(
                "KIOSK SCREENSAVER CACHE ERROR: ${failure.javaClass.simpleName}: ${failure.message}"
            )
        } finally {
            // The connection is released on every exit path, including the early return when the
            // URL has changed.
            connection?.disconnect()
        }
    }

    /**
     * Trims the value and returns empty for blank text or "null" in any case. http and https URLs,
     * checked case-insensitively, are kept, and anything else becomes a media-host path without
     * its leading slash.
     */
    private fun normalizeRestaurantMediaUrl(rawValue: String): String {
        val value = rawValue.trim()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return ""
        return if (value.startsWith("https://", ignoreCase = true) || value.startsWith("http://", ignoreCase = true)) {
            value
        } else {
            "https://media.vendor.example/" + value.removePrefix("/")
        }
    }

    /**
     * Separates "no field in the reply" (present=false) from "field present", where a blank value
     * means clear the custom video.
     */
    private data class RemoteVideoField(val present: Boolean, val value: String)

    /**
     * Reads the first of three keys that holds an array, then falls back to the first non-blank
     * string under the same keys. Ids of 0 or less and duplicates are dropped, and the first-seen
     * order is kept.
     */
    private fun parseRecommendationIds(obj: JSONObject): List<Int> {
        val array = obj.optJSONArray("recommendation_ids")
            ?: obj.optJSONArray("recommended_product_ids")
            ?: obj.optJSONArray("upsell_product_ids")
        /**
         * Non-numeric array entries become 0 through optInt and are then filtered out.
         */
        if (array != null) {
            return (0 until array.length())
                .map { array.optInt(it, 0) }
                .filter { it > 0 }
                .distinct()
        }
        val raw = obj.optString("recommendation_ids").ifBlank {
            obj.optString("recommended_product_ids").ifBlank {
                obj.optString("upsell_product_ids")
            }
        }
        /**
         * String form accepts comma, semicolon or pipe separators. For example, "3; 5|x,3" becomes
         * [3, 5].
         */
        return raw.split(",", ";", "|")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .distinct()
    }

    private fun parseStartPairingHttp(response: Response<ResponseBody>): StartPairingResponse {
        val raw = response.body()?.string().orEmpty().ifBlank { response.errorBody()?.string().orEmpty() }
        val json = JsonResponseParser.parseObject(raw)
        if (!response.isSuccessful) {
            val message = json.optString("message").ifBlank { "Eroare server ${response.code()}" }
            throw IllegalStateException(message)
        }
        val data = json.optJSONObject("data") ?: json
        val returnedCode = data.optString("code").ifBlank { json.optString("code") }
        val returnedStatus = data.optString("status").ifBlank { json.optString("status") }
        val explicitSuccess = json.optBoolean("success", json.optBoolean("ok", data.optBoolean("success", false)))
        val acceptedByContract = explicitSuccess || returnedCode.length == 6 || returnedStatus.equals("pending", ignoreCase = true)
        val parsed = StartPairingResponse(
            success = acceptedByContract,
            message = data.optString("message").ifBlank { json.optString("message") }.ifBlank { null },
            status = returnedStatus.ifBlank { null },
            code = returnedCode.ifBlank { null },
            poll_after_seconds = data.optInt("poll_after_seconds", json.optInt("poll_after_seconds", 5))
        )
        if (!parsed.success) {
            throw IllegalStateException(parsed.message ?: "Asocierea dispozitivului nu a putut fi pornită")
        }
        return parsed
    }

    /**
     * Copies each parsed field into localSettings one to one.
     */
    private suspend fun saveRemoteSettings(settings: KioskSettingsResponse) {
        localSettings.saveSettings(
            fiscalEnabled = settings.fiscal_enabled,
            fiscalMode = settings.fiscal_mode,
            sunmiEnabled = settings.sunmi_print_enabled,
            mirivoUsbEnabled = settings.mirivo_usb_enabled,
            vatGroup0 = settings.vat_group_0,
            vatGroup11 = settings.vat_group_11,
            vatGroup21 = settings.vat_group_21,
            departmentDefault = settings.department_default,
            operatorCode = settings.mirivo_operator_code,
            operatorPassword = settings.mirivo_operator_password,
            tillNumber = settings.mirivo_till_number,
            amefEnabled = settings.amef_enabled,
            amefPairStatus = settings.amef_pair_status,
            amefApiUrl = settings.amef_api_url,
            amefAgentId = settings.amef_agent_id,
            amefAgentToken = settings.amef_agent_token
        )
    }

    /**
     * Each missing key takes the default written beside it, so a partial settings object still
     * yields a full settings record.
     */
    private fun JSONObject.toKioskSettings(): KioskSettingsResponse = KioskSettingsResponse(
        fiscal_enabled = optBoolean("fiscal_enabled", true),
        fiscal_mode = optString("fiscal_mode", "MIRIVO_USB"),
        vat_group_0 = optInt("vat_group_0", 4),
        vat_group_11 = optInt("vat_group_11", 1),
        vat_group_21 = optInt("vat_group_21", 2),
        department_default = optInt("department_default", 1),
        mirivo_operator_code = optString("mirivo_operator_code", "1"),
        mirivo_operator_password = optString("mirivo_operator_password", "0000"),
        mirivo_till_number = optInt("mirivo_till_number", 1),
        sunmi_print_enabled = optBoolean("sunmi_print_enabled", true),
        mirivo_usb_enabled = optBoolean("mirivo_usb_enabled", true),
        amef_enabled = optBoolean("amef_enabled", false),
        amef_pair_status = optString("amef_pair_status", "waiting"),
        amef_api_url = optString("amef_api_url", "https://fiscal.vendor.example/api/amef_agent.php"),
        amef_agent_id = optLong("amef_agent_id", 0L),
        amef_agent_token = optString("amef_agent_token", "")
    )

    // Copies AMEF agent values into the settings object under their settings keys.
    private fun JSONObject.copyAmefFields(amefJson: JSONObject) {
        // Maps each settings key to the aliases accepted in the amef object, tried in list order.
        val fieldPairs = mapOf(
            "amef_enabled" to listOf("amef_enabled", "enabled"),
            "amef_pair_status" to listOf("amef_pair_status", "pair_status", "status"),
            "amef_api_url" to listOf("amef_api_url", "api_url", "endpoint"),
            "amef_agent_id" to listOf("amef_agent_id", "agent_id", "id"),
            "amef_agent_token" to listOf("amef_agent_token", "agent_token", "token")
        )
        // For each target, the first alias present with a non-null value is copied as is,
        // replacing any settings value. For example, {"enabled":true,"id":7} sets
        // amef_enabled=true and amef_agent_id=7.
        fieldPairs.forEach { (target, sources) ->
            val source = sources.firstOrNull { amefJson.has(it) && !amefJson.isNull(it) } ?: return@forEach
            put(target, amefJson.get(source))
        }
    }

    /**
     * Holds the latest launched screensaver download. Only updateKioskScreensaverVideo reads and
     * replaces it, cancelling the old job first.
     */
    private var screensaverDownloadJob: Job? = null

    /**
     * Nothing in this class cancels the scope, so a started download keeps running after the call
     * that launched it returns.
     */
    private val mediaScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
