/*
 * Runs one cycle of an agent that takes AMEF export jobs from a remote API, reads the files from
 * the USB fiscal device and uploads them. runCycle sends a heartbeat describing the device, polls
 * for jobs and processes only the first one, unless the terminal is in use. processJob downloads
 * files through fiscalRepository, uploads them one by one, then calls "complete", publishing
 * progress to AmefAgentState at each stage. All HTTP traffic goes through executeJson and
 * uploadFile, which append an action parameter to the configured URL and turn HTTP errors and
 * exceptions into null or false.
 */
package ro.s21.pos.amef

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ro.s21.pos.BuildConfig
import ro.s21.pos.data.local.AmefAgentSettings
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.JsonResponseParser
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.OrderRepository
import ro.s21.pos.printer.PrinterStatusTracker
import ro.s21.pos.runtime.PosRuntimeState
import ro.s21.pos.util.KioskLogger

class AmefAgentManager(
    private val localSettings: LocalSettings,
    private val fiscalRepository: FiscalRepository
) {
    /**
     * Set only while processJob runs and cleared in a finally block; volatile so a runCycle on
     * another IO thread reads the current value.
     */
    @Volatile private var processingJobId: Long? = null
    /**
     * These long read and write timeouts apply to every call made by this class, file uploads
     * included.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Returns false when the agent is disabled or unconfigured, the heartbeat result when the
     * device is offline or a job is already running, and true otherwise.
     */
    suspend fun runCycle(): Boolean = withContext(Dispatchers.IO) {
        val settings = localSettings.amefAgent.first()
        // A blank token or URL stops the cycle before any network call.
        if (!settings.enabled || settings.agentToken.isBlank() || settings.apiUrl.isBlank()) return@withContext false
        val fiscalOnline = heartbeat(settings)
        // While a job is running the heartbeat is still sent, but polling is skipped.
        if (!fiscalOnline || processingJobId != null) return@withContext fiscalOnline
        // Only the first valid job is handled per cycle; an empty list ends the cycle with true.
        val job = poll(settings).firstOrNull() ?: return@withContext true

        // The job is not started here; only a "waiting" status at 2% is reported, and a later
        // cycle must poll for the job again.
        if (isDeviceBusy()) {
            reportProgress(
                settings = settings,
                jobId = job.id,
                status = "waiting",
                progress = 2,
                message = "Terminalul este utilizat. Colectarea pornește automat când devine liber."
            )
            return@withContext true
        }

        // The finally block clears the marker even if processJob throws, so later cycles can poll
        // again.
        processingJobId = job.id
        try {
            processJob(settings, job)
        } finally {
            processingJobId = null
        }
        true
    }

    /**
     * Any single condition makes the terminal busy: items in the cart, a saved pending order, or
     * either printer reporting "PRINTING".
     */
    private suspend fun isDeviceBusy(): Boolean {
        if (OrderRepository.cartItems.value.isNotEmpty()) return true
        if (!localSettings.pendingOrderJson.first().isNullOrBlank()) return true
        if (PrinterStatusTracker.fiscalStatus.value == "PRINTING") return true
        if (PrinterStatusTracker.sunmiStatus.value == "PRINTING") return true
        return false
    }

    /**
     * Errors from warmUp are ignored, but getDiagnostics is not wrapped, so its exceptions leave
     * runCycle. Returns true only when the server answers with ok set to true.
     */
    private suspend fun heartbeat(settings: AmefAgentSettings): Boolean {
        runCatching { fiscalRepository.warmUp() }

        val diagnostics = fiscalRepository.getDiagnostics()
        val identity = runCatching { fiscalRepository.getAmefIdentity() }
            .onFailure { KioskLogger.log("AMEF identity error: ${it.message}") }
            .getOrNull()

        // Keys that are missing or not Boolean count as false.
        val found = diagnostics["device_found"] as? Boolean ?: false
        val connected = diagnostics["is_connected"] as? Boolean ?: false
        val permission = diagnostics["has_permission"] as? Boolean ?: false
        // Prefers the model from the identity, then the diagnostics fields, and falls back to
        // "Mirivo" when all are blank.
        val model = identity?.model?.takeIf { it.isNotBlank() }
            ?: diagnostics["detected_model"]?.toString()?.takeIf { it.isNotBlank() }
            ?: diagnostics["product_name"]?.toString()?.takeIf { it.isNotBlank() }
            ?: "Mirivo"

        val device = JSONObject().apply {
            put("fiscal_series", identity?.fiscalNumber.orEmpty())
            put("serial", identity?.serialNumber.orEmpty())
            put("name", model)
            put("model", model)
            put("company_name", identity?.companyName.orEmpty())
            put("tax_number", identity?.taxNumber.orEmpty())
            put("connection_type", "USB")
            put("usb_vendor_id", diagnostics["vendor_id"]?.toString().orEmpty())
            put("usb_product_id", diagnostics["product_id"]?.toString().orEmpty())
            // The first matching case wins: found but not connected and without permission gives
            // "permission_required", while found with permission gives "disconnected".
            put("usb_status", when {
                connected -> "connected"
                found && !permission -> "permission_required"
                found -> "disconnected"
                else -> "not_found"
            })
            // "ready" needs both a live connection and a non-blank fiscal number from the
            // identity.
            put("last_status", if (connected && !identity?.fiscalNumber.isNullOrBlank()) "ready" else "waiting")
            val error = diagnostics["error_message"]?.toString().orEmpty()
            if (error.isNotBlank()) put("last_error", error)
        }

        val busy = isDeviceBusy()
        // A disconnected device reports "waiting" even when the terminal is busy or idle.
        val status = when {
            !connected -> "waiting"
            busy -> "busy"
            PosRuntimeState.isIdle.value -> "idle"
            else -> "online"
        }
        val role = localSettings.deviceRole.first()
        val body = JSONObject().apply {
            put("status", status)
            put("standby", PosRuntimeState.isIdle.value)
            // Tells the server a job can start only when the device is connected and the terminal
            // is free.
            put("available_for_amef", connected && !busy)
            put("app_version", BuildConfig.VERSION_NAME)
            put("device_type", role?.apiValue ?: "pos")
            put("agent_id", settings.agentId)
            put("fiscal_devices", JSONArray().put(device))
        }
        return executeJson(settings, "heartbeat", body)?.optBoolean("ok", false) == true
    }

    private suspend fun poll(settings: AmefAgentSettings): List<AmefJob> {
        // A failed request and a missing "jobs" array both yield an empty list.
        val response = executeJson(settings, "poll", JSONObject()) ?: return emptyList()
        val jobs = response.optJSONArray("jobs") ?: return emptyList()
        return buildList {
            for (index in 0 until jobs.length()) {
                val item = jobs.optJSONObject(index) ?: continue
                val id = item.optLong("id")
                val from = item.optString("period_from")
                val to = item.optString("period_to")
                // optLong gives 0 for a missing id, so jobs without an id or without either period
                // bound are dropped.
                if (id > 0 && from.isNotBlank() && to.isNotBlank()) {
                    add(AmefJob(id, item.optString("fiscal_series"), from, to))
                }
            }
        }
    }

    /**
     * Catches every Throwable, so failures never leave this method; on error the server gets an
     * "error" status and the UI state shows the failure for 3.5 seconds.
     */
    private suspend fun processJob(settings: AmefAgentSettings, job: AmefJob) {
        try {
            AmefAgentState.update(3, "Sincronizare fiscală securizată", "Se pregătește colectarea AMEF pentru ${job.periodFrom} – ${job.periodTo}.")
            reportProgress(settings, job.id, "downloading", 3, "Se pregătește conexiunea cu AMEF.")
            val exports = fiscalRepository.downloadAmefFiles(job.id, job.periodFrom, job.periodTo) { progress, message ->
                AmefAgentState.update(progress, "Descărcare AMEF", message)
            }
            reportProgress(settings, job.id, "uploading", 62, "Fișierele AMEF au fost descărcate și sunt pregătite pentru upload.")

            exports.forEachIndexed { index, exported ->
                val uploadProgress = (65 + ((index + 1).toDouble() / exports.size * 27.0).roundToInt()).coerceIn(65, 92)
                AmefAgentState.update(uploadProgress, "Upload securizat", "Se încarcă ${exported.originalName} în lumera.example")
                val uploaded = uploadFile(settings, job.id, exported.file, exported.originalName)
                // error() throws, so the remaining files are skipped and "complete" is never sent.
                if (!uploaded) error("Uploadul fișierului ${exported.originalName} a eșuat")
                reportProgress(settings, job.id, "uploading", uploadProgress, "Fișier încărcat: ${exported.originalName}")
            }

            AmefAgentState.update(96, "Verificare fișiere", "Lumera validează fișierele primite.")
            reportProgress(settings, job.id, "verifying", 96, "Se validează fișierele AMEF încărcate.")
            val completed = executeJson(
                settings,
                "complete",
                JSONObject().apply {
                    put("job_id", job.id)
                    put("message", "Colectare AMEF finalizată automat de Lumera Sync.")
                }
            )?.optBoolean("ok", false) == true
            // A missing or non-ok answer to "complete" is treated as a failure, even after all
            // uploads succeeded.
            if (!completed) error("Lumera nu a confirmat finalizarea jobului")

            AmefAgentState.update(100, "Sincronizare finalizată", "Fișierele AMEF au fost salvate în lumera.example.")
            // Local job files are deleted only on this success path; after an error they remain on
            // the device.
            fiscalRepository.clearAmefJobFiles(job.id)
            // Keeps the 100% state visible before it is cleared.
            delay(1800)
            AmefAgentState.clear()
        } catch (error: Throwable) {
            val message = error.message ?: error.javaClass.simpleName
            KioskLogger.log("AMEF job ${job.id} error: $message")
            // Wrapped so that a failing report cannot stop the failure state from being shown.
            runCatching { reportProgress(settings, job.id, "error", 0, message) }
            AmefAgentState.fail(message)
            delay(3500)
            AmefAgentState.clear()
        }
    }

    private suspend fun reportProgress(
        settings: AmefAgentSettings,
        jobId: Long,
        status: String,
        progress: Int,
        message: String
    ): Boolean = executeJson(
        settings,
        "progress",
        JSONObject().apply {
            put("job_id", jobId)
            put("status", status)
            // Capped at 99, so the server never receives 100 through this path; only the
            // "complete" action marks the end.
            put("progress", progress.coerceIn(0, 99))
            put("message", message)
        }
    )?.optBoolean("ok", false) == true

    private suspend fun uploadFile(
        settings: AmefAgentSettings,
        jobId: Long,
        sourceFile: File,
        originalName: String
    ): Boolean = withContext(Dispatchers.IO) {
        // The file is sent as a multipart form field, named with its original file name instead of
        // the local file's name.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("job_id", jobId.toString())
            .addFormDataPart("file", originalName, sourceFile.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
            .build()
        val request = Request.Builder()
            .url(settings.apiUrl.withAction("upload"))
            .header("Authorization", "Bearer ${settings.agentToken}")
            .header("Accept", "application/json")
            .post(multipart)
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Non-2xx responses log the first 500 characters of the body and count as a failed
                // upload.
                if (!response.isSuccessful) {
                    KioskLogger.log("AMEF upload HTTP ${response.code}: ${body.take(500)}")
                    return@use false
                }
                // A blank body is parsed as an empty object, so success requires an explicit ok
                // set to true.
                JsonResponseParser.parseObject(body.ifBlank { "{}" }).optBoolean("ok", false)
            }
        }.getOrElse {
            KioskLogger.log("AMEF upload error: ${it.message}")
            false
        }
    }

    /**
     * Returns the parsed response, or null on a non-2xx status or any exception thrown during the
     * call or parsing.
     */
    private suspend fun executeJson(settings: AmefAgentSettings, action: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(settings.apiUrl.withAction(action))
            .header("Authorization", "Bearer ${settings.agentToken}")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    KioskLogger.log("AMEF $action HTTP ${response.code}: ${raw.take(500)}")
                    return@use null
                }
                JsonResponseParser.parseObject(raw.ifBlank { "{}" })
            }
        }.getOrElse {
            KioskLogger.log("AMEF $action error: ${it.message}")
            null
        }
    }

    /**
     * Adds the action as a query parameter: "/api" becomes "/api?action=poll", and "/api?k=1"
     * becomes "/api?k=1&action=poll".
     */
    private fun String.withAction(action: String): String =
        this + if (contains('?')) "&action=$action" else "?action=$action"
}
