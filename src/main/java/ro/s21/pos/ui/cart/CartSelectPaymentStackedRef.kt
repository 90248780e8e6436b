package ro.s21.pos.ui.cart

/**
 * Same forwarding as CartSelectPaymentWideRef: each String goes straight to selectPayment.
 */
internal class CartSelectPaymentStackedRef(
    private val viewModel: CartViewModel,
) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.selectPayment(it)
    }
}
