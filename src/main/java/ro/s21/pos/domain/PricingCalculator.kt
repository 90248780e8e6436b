/*
 * Computes cart totals from tax-inclusive line items: sums before and after line discounts,
 * applies the general percent and then the fixed discount, and extracts the VAT contained in the
 * final total by sharing that total across items in proportion to their discounted totals.
 */
package ro.s21.pos.domain

/**
 * "Preț unitar" is treated as tax-inclusive. Therefore:
 * line.total (subtotal after line discount) -> total amount with VAT already included.
 */
object PricingCalculator {
    fun calculate(
        items: List<CartItem>,
        generalDiscountPercent: Double = 0.0,
        generalDiscountAmount: Double = 0.0
    ): CartTotals {
        val rawSubtotal = Money.round(items.sumOf { it.rawTotal })
        val afterLineDiscount = Money.round(items.sumOf { it.total })
        val lineDiscount = Money.round((rawSubtotal - afterLineDiscount).coerceAtLeast(0.0))

        val percentPart = Money.round(
            afterLineDiscount * (1.0 - generalDiscountPercent.coerceIn(0.0, 100.0) / 100.0)
        )
        // The fixed amount is clamped so the total cannot go negative: with 100 after line
        // discounts and 10%, percentPart is 90, and a fixed 95 is cut to 90, giving total 0.
        val fixedPart = generalDiscountAmount.coerceIn(0.0, percentPart)
        val total = Money.round((percentPart - fixedPart).coerceAtLeast(0.0))
        val generalDiscount = Money.round((afterLineDiscount - total).coerceAtLeast(0.0))
        val discountTotal = Money.round(lineDiscount + generalDiscount)

        // The guard avoids dividing by zero; otherwise, with total 90 and an item at 40 of 100,
        // that item's share is 36, and at 19% VAT it holds 36*19/119 ≈ 5.75.
        val vatIncluded = if (afterLineDiscount <= 0.0 || total <= 0.0) 0.0 else Money.round(
            items.sumOf { item ->
                val proportionalFinalTotal = total * (item.total / afterLineDiscount)
                val vatRate = item.product.vatRate.coerceAtLeast(0.0)
                if (vatRate == 0.0) 0.0 else proportionalFinalTotal * vatRate / (100.0 + vatRate)
            }
        )

        return CartTotals(rawSubtotal, lineDiscount, generalDiscount, discountTotal, total, vatIncluded)
    }
}
