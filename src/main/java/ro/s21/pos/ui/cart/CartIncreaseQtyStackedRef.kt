package ro.s21.pos.ui.cart

import ro.s21.pos.domain.Product

/**
 * Same forwarding as CartIncreaseQtyWideRef: each Product goes straight to increaseQty.
 */
internal class CartIncreaseQtyStackedRef(
    private val viewModel: CartViewModel,
) : (Product) -> Unit {
    override fun invoke(
        it: Product,
    ) {
        viewModel.increaseQty(it)
    }
}
