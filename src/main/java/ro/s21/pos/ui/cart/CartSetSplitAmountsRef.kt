/*
 * Wraps setSplitAmounts as a two-Double callback, passing first and second in the same order.
 */
package ro.s21.pos.ui.cart

internal class CartSetSplitAmountsRef(
    private val viewModel: CartViewModel,
) : (Double, Double) -> Unit {
    override fun invoke(
        first: Double,
        second: Double,
    ) {
        viewModel.setSplitAmounts(first, second)
    }
}
