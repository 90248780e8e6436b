package ro.s21.pos.ui.cart

/**
 * Same forwarding as CartDecreaseQtyWideRef: each Int goes straight to decreaseQty.
 */
internal class CartDecreaseQtyStackedRef(
    private val viewModel: CartViewModel,
) : (Int) -> Unit {
    override fun invoke(
        it: Int,
    ) {
        viewModel.decreaseQty(it)
    }
}
