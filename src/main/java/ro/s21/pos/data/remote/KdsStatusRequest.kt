/*
 * Asks to set an order's status; action defaults to "set_status", while order_id and status must
 * always be given.
 */
package ro.s21.pos.data.remote

data class KdsStatusRequest(
    val action: String = "set_status",
    val order_id: Int,
    val status: String
)
