/*
 * Drives a USB fiscal printer: connect finds the device, checks USB permission, opens the link,
 * builds a MirivoFPProtocol and confirms it with a model query whose second field becomes
 * detectedModel. Every other command reads protocol first, so connect must succeed before them,
 * and most report failure by returning false or null and storing the message in lastException,
 * which getDiagnostics exposes with the connector's own data. Fiscal receipts run one at a time
 * under a mutex, and each step is recorded per order in a journal that decides whether a later
 * call prints, returns stored numbers or asks for a manual check. ANAF export selects a date
 * range, downloads and parses the XML manifest, then selects and downloads each listed file.
 */
package ro.s21.pos.printer.mirivo

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import ro.s21.pos.data.local.MirivoFiscalSettings
import ro.s21.pos.domain.FiscalResult
import ro.s21.pos.fiscal.FiscalPaymentType
import ro.s21.pos.fiscal.FiscalReceipt
import ro.s21.pos.fiscal.FiscalReceiptItem
import ro.s21.pos.util.KioskLogger

/**
 * Mirivo fiscal printer driver over Android USB Host, speaking Mirivo Protocol V2
 * with tab-separated command fields.
 */
class MirivoUsbFiscalDriver(context: Context) {

    /**
     * Both codes are compared with MirivoDeviceException.errorCode to choose a single retry
     * instead of failing the receipt.
     */
    private companion object {
        /** Device error code for a rejected command syntax. */
        const val INVALID_COMMAND_SYNTAX = "-112001"

        /** Device error code for a wrong operator password. */
        const val WRONG_OPERATOR_PASSWORD = "-102002"
    }
    /**
     * Owns the USB handle; its lastWriteHex and lastReadHex are copied into every FiscalResult
     * that has access to them.
     */
    private val connector = S21MirivoUsbConnector(context.applicationContext)


    /**
     * Keyed by receipt.orderId; the stored state is read before printing and updated after each
     * step of the fiscal sequence.
     */
    private val journal = FiscalPrintJournal(context.applicationContext)
    /**
     * Held for the whole receipt sequence, so two checkout calls can never mix their open, sell,
     * pay and close commands on the wire.
     */
    private val receiptMutex = Mutex()
    /**
     * Null means not connected; it is cleared whenever detection fails or the link is closed, and
     * every command method returns early on null.
     */
    internal var protocol: MirivoFPProtocol? = null
    /**
     * Second field of the model query response; reset to "" before each fresh connect and
     * refreshed by every checkStatus.
     */
    private var detectedModel: String = ""
    private var statusOk = false
    /**
     * Message of the latest failure, cleared only at the start of connect and overwritten by each
     * later failure.
     */
    private var lastException: String? = null

