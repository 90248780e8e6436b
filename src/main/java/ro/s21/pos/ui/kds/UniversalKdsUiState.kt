/*
 * Models the KDS screen as loading, as ready with the response data, or as failed with a message.
 */
package ro.s21.pos.ui.kds

import ro.s21.pos.data.remote.UniversalKdsResponse

sealed class UniversalKdsUiState {
    object Loading : UniversalKdsUiState()
    data class Ready(
        val data: UniversalKdsResponse,
        val updatingOrderId: Int? = null,
    ) : UniversalKdsUiState()
    data class Error(val message: String) : UniversalKdsUiState()
}
