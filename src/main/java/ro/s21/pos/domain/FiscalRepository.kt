/*
 * Runs every Mirivo USB fiscal operation (connecting, printing receipts, test prints, reports,
 * reading the AMEF identity and exporting AMEF files) on the IO dispatcher, under one shared
 * mutex, through a single driver instance. Each locked operation calls connect first and stops
 * with false, null, an exception or an error result when it fails. After a fiscal print, the
 * outcome becomes a FiscalResultRequest. That request is stored locally for negative order ids or
 * sent to the backend with the saved token. AMEF exports are written to a per-job folder under
 * filesDir, which clearAmefJobFiles deletes.
 */
package ro.s21.pos.domain

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.FiscalResultRequest
import ro.s21.pos.fiscal.FiscalReceipt
import ro.s21.pos.printer.mirivo.MirivoAmefFile
import ro.s21.pos.printer.mirivo.MirivoAmefIdentity
import ro.s21.pos.printer.mirivo.MirivoUsbFiscalDriver
import ro.s21.pos.printer.mirivo.exportAmefFiles

class FiscalRepository(private val context: Context, private val localSettings: LocalSettings) {
    private val driver = MirivoUsbFiscalDriver(context)
    /**
     * Keeps device command sequences from interleaving; getDiagnostics, requestPermission,
     * disconnect and clearAmefJobFiles run without it.
     */
    private val usbMutex = Mutex()

