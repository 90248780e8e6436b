package ro.s21.pos.ui.cart

/**
 * Same forwarding as CartSelectPaymentRef: each String goes straight to selectPayment.
 */
internal class CartSelectPaymentRef2(
    private val viewModel: CartViewModel,
) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.selectPayment(it)
    }
}
