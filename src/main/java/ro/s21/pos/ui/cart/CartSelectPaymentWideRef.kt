/*
 * Wraps selectPayment as a (String) -> Unit callback, forwarding each String unchanged.
 */
package ro.s21.pos.ui.cart

internal class CartSelectPaymentWideRef(
    private val viewModel: CartViewModel,
) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.selectPayment(it)
    }
}
