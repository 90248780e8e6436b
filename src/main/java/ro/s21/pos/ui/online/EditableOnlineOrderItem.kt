/*
 * Holds one editable line of an online order, works out its total before and after discounts, and
 * turns it into a CartItem whose Product is built from the line's own fields.
 */
package ro.s21.pos.ui.online

import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.Money
import ro.s21.pos.domain.Product

data class EditableOnlineOrderItem(
    val rowKey: String,
    val productId: Int,
    val name: String,
    val quantity: Int,
    val unitPrice: Double,
    val vatRate: Double,
    val discountPercent: Double = 0.0,
    val discountAmount: Double = 0.0,
    val discountReason: String? = null,
    val note: String? = null
) {
    val rawTotal: Double
        get() = Money.round(unitPrice.coerceAtLeast(0.0) * quantity.coerceAtLeast(0))

    val total: Double
        get() {
            // The percent is clamped to 0–100 and applied before the fixed amount; for example,
            // price 10, quantity 3, 10% and 5 off gives 30, then 27, then 22, so lineDiscount is
            // 8.
            val afterPercent = rawTotal * (1.0 - discountPercent.coerceIn(0.0, 100.0) / 100.0)
            // A fixed discount larger than what remains sets the total to zero rather than letting
            // it go negative.
            return Money.round((afterPercent - discountAmount.coerceAtLeast(0.0)).coerceAtLeast(0.0))
        }

    val lineDiscount: Double
        get() = Money.round((rawTotal - total).coerceAtLeast(0.0))

    fun toCartItem(): CartItem = CartItem(
        // Items without a product id fall back to the row key's hash as id.
        product = Product(
            if (productId != 0) productId else rowKey.hashCode(),
            0,
            name,
            "",
            unitPrice,
            vatRate
        ),
        quantity = quantity,
        note = note,
        discountPercent = discountPercent,
        discountAmount = discountAmount,
        discountReason = discountReason
    )
}
