/*
 * Keeps one process-wide transfer status in a state flow that observers can read but not write;
 * each call replaces the whole value, so the last call wins.
 */
package ro.s21.pos.amef

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AmefAgentState {

    private val _state = MutableStateFlow(AmefTransferUiState())

    val state: StateFlow<AmefTransferUiState> = _state

    /**
     * Clamps progress, so 150 shows as 100 and -5 as 0.
     */
    fun update(progress: Int, title: String, message: String) {
        _state.value = AmefTransferUiState(
            running = true,
            progress = progress.coerceIn(0, 100),
            title = title,
            message = message,
        )
    }

    /**
     * Leaves running true with progress 0, so the error shows while the transfer still counts as
     * active.
     */
    fun fail(message: String) {
        _state.value = AmefTransferUiState(
            running = true,
            progress = 0,
            title = "Sincronizare AMEF întreruptă",
            message = "Fișierele locale sunt păstrate pentru reluare.",
            error = message,
        )
    }

    fun clear() {
        _state.value = AmefTransferUiState()
    }
}
