/*
 * Builds a fiscal receipt whose item lines add up to the discounted cart total. PricingCalculator
 * gives that total, allocateFinalCents shares its cents out over the cart lines by each line's own
 * total, and splitLineIntoExactUnitPrices turns each share into one or two items with whole-cent
 * unit prices. Payment type and amounts pass through unchanged.
 */
package ro.s21.pos.fiscal

import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.Money
import ro.s21.pos.domain.PricingCalculator

object FiscalMapper {

    /**
     * Maps the cart to fiscal items whose sum equals the POS final total.
     * Cents are distributed proportionally across cart lines; when a line total does not divide
     * evenly by its quantity, the leftover units are put on an additional fiscal line priced one cent higher.
     */
    fun mapCartToFiscal(
        orderId: String,
        cartItems: List<CartItem>,
        paymentType: FiscalPaymentType,
        cashAmount: Double = 0.0,
        cardAmount: Double = 0.0,
        generalDiscountPercent: Double = 0.0,
        generalDiscountAmount: Double = 0.0
    ): FiscalReceipt {
        val totals = PricingCalculator.calculate(cartItems, generalDiscountPercent, generalDiscountAmount)
        val allocatedLineTotals = allocateFinalCents(cartItems, Money.cents(totals.total))
        val fiscalItems = mutableListOf<FiscalReceiptItem>()

        // Allocations line up with cartItems by index, so fiscal items keep cart order.
        cartItems.forEachIndexed { index, item ->
            fiscalItems += splitLineIntoExactUnitPrices(item = item, totalCents = allocatedLineTotals[index])
        }

        return FiscalReceipt(
            orderId = orderId,
            items = fiscalItems,
            paymentType = paymentType,
            cashAmount = cashAmount,
            cardAmount = cardAmount
        )
    }

    private fun allocateFinalCents(items: List<CartItem>, finalCents: Long): List<Long> {
        if (items.isEmpty()) return emptyList()
        // Line totals in cents act as weights, and negative ones count as zero.
        val weights = items.map { Money.cents(it.total).coerceAtLeast(0L) }
        val totalWeight = weights.sum()
        // With no positive weight or a final total of zero or less, every line gets zero cents.
        if (totalWeight <= 0L || finalCents <= 0L) return List(items.size) { 0L }

        val exact = weights.map { it.toDouble() * finalCents.toDouble() / totalWeight.toDouble() }
        val base = exact.map { kotlin.math.floor(it).toLong() }.toMutableList()
        var remainder = finalCents - base.sum()
        // Leftover cents go one each to the lines with the largest fractional parts. Because the
        // sort is stable, ties keep cart order. Example: weights 300 and 100 with a final total of
        // 350 give 262.5 and 87.5, which floor to 262 and 87. The one leftover cent then goes to
        // the first line.
        val order = exact.indices.sortedByDescending { index -> exact[index] - kotlin.math.floor(exact[index]) }
        order.forEach { index ->
            if (remainder > 0L) {
                base[index] += 1L
                remainder--
            }
        }
        return base
    }

    private fun splitLineIntoExactUnitPrices(item: CartItem, totalCents: Long): List<FiscalReceiptItem> {
        val quantity = item.quantity.coerceAtLeast(1)
        val baseUnit = totalCents / quantity
        // Example: 1000 cents over 3 units gives 2 units at 3.33 and 1 unit at 3.34. The remainder
        // is always below quantity, so the base line is always produced.
        val remainder = (totalCents % quantity).toInt()
        val result = mutableListOf<FiscalReceiptItem>()

        val baseQuantity = quantity - remainder
        if (baseQuantity > 0) {
            result += fiscalItem(item, baseQuantity, baseUnit)
        }
        if (remainder > 0) {
            result += fiscalItem(item, remainder, baseUnit + 1L)
        }
        return result
    }

    private fun fiscalItem(item: CartItem, quantity: Int, unitCents: Long): FiscalReceiptItem {
        return FiscalReceiptItem(
            name = item.product.name,
            quantity = quantity.toDouble(),
            price = unitCents.toDouble() / 100.0,
            vatRate = item.product.vatRate
        )
    }
}
