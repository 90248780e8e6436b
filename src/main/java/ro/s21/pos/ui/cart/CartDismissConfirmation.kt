/*
 * Exposes dismissConfirmation as a no-argument callback; each invoke forwards one call.
 */
package ro.s21.pos.ui.cart

internal class CartDismissConfirmation(
    private val viewModel: CartViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissConfirmation()
    }
}
