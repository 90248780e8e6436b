/*
 * Backs the admin screen by combining local settings, the kiosk and fiscal repositories and the
 * Sunmi printer into observable state and actions. Settings flows become StateFlows that stay
 * collected for five seconds after the last subscriber leaves and hold a placeholder value until
 * the first emission. Mirivo fiscal commands go through runMirivoAction, which sets the busy flag,
 * clears the message, runs the command, refreshes the diagnostics map and writes a success or
 * error text into the shared message flow. Reset actions invoke their callback only after the
 * stored data has been cleared.
 */
package ro.s21.pos.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.AmefAgentSettings
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

/**
 * ViewModel pentru ecranul Admin.
 */
class AdminViewModel(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager,
) : ViewModel() {

    /**
     * Starts as null before the first settings emission, so the UI cannot tell this from a stored
     * null until the flow emits.
     */
    val pairingInfo: StateFlow<PairingInfo?> = localSettings.pairingInfo
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val deviceRole: StateFlow<DeviceRole?> = localSettings.deviceRole
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Reads false until the stored value arrives, even if fiscal mode is enabled.
     */
    val fiscalEnabled: StateFlow<Boolean> = localSettings.fiscalEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val amefAgent: StateFlow<AmefAgentSettings> = localSettings.amefAgent
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AmefAgentSettings())

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    private val _mirivoBusy = MutableStateFlow(false)
    val mirivoBusy: StateFlow<Boolean> = _mirivoBusy

    private val _mirivoActionMessage = MutableStateFlow<String?>(null)
    val mirivoActionMessage: StateFlow<String?> = _mirivoActionMessage

    /**
     * Read once at construction and then only when refreshDiagnostics runs; no flow pushes updates
     * into it.
     */
    private val _mirivoDiagnostics = MutableStateFlow(fiscalRepository.getDiagnostics())
    val mirivoDiagnostics: StateFlow<Map<String, Any?>> = _mirivoDiagnostics

    fun refreshDiagnostics() {
        _mirivoDiagnostics.value = fiscalRepository.getDiagnostics()
    }

    fun manualSync() {
        viewModelScope.launch {
            _isSyncing.value = true
            val result = kioskRepository.sync()
            // Sync outcome shares the Mirivo message channel; a failure without a message yields
            // null.
            _mirivoActionMessage.value =
                if (result.isSuccess) "Sincronizare finalizată" else result.exceptionOrNull()?.message
            _isSyncing.value = false
        }
    }

    fun resetPairing(onReset: () -> Unit) {
        viewModelScope.launch {
            // onReset runs on the same coroutine after clearPairingData returns, so any navigation
            // it triggers happens after the pairing data is gone.
            localSettings.clearPairingData()
            onReset()
        }
    }

    fun resetRole(onReset: () -> Unit) {
        viewModelScope.launch {
            // Same ordering as resetPairing: the callback runs only after the role is cleared.
            localSettings.clearDeviceRole()
            onReset()
        }
    }

    /**
     * A one-off synchronous read rather than a flow, so the UI must call it again to see
     * connection changes.
     */
    fun isSunmiConnected(): Boolean = sunmiPrinterManager.isConnected()

    fun printSunmiTest() {
        viewModelScope.launch {
            sunmiPrinterManager.printTest()
        }
    }

    fun connectMirivo() {
        runMirivoAction(successMessage = "Casa fiscală este conectată") {
            fiscalRepository.warmUp()
        }
    }

    fun requestMirivoPermission() {
        // The returned flag tells whether permission was already held; when it is not, the message
        // asks the user to confirm the system USB prompt.
        val alreadyGranted = fiscalRepository.requestPermission()
        _mirivoActionMessage.value = if (alreadyGranted) {
            "Permisiunea USB este deja acordată"
        } else {
            "Confirmă o singură dată autorizarea USB afișată de SUNMI"
        }
        // Refreshed so the diagnostics panel shows the permission state right after the request.
        refreshDiagnostics()
    }

    fun testMirivoStatus() {
        runMirivoAction(successMessage = "Conexiunea Mirivo V2 este funcțională") {
            fiscalRepository.testStatus()
        }
    }

    fun printMirivoReportX() {
        runMirivoAction(successMessage = "Raportul X a fost tipărit") {
            fiscalRepository.printReportX()
        }
    }

    fun printMirivoReportZ() {
        runMirivoAction(successMessage = "Raportul Z a fost tipărit") {
            fiscalRepository.printReportZ()
        }
    }

    fun printMirivoReportD() {
        runMirivoAction(successMessage = "Raportul D a fost tipărit") {
            fiscalRepository.printReportD()
        }
    }

    /**
     * Saved asynchronously; fiscalEnabled changes only once the settings store emits the new
     * value.
     */
    fun setFiscalEnabled(enabled: Boolean) {
        viewModelScope.launch {
            localSettings.setFiscalEnabled(enabled)
        }
    }

    private fun runMirivoAction(
        successMessage: String,
        action: suspend () -> Boolean,
    ) {
        // A call made while another Mirivo action is running is dropped, not queued, so one fiscal
        // command runs at a time.
        if (_mirivoBusy.value) return

        viewModelScope.launch {
            _mirivoBusy.value = true
            // Cleared first so the text from the previous action is not shown while this one runs.
            _mirivoActionMessage.value = null

            try {
                // Exceptions thrown by the action become a failure result here instead of escaping
                // the coroutine.
                val result = runCatching { action() }
                // Runs on both success and failure so the diagnostics panel matches the outcome
                // shown in the message.
                refreshDiagnostics()
                _mirivoActionMessage.value = result.fold(
                    onSuccess = { ok ->
                        if (ok) {
                            successMessage
                        } else {
                            // If the action returns false and diagnostics hold an error_message,
                            // that text is shown; if the key is missing or null, the fixed
                            // fallback text is used.
                            fiscalRepository.getDiagnostics()["error_message"]?.toString()
                                ?: "Casa fiscală Mirivo nu este pregătită"
                        }
                    },
                    onFailure = { error ->
                        error.message ?: "Operațiunea Mirivo a eșuat"
                    }
                )
            } finally {
                // Cleared in finally so a cancelled or failed action cannot leave every Mirivo
                // button blocked.
                _mirivoBusy.value = false
            }
        }
    }
}
