/*
 * Builds the POS home from the view model's state. It collects uiState, keeps local UI state (rail
 * tab, search text, dialog flags) in remembered holders, and derives the category chips, the
 * ranked product list and the search suggestions before handing them to PosHomeLayout. Category
 * taps, sync and settings go straight to the view model, whose next state recomposes everything
 * here. The two dialogs are emitted after the main column, and each one closes by clearing its own
 * flag. In compact mode a floating cart button stands in for the missing sale panel.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.s21.pos.data.local.PosInterfaceMode
import ro.s21.pos.data.local.PosProductSize
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.kiosk.KioskViewModel

/**
 * The POS home: the top bar, the category row, then the browser and sale panel laid out by
 * PosHomeLayout, with the settings and external price dialogs it opens.
 */
@Composable
fun PosHomeScreen(
    viewModel: KioskViewModel,
    onOpenCart: () -> Unit,
    onOpenAdminPin: () -> Unit,
    onlinePendingCount: Int,
    onOpenOnlineOrders: () -> Unit,
    onOpenSales: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED; the State holder itself is passed
    // down, so PosHomeLayout reads the latest value on each recomposition.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // These holders live only while this screen is in the composition. They are passed down as
    // holders so PosHomeLayout and the dialogs can write to them.
    val selectedTab = remember { mutableIntStateOf(0) }
    val showSettings = remember { mutableStateOf(false) }
    val showExternalFiscalization = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val state = uiState.value
    // Trimmed once here, so " pizza " and "pizza" rank alike and a search made only of spaces
    // counts as no search.
    val query = search.value.trim()

    // SGR deposits are never sold by hand, so they are left out of the grid and the search.
    val products = remember(state.products) { state.products.filterNot { it.isSgrDeposit } }
    // "Toate" is the all chip with id -1. Categories left without any visible product, for example
    // ones holding only SGR deposits, are dropped, and the rest keep their source order.
    val categories = remember(state.categories, products) {
        listOf(Category(id = -1, name = "Toate")) + state.categories.filter { c -> products.any { it.categoryId == c.id } }
    }
    // Without a search the selected category is shown (null and -1 mean all); a search looks in
    // every category, names starting with the text first.
    val rankedProducts = remember(products, state.selectedCategoryId, query) {
        val categoryId = state.selectedCategoryId
        when {
            // Matches come from every category. Example with "ap": "Cappuccino", "Apa plata" and
            // "Apple" all match; the true startsWith results sort first, then by name, giving "Apa
            // plata", "Apple", "Cappuccino".
            query.isNotEmpty() -> products.filter { it.name.contains(query, ignoreCase = true) }
                .sortedWith(compareByDescending<Product> { it.name.startsWith(query, ignoreCase = true) }.thenBy { it.name })
            categoryId == null || categoryId == -1 -> products
            else -> products.filter { it.categoryId == categoryId }
        }
    }
    // At most five suggestions, taken from the ranked list, so prefix matches fill them first;
    // with no search there are none.
    val suggestions = if (query.isEmpty()) emptyList() else rankedProducts.take(5)

    Column(Modifier.fillMaxSize().background(posBackground)) {
        BoxWithConstraints(Modifier.fillMaxWidth().background(posNavy)) {
            // External price is gated twice: the button is disabled on an empty cart, and the
            // callback checks the cart again before raising the dialog flag.
            PosTopBar(
                connectionMessage = state.message,
                offlinePendingCount = state.offlineOrdersCount,
                isSyncing = state.isLoading,
                onSync = viewModel::sync,
                onExternalPrice = { if (state.cartItems.isNotEmpty()) showExternalFiscalization.value = true },
                externalPriceEnabled = state.cartItems.isNotEmpty(),
                onSettings = { showSettings.value = true },
                onAdmin = onOpenAdminPin,
                restaurantName = state.restaurantName,
                locationName = state.locationName,
                viewModel = viewModel,
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected when its id equals selectedCategoryId, with null read as -1, so
            // "Toate" is highlighted until a category is picked. Chip keys are category ids, so
            // they must be unique.
            items(categories, key = { it.id }) { category ->
                val selected = category.id == (state.selectedCategoryId ?: -1)
                Surface(
                    modifier = Modifier.clickable { viewModel.selectCategory(category.id) },
                    shape = RoundedCornerShape(50),
                    color = if (selected) posCyan else Color.White,
                ) {
                    Text(
                        category.name,
                        color = if (selected) Color.White else posNavy,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                    )
                }
            }
        }
        // The weighted box gives PosHomeLayout the height left under the bar and the chips, and
        // its constraints also drive the expanded check below.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            PosHomeLayout(
                onlineOrdersCount = onlinePendingCount,
                onOnlineOrders = onOpenOnlineOrders,
                onSales = onOpenSales,
                onAdminAccess = onOpenAdminPin,
                selectedTab = selectedTab,
                showSettings = showSettings,
                uiState = uiState,
                search = search,
                suggestions = suggestions,
                rankedProducts = rankedProducts,
                viewModel = viewModel,
                onCheckout = onOpenCart,
                showExternalFiscalization = showExternalFiscalization,
            )
            // The compact layout has no sale panel, so the cart is reached from this button; the
            // check repeats PosHomeLayout's choice of layout.
            val expanded = when (state.posUiSettings.interfaceMode) {
                // The thresholds must stay in step with PosHomeLayout, e.g. AUTO at 1000×800 dp is
                // expanded, so no floating button is shown.
                PosInterfaceMode.AUTO -> maxWidth >= 900.dp && maxWidth > maxHeight
                PosInterfaceMode.COMPACT -> false
                PosInterfaceMode.EXPANDED -> maxWidth >= 720.dp
            }
            // Shown only in the compact layout and only while the cart holds at least one item.
            if (!expanded && state.cartCount > 0) {
                Button(
                    onClick = onOpenCart,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = posGreen),
                ) {
                    // Count and total side by side, e.g. 3 items worth 38.5 read "Coș (3) · 38,50
                    // lei".
                    Text("Coș (${state.cartCount}) · ${money(state.cartTotal)}", fontWeight = FontWeight.Black)
                }
            }
        }
    }

    // The dialog gets the current settings values. Each choice is written through the view model,
    // and the dialog shows the new choice only when the next state arrives.
    if (showSettings.value) {
        // Closing also resets the rail to tab 0, because rail tab 3 opens settings and would
        // otherwise stay highlighted.
        PosSettingsDialog(
            state.posUiSettings.productSize,
            state.posUiSettings.interfaceMode,
            state.posUiSettings.showProductImages,
            viewModel,
            onDismiss = {
                showSettings.value = false
                selectedTab.intValue = 0
            },
        )
    }
    // The dialog gets state.cartItems on every recomposition, so its list follows cart changes,
    // such as a restored price, while it is open.
    if (showExternalFiscalization.value) {
        ExternalPriceDialog(state.cartItems, viewModel, onDismiss = { showExternalFiscalization.value = false })
    }
}

