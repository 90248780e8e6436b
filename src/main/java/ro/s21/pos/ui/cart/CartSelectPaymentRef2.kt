package ro.s21.pos.ui.cart

/**
 * Same forwarding as CartSelectPaymentRef: each String goes straight to selectPayment.
 */
private class CartSelectPaymentRef2(
    private val viewModel: CartViewModel,
) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.selectPayment(it)
    }
}
