/*
 * Wraps a remote reply with a success flag, an optional message and a list of orders.
 */
package ro.s21.pos.data.remote

data class OnlineOrderResponse(
    val success: Boolean,
    val message: String? = null,
    val orders: List<OnlineOrderData> = emptyList()
)
