package ro.s21.pos.printer

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Singleton holding the current status of the Sunmi and fiscal printers.
 */
object PrinterStatusTracker {
    val sunmiStatus = MutableStateFlow("IDLE")
    val fiscalStatus = MutableStateFlow("IDLE")

    /**
     * StateFlow skips equal values, so collectors see no new emission for a status that is already
     * IDLE.
     */
    fun reset() {
        sunmiStatus.value = "IDLE"
        fiscalStatus.value = "IDLE"
    }
}
