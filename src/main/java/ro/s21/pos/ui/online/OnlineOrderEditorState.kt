/*
 * Snapshot of the order editor: the fetched order plus its edited lines, with the order total and
 * discount summed from each line's values and rounded again.
 */
package ro.s21.pos.ui.online

import ro.s21.pos.data.remote.OnlineOrderData
import ro.s21.pos.domain.Money

data class OnlineOrderEditorState(
    val original: OnlineOrderData,
    val items: List<EditableOnlineOrderItem>,
    val paymentMethod: String,
    val isSaving: Boolean = false,
    val isFiscalizing: Boolean = false,
    val error: String? = null,
    val notice: String? = null
) {
    val total: Double get() = Money.round(items.sumOf { it.total })
    val discountTotal: Double get() = Money.round(items.sumOf { it.lineDiscount })
    /**
     * The status match ignores case.
     */
    val isFiscalized: Boolean get() = original.fiscal_status.equals("SUCCESS", ignoreCase = true)
}
