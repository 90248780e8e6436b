package ro.s21.pos.ui.cart

/**
 * Same forwarding as CartDecreaseQtyRef: each Int goes straight to decreaseQty.
 */
internal class CartDecreaseQtyRef2(
    private val viewModel: CartViewModel,
) : (Int) -> Unit {
    override fun invoke(
        it: Int,
    ) {
        viewModel.decreaseQty(it)
    }
}