    /**
     * Connects over USB, initializes the V2 protocol and detects the printer model.
     * An existing connection is reused while it still answers the status check.
     */
    suspend fun connect(autoRequestPermission: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        lastException = null
        // A live link is reused only if the status query still succeeds; otherwise it is closed
        // and reset so the rest of connect opens it fresh.
        if (connector.isConnected && protocol != null) {
            if (runCatching { checkStatus() }.getOrDefault(false)) return@withContext true
            connector.close()
            protocol = null
            statusOk = false
        }
        detectedModel = ""
        val device = connector.findDevice()
        if (device == null) {
            lastException = "Casa fiscală Mirivo nu a fost detectată prin USB"
            KioskLogger.log(lastException!!)
            return@withContext false
        }
        // Returns false even after asking for permission, so the caller has to call connect again
        // once the user has granted it.
        if (!connector.hasPermission(device)) {
            if (autoRequestPermission) connector.requestPermission(device)
            lastException = "Se așteaptă autorizarea USB pentru casa fiscală Mirivo"
            KioskLogger.log(lastException!!)
            return@withContext false
        }
        if (!connector.openConnection(device)) {
            lastException = "Conexiunea USB Mirivo nu a putut fi deschisă"
            return@withContext false
        }
        val newProtocol = MirivoFPProtocol(connector)
        protocol = newProtocol
        // The model query carries one empty field, which fields() would also produce as "\t"; its
        // answer both proves the protocol works and names the model.
        val detection = newProtocol.executeCommand(0x5A, "\t")
        // A transport-level failure closes the link and clears protocol, so no later command runs
        // against a half-open connection.
        if (detection.isFailure) {
            lastException = detection.exceptionOrNull()?.message ?: "Detectarea protocolului Mirivo V2 a eșuat"
            KioskLogger.log("Mirivo model detection failed: $lastException")
            connector.close()
            protocol = null
            return@withContext false
        }
        try {
            // requireSuccess throws on a device error, and a blank model name is treated the same
            // way; either case ends in the catch below and closes the link.
            val response = detection.getOrThrow().requireSuccess("Detect model")
            detectedModel = response.fields.getOrNull(1)?.trim().orEmpty()
            if (detectedModel.isBlank()) throw MirivoProtocolException("Mirivo returned an empty model name")
            statusOk = true
            KioskLogger.log("Mirivo protocol V2 ready, model=$detectedModel")
            true
        } catch (error: Exception) {
            lastException = error.message
            statusOk = false
            connector.close()
            protocol = null
            false
        }
    }

    /**
     * True only when permission is already granted; with no device it returns false, and without
     * permission it starts the request and returns false.
     */
    fun requestPermissionIfNeeded(): Boolean {
        val device = connector.findDevice() ?: return false
        if (connector.hasPermission(device)) return true
        connector.requestPermission(device)
        return false
    }

    /**
     * Sends the same model query as connect, updates detectedModel and statusOk, and records any
     * failure in lastException instead of throwing; false when not connected.
     */
    suspend fun checkStatus(): Boolean = withContext(Dispatchers.IO) {
        val activeProtocol = protocol ?: return@withContext false
        val result = activeProtocol.executeCommand(0x5A, "\t")
        statusOk = result.fold(
            onSuccess = { response ->
                runCatching {
                    response.requireSuccess("Detect model")
                    detectedModel = response.fields.getOrNull(1)?.trim().orEmpty()
                    detectedModel.isNotBlank()
                }.getOrElse { lastException = it.message; false }
            },
            onFailure = { lastException = it.message; false },
        )
        statusOk
    }

    /**
     * All three reports use command 0x45 and differ only in the letter sent as the first field.
     */
    suspend fun printReportX(): Boolean = executeAdministrativeCommand("Raport X", 0x45, "X\t")
    suspend fun printReportZ(): Boolean = executeAdministrativeCommand("Raport Z", 0x45, "Z\t")
    suspend fun printReportD(): Boolean = executeAdministrativeCommand("Raport D", 0x45, "D\t")

    /**
     * True only when the device answers with success; any failure is logged and kept in
     * lastException rather than thrown, so callers such as the export must rethrow it themselves.
     */
    private suspend fun executeAdministrativeCommand(label: String, command: Int, data: String): Boolean = withContext(Dispatchers.IO) {
        val activeProtocol = protocol ?: return@withContext false
        runCatching {
            activeProtocol.executeCommand(command, data).getOrThrow().requireSuccess(label)
            true
        }.getOrElse { lastException = it.message; Log.e("MirivoDriver", "$label failed", it); false }
    }

    /**
     * Opens a non-fiscal receipt, prints one text line and closes it; the first failing step stops
     * the rest, and the only trace is lastException and the log.
     */
    suspend fun printTestNonFiscal(): Unit = withContext(Dispatchers.IO) {
        val activeProtocol = protocol ?: return@withContext
        try {
            activeProtocol.executeCommand(0x26, "\t").getOrThrow().requireSuccess("Open non-fiscal receipt")
            activeProtocol.executeCommand(0x2A, fields("DEMO POS TEST USB", "0", "0", "0", "0", "0", "1")).getOrThrow().requireSuccess("Print non-fiscal text")
            activeProtocol.executeCommand(0x27, "1\t").getOrThrow().requireSuccess("Close non-fiscal receipt")
        } catch (error: Exception) {
            lastException = error.message
            Log.e("MirivoDriver", "Non-fiscal test failed", error)
        }
    }

