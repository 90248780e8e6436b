/*
 * Lays out the cart screen's item list and checkout panel, side by side or stacked depending on
 * the space the enclosing box reports. Both layouts pass the same state and view-model actions,
 * differing only in sizing and in which payment and quantity callbacks they wrap. The caller owns
 * editingItem and showingGeneralDiscount. This code only sets them, to a tapped item or to true,
 * so the caller must show the matching dialogs and reset them.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.domain.CartItem

/**
 * An extension on BoxWithConstraintsScope, so maxWidth and maxHeight come from the enclosing
 * BoxWithConstraints, which must wrap every call.
 */
@Composable
internal fun BoxWithConstraintsScope.CartScreenPanels(
    role: DeviceRole,
    viewModel: CartViewModel,
    uiState: CartUiState,
    onOrderSubmitted: (orderNumber: String, sunmiStatus: String, fiscalStatus: String) -> Unit,
    editingItem: MutableState<CartItem?>,
    showingGeneralDiscount: MutableState<Boolean>
) {
    // Side-by-side panels on wide landscape screens, a scrollable stack otherwise.
    val wide = maxWidth >= 880.dp && maxWidth > maxHeight
    // For example, 1000×700 dp gives wide, 900×1200 dp gives stacked (portrait), and 860×500 dp
    // gives stacked (under 880).
    if (wide) {
        // At 1000 dp wide, 28 dp of padding and 14 dp of spacing leave 958 dp. The checkout takes
        // 390 dp, so the weighted item panel gets 568 dp.
        Row(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Items are locked while the cart is locked or loading. The edit callback only opens
            // the editor when the cart is unlocked and the device is not a kiosk.
            OrderItemsPanel(
                items = uiState.items,
                locked = uiState.isLocked || uiState.isLoading,
                editable = role != DeviceRole.KIOSK,
                onIncrease = CartIncreaseQtyWideRef(viewModel),
                onDecrease = CartDecreaseQtyWideRef(viewModel),
                onEdit = { if (!uiState.isLocked && role != DeviceRole.KIOSK) editingItem.value = it },
                modifier = Modifier.weight(1f)
            )
            // Confirm sends the order first, then fiscalizes the pending one. Both finishing actions
            // receive onOrderSubmitted, so either path reports the finished order the same way.
            CheckoutPanel(
                role = role,
                state = uiState,
                onMethodChange = CartSelectPaymentWideRef(viewModel),
                onSplitChange = CartSetSplitAmountsRef(viewModel),
                onConfirm = { if (uiState.pendingOrder == null) viewModel.confirmOrder() else viewModel.fiscalize(onOrderSubmitted) },
                onNonFiscal = { viewModel.finalizeWithoutFiscal(onOrderSubmitted) },
                onEditGeneralDiscount = { showingGeneralDiscount.value = true },
                modifier = Modifier.width(if (this@CartScreenPanels.maxWidth >= 1150.dp) 440.dp else 390.dp)
            )
        }
    } else {
        // The column scrolls vertically, so it cannot give children weights. The item panel gets a
        // 230–420 dp height range instead.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OrderItemsPanel(
                items = uiState.items,
                locked = uiState.isLocked || uiState.isLoading,
                editable = role != DeviceRole.KIOSK,
                onIncrease = CartIncreaseQtyStackedRef(viewModel),
                onDecrease = CartDecreaseQtyStackedRef(viewModel),
                onEdit = { if (!uiState.isLocked && role != DeviceRole.KIOSK) editingItem.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 230.dp, max = 420.dp)
            )
            // Checkout sits full width below the items, with the same confirm and finalize paths
            // as the wide layout.
            CheckoutPanel(
                role = role,
                state = uiState,
                onMethodChange = CartSelectPaymentStackedRef(viewModel),
                onSplitChange = CartSetSplitAmountsRef(viewModel),
                onConfirm = { if (uiState.pendingOrder == null) viewModel.confirmOrder() else viewModel.fiscalize(onOrderSubmitted) },
                onNonFiscal = { viewModel.finalizeWithoutFiscal(onOrderSubmitted) },
                onEditGeneralDiscount = { showingGeneralDiscount.value = true },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

}
