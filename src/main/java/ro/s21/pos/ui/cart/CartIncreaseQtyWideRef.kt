/*
 * Wraps increaseQty as a (Product) -> Unit callback; each invoked Product is passed straight
 * through.
 */
package ro.s21.pos.ui.cart

import ro.s21.pos.domain.Product

internal class CartIncreaseQtyWideRef(
    private val viewModel: CartViewModel,
) : (Product) -> Unit {
    override fun invoke(
        it: Product,
    ) {
        viewModel.increaseQty(it)
    }
}