    /**
     * Reads the AMEF identity fields reported by the device, together with the detected model.
     */
    suspend fun readAmefIdentity(): MirivoAmefIdentity? = withContext(Dispatchers.IO) {
        val activeProtocol = protocol ?: return@withContext null
        // Unlike the other readers this throws on any failure; missing fields 1 to 5 become empty
        // strings, and a 15 second timeout is passed.
        val response = activeProtocol.executeCommand(0x7B, fields("1"), 15_000L).getOrThrow()
            .requireSuccess("Citire identitate AMEF")
        MirivoAmefIdentity(
            response.fields.getOrNull(1)?.trim().orEmpty(),
            response.fields.getOrNull(2)?.trim().orEmpty(),
            response.fields.getOrNull(3)?.trim().orEmpty(),
            response.fields.getOrNull(4)?.trim().orEmpty(),
            response.fields.getOrNull(5)?.trim().orEmpty(),
            detectedModel,
        )
    }

    /**
     * Exports AMEF/ANAF files by datetime range: the device selects the range and its
     * XML manifest, the manifest is downloaded and parsed, and every listed file is then
     * selected and downloaded into [outputDirectory].
     */
    suspend fun exportAnafFilesByDateRange(
        startDateTime: String,
        endDateTime: String,
        outputDirectory: File,
        onProgress: (Int, String) -> Unit = { _, _ -> },
    ): List<MirivoAmefFile> = withContext(Dispatchers.IO) {
        // Throws instead of returning false, so callers get the reason as the exception message.
        val activeProtocol = protocol ?: throw MirivoProtocolException("Casa fiscală Mirivo nu este conectată")
        if (!outputDirectory.isDirectory && !outputDirectory.mkdirs()) {
            throw IOException("Directorul de export nu a putut fi creat: ${outputDirectory.absolutePath}")
        }
        onProgress(0, "Selectare fișiere ANAF $startDateTime - $endDateTime")
        // Sends "0", start and end as fields, e.g. "0\t<start>\t<end>\t"; failure text comes from
        // lastException set by executeAdministrativeCommand.
        if (!executeAdministrativeCommand("Selectare fișiere ANAF", 0x80, fields("0", startDateTime, endDateTime))) {
            throw MirivoProtocolException(lastException ?: "Selectarea fișierelor ANAF a eșuat")
        }
        // The manifest is saved as manifest.xml in the export folder and parsed from there; it is
        // not part of the returned list.
        downloadCurrentlySelectedAmefFile(activeProtocol, outputDirectory, "manifest.xml")
        val entries = parseAmefManifest(File(outputDirectory, "manifest.xml"))
        val exported = mutableListOf<MirivoAmefFile>()
        entries.forEachIndexed { index, entry ->
            onProgress(index * 100 / entries.size, "Descărcare ${entry.saveAs}")
            // Selecting one file uses the same command as the range, with "0" and the remote path
            // as the fields.
            if (!executeAdministrativeCommand("Selectare fișier AMEF", 0x80, fields("0", entry.remotePath))) {
                throw MirivoProtocolException(lastException ?: "Fișierul AMEF ${entry.remotePath} nu a putut fi selectat")
            }
            exported += downloadCurrentlySelectedAmefFile(activeProtocol, outputDirectory, entry.saveAs)
        }
        onProgress(100, "Export ANAF finalizat")
        exported
    }

