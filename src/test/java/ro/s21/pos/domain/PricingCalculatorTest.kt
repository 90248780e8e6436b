/*
 * Runs one cart through OrderRepository and then PricingCalculator, checking the SGR deposit line,
 * a per-item discount and a general discount together.
 */
package ro.s21.pos.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class PricingCalculatorTest {
    @Test fun itemAndGeneralDiscountsWithSgrDepositLine() {
        val bottle = Product(1, 1, "Apă", "", price = 10.0, vatRate = 11.0, sgrEnabled = true, sgrValue = 0.5)
        val pizza = Product(2, 1, "Pizza", "", price = 20.0, vatRate = 21.0)
        // OrderRepository is a shared object, so the cart is cleared before and after the test to
        // keep other tests' items out.
        OrderRepository.clearCart()
        OrderRepository.addToCart(bottle)
        OrderRepository.addToCart(bottle)
        OrderRepository.addToCart(pizza)
        OrderRepository.updateItemDetails(2, null, discountPercent = 10.0, discountAmount = 1.0, discountReason = "promo")

        val items = OrderRepository.cartItems.value
        // The deposit line follows the SGR-enabled units: 2 × 0.50, no VAT, last in the cart.
        val deposit = items.last()
        assertEquals(true, deposit.product.isSgrDeposit)
        assertEquals(2, deposit.quantity)
        assertEquals(1.0, deposit.total, 0.0)
        // Pizza costs 20; less 10% it is 18, and then 1 off gives 17.
        assertEquals(17.0, items.single { it.product.id == 2 }.total, 0.0)

        // 41 raw, 38 after the line discount, then 10% (34.20) and 5 off.
        val totals = PricingCalculator.calculate(items, generalDiscountPercent = 10.0, generalDiscountAmount = 5.0)
        // The first five values trace as 41 raw, 3 of line discount, 8.8 general (3.80 + 5), 11.8
        // in all, and 29.2 to pay.
        assertEquals(CartTotals(41.0, 3.0, 8.8, 11.8, 29.2, 3.79), totals)
        OrderRepository.clearCart()
    }
}
