/*
 * Wraps decreaseQty as an (Int) -> Unit callback, forwarding each Int unchanged.
 */
package ro.s21.pos.ui.cart

internal class CartDecreaseQtyWideRef(
    private val viewModel: CartViewModel,
) : (Int) -> Unit {
    override fun invoke(
        it: Int,
    ) {
        viewModel.decreaseQty(it)
    }
}
