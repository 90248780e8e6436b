/*
 * Closed set of pairing screen states; two carry a code or an error message.
 */
package ro.s21.pos.ui.pairing

sealed class PairingUiState {
    object Idle : PairingUiState()
    object RequestingCode : PairingUiState()
    data class WaitingForApproval(val code: String) : PairingUiState()
    object Paired : PairingUiState()
    data class Error(val message: String) : PairingUiState()
}
