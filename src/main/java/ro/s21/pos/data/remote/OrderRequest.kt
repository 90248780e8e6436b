/*
 * Holds one order's payload: transaction, restaurant, location and device identifiers, order and
 * payment types, line items, money totals, plus optional general-discount details.
 */
package ro.s21.pos.data.remote

/**
 * Omitted arguments default to zero cash, card and discount amounts, RON currency, and null
 * discount reason, author, time and channel.
 */
data class OrderRequest(
    val client_transaction_id: String,
    val restaurant_id: Int,
    val location_id: Int,
    val device_id: String,
    val order_type: String,
    val payment_type: String,
    val cash_amount: Double = 0.0,
    val card_amount: Double = 0.0,
    val items: List<OrderItemData>,
    val subtotal: Double,
    val discount: Double,
    val total: Double,
    val currency: String = "RON",
    val general_discount_percent: Double = 0.0,
    val general_discount_amount: Double = 0.0,
    val general_discount_reason: String? = null,
    val applied_by: String? = null,
    val applied_at: String? = null,
    val source_channel: String? = null
)
