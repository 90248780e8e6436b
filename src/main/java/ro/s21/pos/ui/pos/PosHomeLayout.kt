/*
 * Lays out the point-of-sale home screen from the space its enclosing BoxWithConstraints reports:
 * an optional navigation rail, then either a product browser beside a current-sale panel or the
 * browser alone. Tab picks are written into the shared selectedTab state and then mapped to
 * callbacks. Search text flows through the search state, and cart edits go to KioskViewModel. The
 * settings and external fiscalization dialogs are opened only by setting their Boolean states to
 * true. Every layout choice is recomputed from maxWidth, maxHeight and the interface mode on each
 * composition.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.s21.pos.data.local.PosInterfaceMode
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.kiosk.KioskUiState
import ro.s21.pos.ui.kiosk.KioskViewModel

@Composable
internal fun BoxWithConstraintsScope.PosHomeLayout(
    onlineOrdersCount: Int,
    onOnlineOrders: () -> Unit,
    onSales: () -> Unit,
    onAdminAccess: () -> Unit,
    selectedTab: MutableIntState,
    showSettings: MutableState<Boolean>,
    uiState: State<KioskUiState>,
    search: MutableState<String>,
    suggestions: List<Product>,
    rankedProducts: List<Product>,
    viewModel: KioskViewModel,
    onCheckout: () -> Unit,
    showExternalFiscalization: MutableState<Boolean>
) {
    val availableWidth = maxWidth
    val availableHeight = maxHeight
    // The rail appears only from 1000dp up, so a 950dp landscape screen can get the expanded
    // layout with no rail.
    val useSideNavigation = availableWidth >= 1000.dp
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (useSideNavigation) {
            PosNavigationRail(
                selectedTab = selectedTab.intValue,
                onlineOrdersCount = onlineOrdersCount,
                onTabSelected = { tab ->
                    selectedTab.intValue = tab
                    when (tab) {
                        1 -> onOnlineOrders()
                        2 -> onSales()
                        3 -> showSettings.value = true
                        4 -> onAdminAccess()
                    }
                }
            )
        }

        // Width alone is not enough: a 960x1280dp portrait screen fails the width > height test,
        // so AUTO falls back to the single-column layout.
        val wideLayout = availableWidth >= 900.dp && availableWidth > availableHeight
        val interfaceMode = uiState.value.posUiSettings.interfaceMode
        val expandedInterface = when (interfaceMode) {
            PosInterfaceMode.AUTO -> wideLayout
            PosInterfaceMode.COMPACT -> false
            // EXPANDED is still bounded by 720dp; a 600dp-wide screen gets the compact layout even
            // with this setting.
            PosInterfaceMode.EXPANDED -> availableWidth >= 720.dp
        }

        if (expandedInterface) {
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                ProductBrowser(
                    modifier = Modifier.weight(1f),
                    search = search.value,
                    onSearchChange = { search.value = it },
                    suggestions = suggestions,
                    products = rankedProducts,
                    isLoading = uiState.value.isLoading,
                    productSize = uiState.value.posUiSettings.productSize,
                    showProductImages = uiState.value.posUiSettings.showProductImages,
                    onAddProduct = viewModel::addToCart
                )
                // The panel is fixed at 390dp from 1200dp width up and 340dp below. The browser's
                // weight(1f) absorbs whatever width remains after the rail and the panel.
                CurrentSalePanel(
                    modifier = Modifier.width(if (availableWidth >= 1200.dp) 390.dp else 340.dp),
                    cartItems = uiState.value.cartItems,
                    cartRevision = uiState.value.cartRevision,
                    total = uiState.value.cartTotal,
                    onAdd = viewModel::addToCart,
                    onRemove = { viewModel.removeFromCart(it.product.id) },
                    onClearCart = viewModel::clearCart,
                    onExternalFiscalization = { showExternalFiscalization.value = true },
                    onCheckout = onCheckout
                )
            }
        } else {
            // This branch composes no cart panel, so its total, clear, fiscalization and checkout
            // actions are not shown here.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ProductBrowser(
                    modifier = Modifier.weight(1f),
                    search = search.value,
                    onSearchChange = { search.value = it },
                    suggestions = suggestions,
                    products = rankedProducts,
                    isLoading = uiState.value.isLoading,
                    productSize = uiState.value.posUiSettings.productSize,
                    showProductImages = uiState.value.posUiSettings.showProductImages,
                    onAddProduct = viewModel::addToCart
                )
            }
        }
    }
}
