/*
 * Drives device pairing for the screen. startPairing gets a locally generated code, registers it
 * through the repository, and then either shows WaitingForApproval or turns the failure into a
 * readable Error text. On success, startPolling checks the code's status until it ends as approved
 * with a token, expired, rejected or revoked. The screen sees results only through uiState.
 * startJob and pollingJob hold the two coroutines so that a restart or reset can cancel them.
 */
package ro.s21.pos.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import ro.s21.pos.domain.KioskRepository

class PairingViewModel(
    private val repository: KioskRepository
) : ViewModel() {
    /**
     * Starts Idle; every change goes through this backing flow, which is exposed read-only as
     * uiState.
     */
    private val _uiState = MutableStateFlow<PairingUiState>(PairingUiState.Idle)
    val uiState: StateFlow<PairingUiState> = _uiState
    /**
     * Set when a start request begins and cleared once the server answers or on reset, so repeated
     * taps while waiting are ignored.
     */
    private var requestInProgress = false

    private var pollingJob: Job? = null
    private var startJob: Job? = null

    fun startPairing() {
        if (requestInProgress) return
        requestInProgress = true
        // A new request stops polling for any earlier code before a fresh one is issued.
        pollingJob?.cancel()
        startJob = viewModelScope.launch {
            _uiState.value = PairingUiState.RequestingCode
            val generatedCode = repository.generatePairingCode()
            val startResult = repository.startPairing(generatedCode)
            requestInProgress = false
            // Uses the server's code only when it is six characters and not "000000", otherwise
            // the generated one; a missing poll_after_seconds falls back to 5.
            startResult.onSuccess { response ->
                val code = response.code?.takeIf { it.length == 6 && it != "000000" } ?: generatedCode
                _uiState.value = PairingUiState.WaitingForApproval(code)
                startPolling(code, response.poll_after_seconds ?: 5)
            }.onFailure { exception ->
                // The repository encodes failures as "PREFIX|field|field" messages
                val serverMessage = exception.message.orEmpty()
                // Message prefixes are checked before exception types. For example,
                // "SERVER_ERROR|503|Down|x" splits into three parts with limit 3 and gives "Casa
                // Demo: Down|x (503)".
                val message = when {
                    serverMessage.startsWith("SERVER_ERROR|") -> {
                        val parts = serverMessage.split("|", limit = 3)
                        val httpCode = parts.getOrNull(1).orEmpty()
                        val apiMessage = parts.getOrNull(2).orEmpty()
                        buildString {
                            append("Casa Demo: ")
                            append(apiMessage.ifBlank { "API pairing indisponibil" })
                            if (httpCode.isNotBlank()) append(" (").append(httpCode).append(")")
                        }
                    }
                    serverMessage.startsWith("PAIRING_BLOCKED|") -> {
                        // Limit 4 keeps the evidence to the third field and drops anything after a
                        // further pipe, so "PAIRING_BLOCKED|403|waf|id" ends with "(HTTP 403):
                        // waf".
                        val parts = serverMessage.split("|", limit = 4)
                        val httpCode = parts.getOrNull(1).orEmpty()
                        val evidence = parts.getOrNull(2).orEmpty()
                        buildString {
                            append("Serverul a blocat cererea dispozitivului înainte de API")
                            if (httpCode.isNotBlank()) append(" (HTTP ").append(httpCode).append(")")
                            append(if (evidence.isNotBlank()) ": $evidence" else ".")
                        }
                    }
                    serverMessage == "PAIRING_NOT_STORED" ->
                        "Casa Demo răspunde, dar nu poate salva codul în baza de date."
                    // Shows at most 180 characters of whatever follows the first pipe.
                    serverMessage.startsWith("PAIRING_UNEXPECTED_JSON|") ->
                        "Casa Demo a întors un răspuns străin de API: ${serverMessage.substringAfter("|").take(180)}"
                    serverMessage.startsWith("PAIRING_HTTP_") ->
                        "Casa Demo a răspuns cu eroare HTTP: ${serverMessage.substringAfter("PAIRING_HTTP_")}"
                    serverMessage.startsWith("PAIRING_HEALTH_HTTP_") ->
                        "Endpointul de diagnostic Casa Demo răspunde cu eroare ${serverMessage.substringAfter("PAIRING_HEALTH_HTTP_")}."
                    exception is UnknownHostException ->
                        "Nu pot rezolva domeniul kiosk.example. Verifică DNS-ul sau internetul."
                    exception is SocketTimeoutException ->
                        "Casa Demo nu răspunde în timp util."
                    exception is SSLException ->
                        "Certificatul SSL al kiosk.example nu este acceptat de acest dispozitiv."
                    // Any other non-blank message is shown as is; only an empty or null message
                    // gets the generic no-answer text.
                    serverMessage.isNotBlank() -> "Casa Demo: $serverMessage"
                    else -> "Casa Demo nu a răspuns."
                }
                _uiState.value = PairingUiState.Error(message)
            }
        }
    }

    /**
     * The clamp means poll_after_seconds 1 waits 3 s and 40 waits 15 s, both before the first
     * check and between checks.
     */
    private fun startPolling(code: String, pollSeconds: Int) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Poll interval is clamped to 3..15 seconds
            delay(pollSeconds.coerceIn(3, 15) * 1000L)
            // Loops until the job is cancelled; failed checks and unrecognised statuses just wait
            // and try again.
            while (true) {
                val result = repository.checkPairingStatus(code)
                result.onSuccess { response ->
                    when (response.status.lowercase()) {
                        "active", "paired", "approved" -> {
                            // An approved status without a device token does not count as paired,
                            // so polling goes on.
                            if (!response.device_token.isNullOrBlank()) {
                                _uiState.value = PairingUiState.Paired
                                // Cancelling its own job makes the following delay throw and ends
                                // the loop.
                                pollingJob?.cancel()
                            }
                        }
                        "expired", "rejected", "revoked" -> {
                            // Matching ignores case, so "EXPIRED" gets the expiry text, while
                            // rejected and revoked share the not-approved text.
                            _uiState.value = PairingUiState.Error(
                                if (response.status.equals("expired", true)) "Codul a expirat. Generează un cod nou." else "Asocierea dispozitivului nu a fost aprobată."
                            )
                            pollingJob?.cancel()
                        }
                    }
                }
                delay(pollSeconds.coerceIn(3, 15) * 1000L)
            }
        }
    }

    /**
     * Cancels both coroutines and clears the guard, so startPairing can run again from Idle.
     */
    fun reset() {
        startJob?.cancel()
        pollingJob?.cancel()
        requestInProgress = false
        _uiState.value = PairingUiState.Idle
    }

    override fun onCleared() {
        pollingJob?.cancel()
        super.onCleared()
    }
}
