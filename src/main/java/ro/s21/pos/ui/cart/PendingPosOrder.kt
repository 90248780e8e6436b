package ro.s21.pos.ui.cart

import ro.s21.pos.domain.CartItem

/**
 * Snapshot of a pending POS order.
 */
data class PendingPosOrder(
    val orderId: Int,
    val orderNumber: String,
    val paymentType: String,
    val items: List<CartItem>,
    val total: Double,
    val fiscalEnabled: Boolean,
    val cashAmount: Double = 0.0,
    val cardAmount: Double = 0.0,
    val clientTransactionId: String = "",
    /** Defaults to [total] when no separate subtotal is given. */
    val rawSubtotal: Double = total,
    val discountTotal: Double = 0.0,
    val vatIncluded: Double = 0.0,
    val generalDiscountPercent: Double = 0.0,
    val generalDiscountAmount: Double = 0.0,
    val generalDiscountReason: String? = null,
    val offlineQueued: Boolean = false,
    val sourceChannel: String? = null,
)
