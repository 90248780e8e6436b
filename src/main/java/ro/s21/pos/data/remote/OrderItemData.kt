/*
 * One order line with its stored total; modifiers default to empty, discounts to zero, and note,
 * reason and channel to null.
 */
package ro.s21.pos.data.remote

data class OrderItemData(
    val product_id: Int,
    val name: String,
    val quantity: Int,
    val unit_price: Double,
    val total: Double,
    val vat_rate: Double,
    val modifiers: List<Int> = emptyList(),
    val note: String? = null,
    val discount_percent: Double = 0.0,
    val discount_amount: Double = 0.0,
    val discount_reason: String? = null,
    val source_channel: String? = null
)
