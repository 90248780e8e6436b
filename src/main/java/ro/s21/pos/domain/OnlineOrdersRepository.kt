/*
 * Fetches today's online orders from the remote API and sends status changes or full edits for a
 * single order, each request authorized with the stored token as a Bearer header. Every method
 * reads the current token once from LocalSettings and returns a failed Result without any network
 * call when it is null. An unsuccessful response or a thrown exception becomes a failed Result
 * instead of propagating, so callers only inspect the Result.
 */
package ro.s21.pos.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.OnlineOrderData
import ro.s21.pos.data.remote.OnlineOrderStatusRequest
import ro.s21.pos.data.remote.OnlineOrderUpdateRequest
import ro.s21.pos.data.remote.OrderResponse

class OnlineOrdersRepository(
    private val localSettings: LocalSettings
) {
    suspend fun getOrders(): Result<List<OnlineOrderData>> {
        val token = localSettings.token.first()
            ?: return Result.failure(Exception("POS-ul nu este asociat unei locații."))
        // The date uses the device's current day and default locale, and the same string is both
        // sent as the query date and used for the local filter below.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        return try {
            val response = ApiClient.onlineOrdersApi.getOrders(
                auth = "Bearer $token",
                date = today
            )
            if (response.success) {
                // Orders are filtered again on the client: only those whose trimmed created_at
                // begins with the yyyy-MM-dd string are kept, so an order the server returns from
                // another day is dropped.
                Result.success(response.orders.filter { it.created_at.trim().startsWith(today) })
            } else {
                // The server's message is preferred; the fixed text is used only when the response
                // carries none.
                Result.failure(Exception(response.message ?: "Comenzile nu au putut fi încărcate."))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * A null reason is passed through unchanged inside the status request.
     */
    suspend fun updateStatus(
        orderId: Int,
        status: String,
        reason: String? = null
    ): Result<OrderResponse> {
        val token = localSettings.token.first()
            ?: return Result.failure(Exception("POS-ul nu este asociat unei locații."))

        return try {
            val response = ApiClient.onlineOrdersApi.updateStatus(
                auth = "Bearer $token",
                orderId = orderId,
                request = OnlineOrderStatusRequest(status = status, reason = reason)
            )
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message ?: "Statusul comenzii nu a putut fi actualizat."))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun updateOrder(
        orderId: Int,
        request: OnlineOrderUpdateRequest
    ): Result<OrderResponse> {
        val token = localSettings.token.first()
            ?: return Result.failure(Exception("POS-ul nu este asociat unei locații."))
        return try {
            val response = ApiClient.onlineOrdersApi.updateOrder(
                auth = "Bearer $token",
                orderId = orderId,
                request = request
            )
            if (response.success) Result.success(response)
            else Result.failure(Exception(response.message ?: "Comanda nu a putut fi actualizată."))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}
