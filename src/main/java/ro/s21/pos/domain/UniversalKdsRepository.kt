/*
 * Fetches KDS data and sends order status changes through ApiClient.universalKdsApi, with each
 * call authorised by the current bearer token from LocalSettings. A thrown error, a missing token
 * or a response with success false becomes a failed Result rather than an exception.
 */
package ro.s21.pos.domain

import kotlinx.coroutines.flow.first
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.KdsStatusRequest
import ro.s21.pos.data.remote.UniversalKdsResponse

class UniversalKdsRepository(
    private val localSettings: LocalSettings
) {
    private suspend fun auth(): String {
        val token = localSettings.token.first().orEmpty()
        // A null or blank token fails here, before any request is sent.
        require(token.isNotBlank()) { "Dispozitivul nu este asociat." }
        return "Bearer $token"
    }

    suspend fun fetch(): Result<UniversalKdsResponse> = runCatching {
        val response = ApiClient.universalKdsApi.fetch(auth())
        check(response.success) { response.message ?: "KDS indisponibil" }
        response
    }

    suspend fun setStatus(orderId: Int, status: String): Result<UniversalKdsResponse> = runCatching {
        val response = ApiClient.universalKdsApi.setStatus(
            auth(),
            KdsStatusRequest(order_id = orderId, status = status)
        )
        check(response.success) { response.message ?: "Statusul nu a putut fi actualizat" }
        response
    }
}
