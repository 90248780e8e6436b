/*
 * Body of an online order edit: payment, statuses, totals and the item lines.
 */
package ro.s21.pos.data.remote

data class OnlineOrderUpdateRequest(
    val payment_method: String,
    val payment_status: String,
    val status: String,
    val discount_total: Double,
    val total: Double,
    val items: List<OnlineOrderUpdateItemRequest>
)