    /**
     * Any exception thrown by connect is turned into false, so a warm-up never fails the caller.
     */
    suspend fun warmUp(): Boolean = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            runCatching {
                driver.connect()
            }.getOrDefault(false)
        }
    }

    suspend fun printFiscal(receipt: FiscalReceipt, orderId: Int): FiscalResult = withContext(Dispatchers.IO) {
        // Only the device work holds the lock; reportResult runs after it is released, so network
        // reporting does not hold up other USB callers.
        val result = usbMutex.withLock {
            try {
                if (!driver.connect()) {
                    // The message and raw hex dumps come from the driver's diagnostics map,
                    // falling back to a fixed message and empty strings when the keys are absent.
                    FiscalResult.Error(
                        message = driver.getDiagnostics()["error_message"]?.toString() ?: "Mirivo connect/model detection failed",
                        rawWrite = driver.getDiagnostics()["last_write_hex"]?.toString() ?: "",
                        rawRead = driver.getDiagnostics()["last_read_hex"]?.toString() ?: ""
                    )
                } else {
                    // The settings flow is read with first(), so each print uses the value current
                    // at that moment.
                    driver.printFiscalReceipt(receipt, localSettings.mirivoFiscalSettings.first())
                }
            } catch (error: Throwable) {
                // Catching Throwable turns every failure into an Error result, so the outcome is
                // still reported below.
                ro.s21.pos.util.KioskLogger.log("FiscalRepository print error: ${error.message}")
                FiscalResult.Error(
                    message = "Fatal: ${error.message}",
                    rawWrite = driver.getDiagnostics()["last_write_hex"]?.toString() ?: "",
                    rawRead = driver.getDiagnostics()["last_read_hex"]?.toString() ?: ""
                )
            }
        }
        // Runs for every outcome, including connection failures and caught exceptions.
        reportResult(orderId, receipt, result)
        result
    }

    /**
     * Returns null instead of throwing when the device cannot be connected.
     */
    suspend fun getAmefIdentity(): MirivoAmefIdentity? = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            if (!driver.connect()) null else driver.readAmefIdentity()
        }
    }

    suspend fun downloadAmefFiles(
        jobId: Long,
        periodFrom: String,
        periodTo: String,
        onProgress: (Int, String) -> Unit = { _, _ -> }
    ): List<MirivoAmefFile> = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            // Unlike the other operations, export failures are thrown to the caller rather than
            // returned as a value.
            if (!driver.connect()) {
                throw IllegalStateException(
                    driver.getDiagnostics()["error_message"]?.toString()
                        ?: "Casa fiscală Mirivo nu poate fi conectată"
                )
            }
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                isLenient = false
            }
            val deviceFormat = SimpleDateFormat("dd-MM-yy", Locale.US)
            val start = inputFormat.parse(periodFrom)
                ?: throw IllegalArgumentException("Perioada AMEF de început este invalidă: $periodFrom")
            val end = inputFormat.parse(periodTo)
                ?: throw IllegalArgumentException("Perioada AMEF de sfârșit este invalidă: $periodTo")
            // Uses the same per-job path that clearAmefJobFiles deletes.
            val targetDir = File(context.filesDir, "amef_pending/$jobId")
            // Both bounds are reordered into the device's day-month-two-digit-year form, and the
            // times 00:00:00 and 23:59:59 make the range cover both end days whole.
            driver.exportAmefFiles(
                startDateTime = "${deviceFormat.format(start)} 00:00:00",
                endDateTime = "${deviceFormat.format(end)} 23:59:59",
                outputDirectory = targetDir,
                onProgress = onProgress
            )
        }
    }

    fun clearAmefJobFiles(jobId: Long) {
        // Any failure to delete is ignored.
        runCatching { File(context.filesDir, "amef_pending/$jobId").deleteRecursively() }
    }

    private suspend fun reportResult(orderId: Int, receipt: FiscalReceipt, result: FiscalResult) {
        // Error and ManualCheckRequired both send status ERROR and differ only in the error code;
        // only Success carries a receipt number.
        val request = when (result) {
            is FiscalResult.Success -> FiscalResultRequest(
                fiscal_status = "SUCCESS",
                fiscal_provider = "MIRIVO_USB_V2",
                fiscal_receipt_number = result.receiptNumber,
                fiscal_error_code = "",
                fiscal_error_info = if (result.alreadyPrinted) "Already printed; duplicate prevented" else "",
                fiscal_request_payload = receipt.toString(),
                fiscal_response_payload = "W: ${result.rawWrite} R: ${result.rawRead}",
                fiscal_printed_at = now()
            )
            is FiscalResult.Error -> FiscalResultRequest(
                fiscal_status = "ERROR",
                fiscal_provider = "MIRIVO_USB_V2",
                fiscal_receipt_number = "",
                fiscal_error_code = "PRINT_ERROR",
                fiscal_error_info = result.message,
                fiscal_request_payload = receipt.toString(),
                fiscal_response_payload = "W: ${result.rawWrite} R: ${result.rawRead}",
                fiscal_printed_at = now()
            )
            is FiscalResult.ManualCheckRequired -> FiscalResultRequest(
                fiscal_status = "ERROR",
                fiscal_provider = "MIRIVO_USB_V2",
                fiscal_receipt_number = "",
                fiscal_error_code = "MANUAL_CHECK_REQUIRED",
                fiscal_error_info = result.message,
                fiscal_request_payload = receipt.toString(),
                fiscal_response_payload = "W: ${result.rawWrite} R: ${result.rawRead}",
                fiscal_printed_at = now()
            )
        }

        // Negative ids belong to local orders; their result is stored instead of sent.
        if (orderId < 0) {
            localSettings.saveOfflineFiscalResult(orderId, request)
            ro.s21.pos.util.KioskLogger.log("Fiscal result saved offline for local order $orderId")
            return
        }

        try {
            // With no saved token the result is dropped silently.
            val token = localSettings.token.first() ?: return
            // A missing role falls back to the POS endpoint.
            val role = localSettings.deviceRole.first() ?: DeviceRole.POS
            if (role == DeviceRole.KIOSK) {
                ApiClient.api.submitKioskFiscalResult(
                    auth = "Bearer $token",
                    orderId = orderId,
                    request = request
                )
            } else {
                ApiClient.api.submitFiscalResult(
                    auth = "Bearer $token",
                    orderId = orderId,
                    request = request
                )
            }
        } catch (error: Exception) {
            // Send failures are only logged and are not retried or stored offline here.
            ro.s21.pos.util.KioskLogger.log("Fiscal result reporting error: ${error.message}")
        }
    }

    /**
     * Formats the device's local time with no zone in the string.
     */
    private fun now(): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return format.format(Date())
    }

    /**
     * Reads diagnostics without taking the mutex, so it may observe an operation in progress.
     */
    fun getDiagnostics() = driver.getDiagnostics()

    fun requestPermission() = driver.requestPermissionIfNeeded()

    fun disconnect() {
        driver.disconnect()
    }

    suspend fun testStatus(): Boolean = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            // Returning through withContext still releases the lock, because withLock unlocks in a
            // finally block.
            if (!driver.connect()) return@withContext false
            driver.checkStatus()
        }
    }

    suspend fun testNonFiscal(): Unit = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            // A failed connection ends the test silently, with nothing returned to show it.
            if (!driver.connect()) return@withContext
            driver.printTestNonFiscal()
        }
    }

    suspend fun printReportX(): Boolean = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            if (!driver.connect()) return@withContext false
            driver.printReportX()
        }
    }

    suspend fun printReportZ(): Boolean = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            if (!driver.connect()) return@withContext false
            driver.printReportZ()
        }
    }

    suspend fun printReportD(): Boolean = withContext(Dispatchers.IO) {
        usbMutex.withLock {
            if (!driver.connect()) return@withContext false
            driver.printReportD()
        }
    }
}