    /**
     * Downloads the currently selected AMEF file: command 0x80 first returns the file name
     * and size, then base64 chunks until the announced size is reached.
     */
    internal suspend fun downloadCurrentlySelectedAmefFile(
        protocol: MirivoFPProtocol,
        outputDirectory: File,
        saveAsOverride: String? = null,
        onChunkProgress: (Long, Long) -> Unit = { _, _ -> },
    ): MirivoAmefFile {
        // The first "1" request returns the file name in field 1 and its size in field 2; later
        // identical requests return the data chunks.
        val info = protocol.executeCommand(0x80, fields("1"), 30_000L).getOrThrow()
            .requireSuccess("Citire informații fișier AMEF")
        val remoteName = info.fields.getOrNull(1)?.trim().orEmpty()
        val expected = info.fields.getOrNull(2)?.trim()?.toLongOrNull()
            ?: throw MirivoProtocolException("AMEF nu a returnat dimensiunea fișierului: ${info.data}")
        if (remoteName.isBlank() || expected < 0) throw MirivoProtocolException("AMEF nu a returnat informațiile corecte ale fișierului: ${info.data}")
        // The buffer below is sized with an Int, so sizes above Int.MAX_VALUE are refused before
        // allocating.
        if (expected > Int.MAX_VALUE) throw MirivoProtocolException("Fișierul AMEF este prea mare: $expected bytes")

        // Uses the override when not blank, else the remote name; File(...).name drops any folder
        // part and other characters become "_", so "dir/bon nr 1.xml" becomes "bon_nr_1.xml".
        val localName = (saveAsOverride?.takeIf { it.isNotBlank() } ?: File(remoteName).name)
            .let(::File)
            .name
            .replace(Regex("""[^A-Za-z0-9._-]"""), "_")
            .ifBlank { "amef_${System.currentTimeMillis()}.bin" }
        val localFile = File(outputDirectory, localName)
        val buffer = ByteArrayOutputStream(expected.toInt())
        var consecutiveEmptyChunks = 0
        // Each pass asks for the next chunk until the announced size is reached; with a size of 0
        // the loop is skipped and an empty file is written.
        while (buffer.size() < expected) {
            val chunk = protocol.executeCommand(0x80, fields("1"), 30_000L).getOrThrow()
                .requireSuccess("Citire date fișier AMEF")
            val encoded = chunk.fields.getOrNull(1)?.trim().orEmpty()
            // Three empty chunks in a row abort the transfer; any chunk with data resets the
            // count.
            if (encoded.isBlank()) {
                consecutiveEmptyChunks++
                if (consecutiveEmptyChunks >= 3) throw MirivoProtocolException("AMEF a întrerupt transferul fișierului $localName")
                continue
            }
            consecutiveEmptyChunks = 0
            val bytes = try {
                Base64.decode(encoded, Base64.DEFAULT)
            } catch (error: IllegalArgumentException) {
                throw MirivoProtocolException("Fragment base64 AMEF invalid pentru $localName: ${error.message}")
            }
            // Bytes beyond the announced size are dropped: with 1000 expected, 900 held and a
            // 150-byte chunk, only 100 are written.
            val accepted = min(bytes.size.toLong(), expected - buffer.size()).toInt()
            buffer.write(bytes, 0, accepted)
            onChunkProgress(buffer.size().toLong(), expected)
        }
        FileOutputStream(localFile).use { it.write(buffer.toByteArray()) }
        // The length is checked on disk after writing, so a short write is reported as an
        // IOException rather than returned as a complete file.
        if (localFile.length() != expected) throw IOException("Fișier AMEF incomplet: $localName, ${localFile.length()}/$expected bytes")
        return MirivoAmefFile(localName, localFile, expected)
    }

