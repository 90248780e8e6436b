/*
 * Renders the kiosk's menu area inside a width-aware box, choosing between a loading spinner, the
 * full menu and an empty state from the current view-model state. In the menu layout a category
 * sidebar sits beside a header and a product grid whose column count follows the available width.
 * Category taps go back to the view model, while the featured header item and product cards only
 * write the tapped product into the caller-owned detail state. Categories and products arrive
 * already prepared by the caller, so this code only displays them.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.theme.S21Brand

/**
 * Declared on BoxWithConstraintsScope so that maxWidth and Modifier.align are available here.
 */
@Composable
internal fun BoxWithConstraintsScope.KioskMenuContent(
    viewModel: KioskViewModel,
    uiState: State<KioskUiState>,
    displayCategories: List<Category>,
    filteredProducts: List<Product>,
    selectedProductForDetail: MutableState<Product?>,
) {
    // The spinner appears only while loading with no products yet, so a reload keeps an existing
    // menu on screen; a finished load with no products falls through to the empty state.
    when {
        uiState.value.isLoading && uiState.value.products.isEmpty() -> {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = S21Brand.Cyan,
            )
        }
        uiState.value.products.isNotEmpty() -> {
            // For example, 1600dp gives 4 columns, 1200dp gives 3 and 800dp gives 2.
            val desktopLayout = maxWidth >= 1500.dp
            // Menu grid columns chosen by available width
            val gridColumns = if (desktopLayout) 4 else if (maxWidth >= 960.dp) 3 else 2
            // With no selected category, -1 is used, so the lookup below normally finds nothing
            // and the header shows the generic title.
            val activeCategoryId = uiState.value.selectedCategoryId ?: -1

            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Left Sidebar
                CategorySidebar(
                    categories = displayCategories,
                    selectedCategoryId = activeCategoryId,
                    onSelect = { category ->
                        viewModel.selectCategory(category.id)
                    }
                )

                // Main Content
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    val activeCategory = displayCategories.find { it.id == activeCategoryId }
                    
                    // The first filtered product is featured and is null when the filter leaves
                    // nothing.
                    MenuSectionHeader(
                        categoryName = activeCategory?.name ?: "Descoperă meniul",
                        productCount = filteredProducts.size,
                        featured = filteredProducts.firstOrNull(),
                        connectionMessage = uiState.value.message,
                        onFeaturedClick = { selectedProductForDetail.value = it }
                    )

                    LazyVerticalGrid(
                        columns = GridCells.Fixed(gridColumns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 18.dp, top = 5.dp, end = 18.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp),
                        horizontalArrangement = Arrangement.spacedBy(15.dp)
                    ) {
                        // Keying by product id lets the grid keep each card's identity when
                        // filtering changes the list; Compose rejects duplicate keys, so product
                        // ids must be unique.
                        items(
                            filteredProducts,
                            key = { it.id }
                        ) { product ->
                            ProductCard(
                                product = product,
                                onAddClick = { selectedProductForDetail.value = product }
                            )
                        }
                    }
                }
            }
        }
        else -> {
            // The view model's sync method is passed as the empty state's action.
            EmptyKiosk(viewModel::sync)
        }
    }
}
