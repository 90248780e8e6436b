/*
 * Screen state for the online orders list; a non-null editor means one order is open for editing.
 */
package ro.s21.pos.ui.online

import ro.s21.pos.data.remote.OnlineOrderData

data class OnlineOrdersUiState(
    val orders: List<OnlineOrderData> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val newOrdersCount: Int = 0,
    val workingOrderId: Int? = null,
    val editor: OnlineOrderEditorState? = null
)