    /**
     * Collects every file tag in any letter case whose name attribute is not blank; saveas
     * defaults to the base name of that path.
     */
    internal fun parseAmefManifest(manifestFile: File): List<AmefManifestEntry> {
        val parser = Xml.newPullParser()
        BufferedInputStream(FileInputStream(manifestFile)).use { input ->
            parser.setInput(input, "UTF-8")
            val result = mutableListOf<AmefManifestEntry>()
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name.equals("file", ignoreCase = true)) {
                    val remotePath = parser.getAttributeValue(null, "name")?.trim().orEmpty()
                    val saveAs = parser.getAttributeValue(null, "saveas")?.trim().orEmpty()
                    if (remotePath.isNotBlank()) {
                        result += AmefManifestEntry(remotePath, saveAs.ifBlank { File(remotePath).name })
                    }
                }
                event = parser.next()
            }
            // Duplicate remote paths keep only their first entry, so a file listed twice is
            // downloaded once.
            return result.distinctBy { it.remotePath }
        }
    }

    /**
     * Executes MIRIVO V2 fiscal sequence. Commands are queued by Mutex; parallel checkout
     * calls are intentionally serialized to prevent interleaved USB writes.
     */
    suspend fun printFiscalReceipt(receipt: FiscalReceipt, settings: MirivoFiscalSettings): FiscalResult =
        withContext(Dispatchers.IO) {
            // The lock is taken on the IO dispatcher, so a waiting checkout suspends instead of
            // blocking its caller's thread.
            receiptMutex.withLock { printFiscalReceiptLocked(receipt, settings) }
        }

    private suspend fun printFiscalReceiptLocked(receipt: FiscalReceipt, settings: MirivoFiscalSettings): FiscalResult {
        val activeProtocol = protocol ?: return FiscalResult.Error(
            "Printer not connected",
            connector.lastWriteHex,
            connector.lastReadHex,
        )
        val previous = journal.get(receipt.orderId)

        // An order already printed returns its stored receipt and fiscal memory numbers without
        // sending anything to the device.
        if (previous.state == FiscalPrintJournal.State.PRINTED) {
            KioskLogger.log("Mirivo duplicate prevented for order=${receipt.orderId}")
            return FiscalResult.Success(
                previous.receiptNumber,
                previous.fiscalMemoryNumber,
                connector.lastWriteHex,
                connector.lastReadHex,
                true,
            )
        }
        // Any started or uncertain state stops here without touching the device; only other
        // states, such as CANCELLED, let the sequence run again.
        if (previous.state in setOf(
                FiscalPrintJournal.State.OPENING,
                FiscalPrintJournal.State.OPEN,
                FiscalPrintJournal.State.ITEMS,
                FiscalPrintJournal.State.PAYMENT,
                FiscalPrintJournal.State.CLOSING,
                FiscalPrintJournal.State.MANUAL_CHECK_REQUIRED,
            )) {
            return FiscalResult.ManualCheckRequired(
                "Comanda ${receipt.orderId} are o fiscalizare începută (${previous.state}). Verifică bonul/casa înainte de reîncercare.",
                connector.lastWriteHex,
                connector.lastReadHex,
            )
        }

        // Validation runs before the first journal mark, so a rejected receipt leaves no state
        // behind; NaN, infinite, zero and negative values are all refused.
        if (receipt.items.isEmpty()) return FiscalResult.Error("Fiscal receipt has no items")
        receipt.items.firstOrNull { !it.price.isFinite() || !it.quantity.isFinite() || it.price <= 0 || it.quantity <= 0 }?.let {
            return FiscalResult.Error("Produs fiscal invalid: ${it.name} (preț=${it.price}, cantitate=${it.quantity})")
        }

        // These three flags choose the recovery path in the catch block: manual check after
        // closing, cancel after opening, or a conditional cancel before.
        var opened = false
        var closing = false
        var openAttempted = false
        try {
            KioskLogger.log("Mirivo fiscal print start order=${receipt.orderId}, model=$detectedModel")
            // OPENING is recorded before the open command, so if the app dies mid-open the next
            // call sees a started state and asks for a manual check.
            journal.mark(receipt.orderId, FiscalPrintJournal.State.OPENING)
            openAttempted = true
            val opening = try {
                openFiscalReceipt(activeProtocol, settings, settings.operatorPassword)
            } catch (error: MirivoDeviceException) {
                // On a wrong password, read the operator's password from the device and retry once.
                if (error.errorCode != WRONG_OPERATOR_PASSWORD) throw error
                // Operator code "3" reads slot 2, "0" or a negative code reads slot 0, and a
                // non-numeric code also reads slot 0.
                val operatorPosition = settings.operatorCode.toIntOrNull()?.let { (it - 1).coerceAtLeast(0) } ?: 0
                val devicePassword = runCatching {
                    // Any failure reading the password yields "", which rethrows the original
                    // wrong-password error instead of retrying.
                    activeProtocol.executeCommand(0xFF, fields("OperPasw", operatorPosition.toString(), "")).getOrThrow()
                        .requireSuccess("Read Mirivo operator password")
                        .fields.getOrNull(1)?.trim().orEmpty()
                }.getOrDefault("")
                if (devicePassword.isBlank()) throw error
                KioskLogger.log("Mirivo operator password loaded from device for operator=${settings.operatorCode}; retrying open")
                openFiscalReceipt(activeProtocol, settings, devicePassword)
            }
            opened = true
            // The open response's numbers are stored so they can stand in if the close response
            // lacks them.
            journal.mark(receipt.orderId, FiscalPrintJournal.State.OPEN, opening.slipNumber.orEmpty(), opening.fiscalMemoryNumber.orEmpty())

            receipt.items.forEach { item ->
                val vat = resolveVatGroup(item, settings)
                // Sell fields are name, VAT group, price with two decimals, quantity with up to
                // three, two empty fields, the default department and the unit "buc".
                activeProtocol.executeCommand(
                    0x31,
                    fields(
                        sanitizeItemName(item.name),
                        vat.toString(),
                        money(item.price),
                        quantity(item.quantity),
                        "",
                        "",
                        settings.departmentDefault.toString(),
                        "buc",
                    ),
                ).getOrThrow().requireSuccess("Sell item ${item.name}")
                // Marked after every sold line, so a failure mid-list still shows items were sent.
                journal.mark(receipt.orderId, FiscalPrintJournal.State.ITEMS)
            }

            activeProtocol.executeCommand(0x33, fields("0", "0", "", "")).getOrThrow().requireSuccess("Fiscal subtotal")
            // The total is each line as the device sells it, the sent price × the sent quantity
            // rounded to cents, summed. For example, price 4.5 and quantity 3 gives "13.50".
            val receiptTotal = receipt.items.sumOf {
                BigDecimal(money(it.price)).multiply(BigDecimal(quantity(it.quantity))).setScale(2, RoundingMode.HALF_UP)
            }.toPlainString()
            // Cash is sent as type "0" and card as "1"; split amounts are sent as given, card
            // first, each only when above zero.
            when (receipt.paymentType) {
                FiscalPaymentType.CASH -> {
                    activeProtocol.executeCommand(0x35, fields("0", receiptTotal)).getOrThrow().requireSuccess("Fiscal payment CASH")
                }
                FiscalPaymentType.CARD -> {
                    activeProtocol.executeCommand(0x35, fields("1", receiptTotal)).getOrThrow().requireSuccess("Fiscal payment CARD")
                }
                FiscalPaymentType.SPLIT -> {
                    if (receipt.cardAmount > 0) activeProtocol.executeCommand(0x35, fields("1", money(receipt.cardAmount))).getOrThrow().requireSuccess("Fiscal payment SPLIT CARD")
                    if (receipt.cashAmount > 0) activeProtocol.executeCommand(0x35, fields("0", money(receipt.cashAmount))).getOrThrow().requireSuccess("Fiscal payment SPLIT CASH")
                }
            }
            journal.mark(receipt.orderId, FiscalPrintJournal.State.PAYMENT)

            // Set before the close command, so any error from here on, including a lost close
            // response, becomes a manual check rather than a cancel.
            closing = true
            journal.mark(receipt.orderId, FiscalPrintJournal.State.CLOSING)
            val close = activeProtocol.executeCommand(0x38).getOrThrow().requireSuccess("Close fiscal receipt")
            // Missing numbers in the close response fall back to those from the open response,
            // then to "".
            val receiptNumber = close.slipNumber ?: opening.slipNumber.orEmpty()
            val fiscalMemoryNumber = close.fiscalMemoryNumber ?: opening.fiscalMemoryNumber.orEmpty()
            journal.mark(receipt.orderId, FiscalPrintJournal.State.PRINTED, receiptNumber, fiscalMemoryNumber)
            KioskLogger.log("Mirivo fiscal print success order=${receipt.orderId}, receipt=$receiptNumber")
            return FiscalResult.Success(receiptNumber, fiscalMemoryNumber, connector.lastWriteHex, connector.lastReadHex)
        } catch (error: Exception) {
            lastException = error.message
            KioskLogger.log("Mirivo fiscal error order=${receipt.orderId}: ${error.message}")
            // After a close attempt the receipt may already be printed, so no cancel is sent.
            if (closing) {
                journal.mark(receipt.orderId, FiscalPrintJournal.State.MANUAL_CHECK_REQUIRED)
                return FiscalResult.ManualCheckRequired(
                    "Răspuns incert la închiderea bonului. Verifică dacă bonul a fost tipărit înainte de retry: ${error.message}",
                    connector.lastWriteHex,
                    connector.lastReadHex,
                )
            }
            // An error before the receipt opened never sent a sell command; a device error means
            // the open was refused, so it is marked CANCELLED without a cancel command.
            if (!opened) {
                // A device error means the open was rejected; anything else may have left a receipt open.
                val canAttemptCancel = openAttempted && error !is MirivoDeviceException
                if (canAttemptCancel) {
                    // The cancel succeeds only if the device confirms it; otherwise the open may
                    // have gone through and the order needs a manual check.
                    val safeCancelConfirmed = runCatching {
                        activeProtocol.executeCommand(0x3C).getOrThrow().requireSuccess("Cancel uncertain receipt")
                    }.isSuccess
                    if (!safeCancelConfirmed) {
                        journal.mark(receipt.orderId, FiscalPrintJournal.State.MANUAL_CHECK_REQUIRED)
                        return FiscalResult.ManualCheckRequired(
                            "Răspuns incert la deschiderea bonului. Verifică aparatul înainte de retry: ${error.message}",
                            connector.lastWriteHex,
                            connector.lastReadHex,
                        )
                    }
                }
            } else {
                // An opened receipt is cancelled; an unsupported VAT rate, for example, throws
                // after opening and ends here, then is marked CANCELLED if the cancel succeeds.
                val canceled = runCatching { activeProtocol.executeCommand(0x3C).getOrThrow().requireSuccess("Cancel fiscal receipt") }.isSuccess
                if (!canceled) {
                    journal.mark(receipt.orderId, FiscalPrintJournal.State.MANUAL_CHECK_REQUIRED)
                    return FiscalResult.ManualCheckRequired(
                        "Bonul deschis nu a putut fi anulat. Verifică aparatul: ${error.message}",
                        connector.lastWriteHex,
                        connector.lastReadHex,
                    )
                }
            }
            // CANCELLED lets a later call for the same order print again.
            journal.mark(receipt.orderId, FiscalPrintJournal.State.CANCELLED)
            return FiscalResult.Error(error.message ?: "Unknown Mirivo fiscal error", connector.lastWriteHex, connector.lastReadHex)
        }
    }


    /**
     * Every value is followed by a tab, so fields("0", "a") gives "0\ta\t" and fields() alone
     * gives "\t".
     */
    internal fun fields(vararg values: String): String = values.joinToString("\t", postfix = "\t")

    /**
     * Only the syntax error code triggers the classic retry; other device errors, including a
     * wrong password, propagate so printFiscalReceiptLocked can handle them.
     */
    private suspend fun openFiscalReceipt(
        activeProtocol: MirivoFPProtocol,
        settings: MirivoFiscalSettings,
        password: String,
    ): MirivoResponse = try {
        /*
         * The extended open syntax is tried first; firmware that rejects it with
         * -112001 gets the classic three-field command.
         */
        activeProtocol.executeCommand(
            0x30,
            fields(
                settings.operatorCode,
                password,
                settings.tillNumber.toString(),
                "0",
                "",
            ),
        ).getOrThrow().requireSuccess("Open fiscal receipt")
    } catch (error: MirivoDeviceException) {
        if (error.errorCode != INVALID_COMMAND_SYNTAX) throw error
        KioskLogger.log("Mirivo $detectedModel rejected extended open syntax; retrying classic three-field command")
        activeProtocol.executeCommand(
            0x30,
            fields(settings.operatorCode, password, settings.tillNumber.toString()),
        ).getOrThrow().requireSuccess("Open fiscal receipt (classic syntax)")
    }

    /**
     * Tabs and line breaks become spaces so a name can never split into extra fields; names are
     * cut to 36 characters and a blank name becomes "Produs".
     */
    private fun sanitizeItemName(value: String): String =
        value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim().take(36).ifBlank { "Produs" }

    /**
     * An override wins; otherwise only rates 0, 11 and 21, matched within 0.001, map to configured
     * groups, and any other rate throws.
     */
    private fun resolveVatGroup(item: FiscalReceiptItem, settings: MirivoFiscalSettings): Int {
        item.vatGroupOverride?.let { return it }
        return when {
            abs(item.vatRate) < 0.001 -> settings.vatGroup0
            abs(item.vatRate - 11.0) < 0.001 -> settings.vatGroup11
            abs(item.vatRate - 21.0) < 0.001 -> settings.vatGroup21
            else -> throw IllegalArgumentException("Nu există grupă Mirivo configurată pentru TVA ${item.vatRate}% (${item.name})")
        }
    }

    /**
     * valueOf works from the Double's shortest decimal form, so 4.005 gives "4.01" and 10.0 gives
     * "10.00".
     */
    private fun money(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * Rounds to three decimals and drops trailing zeros: 1.0 gives "1", 1.2345 gives "1.235", and
     * 10.0 gives "10" because toPlainString undoes the exponent form.
     */
    private fun quantity(value: Double): String =
        BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    internal data class AmefManifestEntry(val remotePath: String, val saveAs: String)

    /**
     * Starts from the connector's map and adds the driver's keys, which replace any connector
     * entry of the same name.
     */
    fun getDiagnostics(): Map<String, Any?> {
        val diagnostics = connector.getDiagnostics().toMutableMap()
        diagnostics["protocol_active"] = protocol != null
        diagnostics["status_ok"] = statusOk
        diagnostics["detected_model"] = detectedModel
        diagnostics["error_message"] = lastException
        diagnostics["sdk_type"] = "Mirivo USB BULK + Romanian Protocol V2 (CP1250)"
        // Response fields are added only when a protocol exists and has kept a last response; the
        // command is shown as two hex digits.
        protocol?.lastResponse?.let {
            diagnostics["response_command"] = "0x%02X".format(it.command)
            diagnostics["status_bytes"] = it.statusBytes.toHex()
            diagnostics["response_data"] = it.data
        }
        return diagnostics
    }

    /**
     * detectedModel and lastException are kept, so diagnostics still show them after
     * disconnecting.
     */
    fun disconnect() {
        connector.close()
        protocol = null
        statusOk = false
    }
}
