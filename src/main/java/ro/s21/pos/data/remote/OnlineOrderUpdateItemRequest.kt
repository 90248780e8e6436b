/*
 * One line item sent when editing an online order; discounts default to zero, and reason and note
 * default to null.
 */
package ro.s21.pos.data.remote

data class OnlineOrderUpdateItemRequest(
    val product_id: Int,
    val name: String,
    val quantity: Int,
    val unit_price: Double,
    val vat_rate: Double,
    val discount_percent: Double = 0.0,
    val discount_amount: Double = 0.0,
    val discount_reason: String? = null,
    val note: String? = null
)
