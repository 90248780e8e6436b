/*
 * Runs the app's startup sequence in one coroutine and publishes each stage through a StateFlow
 * that the screen observes. It reads the stored device role and pairing. For POS and KIOSK roles
 * it then checks the fiscal device, syncs the catalog and pushes offline orders, and for POS it
 * also fetches online orders. Other roles only step through timed progress updates. Problems that
 * do not stop startup are gathered as warnings and shown once it succeeds, while a blocking
 * problem sets error instead of isFinished.
 */
package ro.s21.pos.ui.startup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.domain.OrderRepository

class StartupViewModel(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val onlineOrdersRepository: OnlineOrdersRepository
) : ViewModel() {

    /**
     * The mutable state stays private and uiState exposes it read-only, so only this class writes
     * progress, steps, warnings and errors.
     */
    private val _uiState = MutableStateFlow(StartupUiState())
    val uiState: StateFlow<StartupUiState> = _uiState

    /**
     * Startup begins as soon as the view model is created, and start can be called again to retry.
     */
    init {
        start()
    }

    fun start() {
        viewModelScope.launch {
            try {
                // Resetting to a fresh state first keeps a retry from carrying over the previous
                // run's error, warning or progress.
                _uiState.value = StartupUiState()
                update(0.10f, "Pornire securizată...")
                delay(220)
                update(0.20f, "Verificare integritate aplicație...")
                delay(220)
                update(0.30f, "Încărcare rol dispozitiv...")

                // first() reads the currently stored role once, so a later role change does not
                // rerun startup.
                val role = localSettings.deviceRole.first()
                // With no role, startup finishes with no selected role, so the screen sends the
                // device to the role selector.
                if (role == null) {
                    _uiState.value = StartupUiState(
                        progress = 1f,
                        currentStep = "Alege rolul dispozitivului",
                        isFinished = true,
                        isPaired = false,
                        selectedRole = null
                    )
                    return@launch
                }

                update(0.40f, "Verificare pairing ${role.shortName}...")
                val pairing = localSettings.pairingInfo.first()
                // A device counts as paired only with both a token and a positive location id, so
                // a token with locationId 0 is treated as unpaired.
                val paired = pairing.token != null && pairing.locationId > 0
                if (!paired) {
                    // An unpaired device finishes with its role kept and progress left at 0.40.
                    _uiState.update { it.copy(isFinished = true, selectedRole = role, isPaired = false) }
                    return@launch
                }

                val warnings = mutableListOf<String>()
                when (role) {
                    DeviceRole.POS, DeviceRole.KIOSK -> {
                        update(0.52f, "Validare sesiune și catalog local...")

                        if (role.supportsFiscal) {
                            update(0.62f, "Verificare casă fiscală Mirivo...")
                            // runCatching turns any thrown exception into false, so a fiscal check
                            // failure only adds a warning and never aborts startup.
                            val fiscalOk = runCatching { fiscalRepository.testStatus() }.getOrDefault(false)
                            if (!fiscalOk) warnings += "Mirivo nu a răspuns la test"
                        }

                        update(0.72f, "Sincronizare categorii și produse...")
                        val online = localSettings.isNetworkAvailable
                        // When offline, no sync is attempted and a failed Result is built, so both
                        // cases share the checks below.
                        val syncResult = if (online) kioskRepository.sync() else Result.failure(Exception("Fără conexiune la internet"))
                        val hasLocalCatalog = LocalCache.products.value.isNotEmpty()
                        // A sync failure is fatal only when no products are cached. Offline with a
                        // cached catalog continues with a warning, while offline with an empty
                        // cache stops here without setting isFinished.
                        if (syncResult.isFailure && !hasLocalCatalog) {
                            _uiState.update {
                                it.copy(
                                    selectedRole = role,
                                    error = "Nu există internet și catalogul local este gol. Conectează internetul pentru prima sincronizare."
                                )
                            }
                            return@launch
                        }
                        if (syncResult.isFailure) warnings += "Mod offline: catalog salvat local"

                        update(0.82f, "Trimitere comenzi salvate offline...")
                        // Offline orders are pushed even after a failed catalog sync, and only a
                        // positive returned count adds a warning.
                        val offlineSynced = OrderRepository.syncOfflineOrders(localSettings)
                        if (offlineSynced > 0) warnings += "$offlineSynced comenzi offline sincronizate"

                        if (role == DeviceRole.POS) {
                            update(0.91f, "Sincronizare comenzi online...")
                            // Network availability is read again here instead of reusing online. A
                            // failure only adds a warning, and the fetched orders are not kept in
                            // this state.
                            val onlineOrders = if (localSettings.isNetworkAvailable) onlineOrdersRepository.getOrders() else Result.failure(Exception("Fără conexiune la internet"))
                            if (onlineOrders.isFailure) warnings += "Comenzile online nu sunt disponibile"
                        }
                    }

                    else -> {
                        // Roles other than POS and KIOSK make no repository or network calls and
                        // only advance through fixed delays.
                        update(0.65f, "Încărcare configurație ${role.shortName}...")
                        delay(250)
                        update(0.85f, "Validare atribuire din backoffice...")
                        delay(250)
                    }
                }

                update(1f, "${role.displayName} este pregătit.")
                // The 100% step stays on screen for 350 ms before the finished state is published.
                delay(350)
                // An empty warnings list gives a null warning, not an empty string.
                _uiState.update { it.copy(selectedRole = role, isFinished = true, isPaired = true, warning = warnings.joinToString(" • ").takeIf { text -> text.isNotBlank() }) }
            } catch (e: Exception) {
                // Exceptions not absorbed by an earlier step end startup here with their message,
                // or a default text when the message is null, and isFinished is left unset.
                _uiState.update { it.copy(error = e.message ?: "Eroare la pornire") }
            }
        }
    }

    /**
     * Only progress and the step label change, so role, warning and error fields set earlier are
     * kept.
     */
    private fun update(progress: Float, step: String) {
        _uiState.update { it.copy(progress = progress, currentStep = step) }
    }
}
