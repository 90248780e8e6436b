/*
 * Adapts the view model's confirmOrder into a no-argument callback for composables.
 */
package ro.s21.pos.ui.cart

internal class CartConfirmOrderRef(
    private val viewModel: CartViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOrder()
    }
}
