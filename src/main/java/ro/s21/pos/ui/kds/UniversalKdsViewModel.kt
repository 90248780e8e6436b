/*
 * Polls the repository every five seconds from construction and publishes the result through one
 * state flow as Loading, Ready or Error. refresh and setStatus write to the same flow. setStatus
 * first re-emits the shown orders with the order id marked, then refreshes if the server call
 * succeeds. Polling keeps running until the ViewModel is cleared.
 */
package ro.s21.pos.ui.kds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ro.s21.pos.domain.UniversalKdsRepository

class UniversalKdsViewModel(
    private val repository: UniversalKdsRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow<UniversalKdsUiState>(UniversalKdsUiState.Loading)
    val uiState: StateFlow<UniversalKdsUiState> = _uiState

    /**
     * Holds the running loop so that startPolling can cancel an earlier loop and onCleared can
     * stop it.
     */
    private var polling: Job? = null

    init {
        startPolling()
    }

    fun refresh() {
        viewModelScope.launch {
            // Unlike a poll, a failed manual refresh replaces the shown orders with an Error
            // state.
            repository.fetch()
                .onSuccess { _uiState.value = UniversalKdsUiState.Ready(it) }
                .onFailure { error -> _uiState.value = UniversalKdsUiState.Error(error.message ?: "KDS indisponibil") }
        }
    }

    fun setStatus(orderId: Int, status: String) {
        // Status changes are ignored unless orders are shown; updatingOrderId marks the order waiting
        // on the server.
        val current = (_uiState.value as? UniversalKdsUiState.Ready)?.data ?: return
        _uiState.value = UniversalKdsUiState.Ready(current, updatingOrderId = orderId)
        viewModelScope.launch {
            repository.setStatus(orderId, status)
                .onSuccess { refresh() }
                .onFailure { error -> _uiState.value = UniversalKdsUiState.Error(error.message ?: "Statusul nu a putut fi schimbat") }
        }
    }

    private fun startPolling() {
        polling?.cancel()
        polling = viewModelScope.launch {
            while (true) {
                // If this fetch fails, a Ready list stays on screen; only a Loading or Error state
                // is replaced by the new message.
                repository.fetch()
                    .onSuccess { _uiState.value = UniversalKdsUiState.Ready(it) }
                    .onFailure { error ->
                        if (_uiState.value !is UniversalKdsUiState.Ready) {
                            _uiState.value = UniversalKdsUiState.Error(error.message ?: "KDS indisponibil")
                        }
                    }
                delay(5_000)
            }
        }
    }

    override fun onCleared() {
        polling?.cancel()
        super.onCleared()
    }
}
