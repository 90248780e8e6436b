/*
 * Only the success flag is required; every other reply field defaults to null.
 */
package ro.s21.pos.data.remote

data class OrderResponse(
    val success: Boolean,
    val message: String? = null,
    val order_id: Int? = null,
    val order_number: String? = null,
    val created_at: String? = null
)
