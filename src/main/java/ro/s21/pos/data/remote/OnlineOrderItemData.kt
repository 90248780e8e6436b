/*
 * One line of an online order, with its quantity, price and discounts.
 */
package ro.s21.pos.data.remote

/**
 * Without values, vat_rate is 11.0 and both discounts are zero.
 */
data class OnlineOrderItemData(
    val product_id: Int = 0,
    val name: String,
    val quantity: Int,
    val price: Double,
    val vat_rate: Double = 11.0,
    val discount_percent: Double = 0.0,
    val discount_amount: Double = 0.0,
    val discount_reason: String? = null,
    val note: String? = null,
    val modifiers: List<String> = emptyList()
)