/**
 * Three setting groups with no local state: each tap takes effect at once through the view model,
 * and "Închide" only dismisses.
 */
@Composable
private fun PosSettingsDialog(
    productSize: PosProductSize,
    interfaceMode: PosInterfaceMode,
    showProductImages: Boolean,
    viewModel: KioskViewModel,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Setări POS") },
        text = {
            Column {
                Text("Mărime produse", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Value–label pairs; a pill is marked when its value equals the current
                    // setting.
                    listOf(PosProductSize.SMALL to "Mic", PosProductSize.MEDIUM to "Mediu", PosProductSize.LARGE to "Mare").forEach { (value, label) ->
                        SettingChoice(label, productSize == value) { viewModel.setProductSize(value) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Mod interfață", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(PosInterfaceMode.AUTO to "Auto", PosInterfaceMode.COMPACT to "Compact", PosInterfaceMode.EXPANDED to "Extins").forEach { (value, label) ->
                        SettingChoice(label, interfaceMode == value) { viewModel.setInterfaceMode(value) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Imagini produse", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The switch's new value goes straight to setShowProductImages.
                    Switch(checked = showProductImages, onCheckedChange = viewModel::setShowProductImages)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Închide") } },
    )
}

/**
 * The same pill look as the category chips, but unselected pills use posBackground so they stand
 * out on the dialog surface.
 */
@Composable
private fun SettingChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) posCyan else posBackground,
    ) {
        Text(
            label,
            color = if (selected) Color.White else posNavy,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

/**
 * The external price of one line: pick a line, give its unit price and channel. A line already on
 * an external price can be restored to its original price.
 */
@Composable
private fun ExternalPriceDialog(
    cartItems: List<ro.s21.pos.domain.CartItem>,
    viewModel: KioskViewModel,
    onDismiss: () -> Unit,
) {
    // Selection and inputs are local to the dialog, and they start empty each time it opens,
    // because the dialog leaves the composition whenever its flag is false.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var price by remember { mutableStateOf("") }
    var channel by remember { mutableStateOf("") }
    // A comma is accepted as the decimal separator, so "12,5" parses to 12.5; text that does not
    // parse gives null, which disables "Aplică".
    val unitPrice = price.replace(',', '.').toDoubleOrNull()
    // "Aplică" needs a selected line and a parsed price, while the channel may stay empty.
    // Applying sets the price and closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Preț extern") },
        text = {
            Column {
                // Deposit lines are left out of the list, and a line is selected by its product
                // id.
                cartItems.filterNot { it.product.isSgrDeposit }.forEach { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (selectedId == item.product.id) posCyan.copy(alpha = 0.15f) else Color.Transparent)
                            .clickable { selectedId = item.product.id }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.product.name, fontWeight = FontWeight.Bold)
                            Text(money(item.product.price) + (item.externalChannel?.let { " · $it" } ?: ""))
                        }
                        // Restore appears only on lines that have an originalUnitPrice, and it
                        // applies at once without closing the dialog.
                        if (item.originalUnitPrice != null) {
                            TextButton(onClick = { viewModel.restoreOriginalPrice(item.product.id) }) { Text("Restabilește") }
                        }
                    }
                }
                // The fields appear once a line is picked; picking another line keeps the price
                // and channel already typed.
                if (selectedId != null) {
                    OutlinedTextField(value = price, onValueChange = { price = it }, label = { Text("Preț unitar") }, singleLine = true)
                    OutlinedTextField(value = channel, onValueChange = { channel = it }, label = { Text("Canal") }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selectedId != null && unitPrice != null,
                onClick = {
                    viewModel.setExternalPrice(selectedId ?: return@TextButton, unitPrice ?: return@TextButton, channel)
                    onDismiss()
                },
            ) { Text("Aplică") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Închide") } },
    )
}
