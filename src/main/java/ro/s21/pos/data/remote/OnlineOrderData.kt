/*
 * Carries one online order from a remote source, with its line items and a money total.
 */
package ro.s21.pos.data.remote

/**
 * Only id, source, order_number and created_at lack defaults; the other strings fall back to
 * PICKUP, CASH, PENDING and NEW.
 */
data class OnlineOrderData(
    val id: Int,
    val source: String,
    val source_logo: String? = null,
    val order_number: String,
    val created_at: String,
    val client_name: String? = null,
    val client_phone: String? = null,
    val type: String = "PICKUP",
    val address: String? = null,
    val items: List<OnlineOrderItemData> = emptyList(),
    val total: Double = 0.0,
    val payment_method: String = "CASH",
    val payment_status: String = "PENDING",
    val fiscal_status: String = "PENDING",
    val status: String = "NEW",
    val note: String? = null
)
