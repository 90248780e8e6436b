package ro.s21.pos.domain

// ═══════════════════════════════════════════════════════════════════════════
// FiscalResult — rezultatul imprimării fiscale
// ═══════════════════════════════════════════════════════════════════════════

sealed class FiscalResult {
    /**
     * Raw exchange strings default to empty, so a result can be built without them.
     */
    data class Error(
        val message: String,
        val rawWrite: String = "",
        val rawRead: String = ""
    ) : FiscalResult()

    // Caz în care rezultatul trebuie verificat manual de operator.
    data class ManualCheckRequired(
        val message: String,
        val rawWrite: String = "",
        val rawRead: String = ""
    ) : FiscalResult()

    /**
     * Every field has a default, so receipt and memory numbers may be empty even on success.
     */
    data class Success(
        val receiptNumber: String = "",
        val fiscalMemoryNumber: String = "",
        val rawWrite: String = "",  // comanda scrisă
        val rawRead: String = "",
        val alreadyPrinted: Boolean = false  // true = bonul a fost tipărit deja
    ) : FiscalResult()
}
