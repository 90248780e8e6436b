/*
 * Lays out the product side of the POS screen as one column: a search field, an optional
 * suggestion panel, and a box that fills the rest with a spinner, an empty message or an adaptive
 * product grid. The caller owns all state. Search text comes in as search, and every edit goes
 * back out through onSearchChange, including the clear button and a suggestion tap. Suggestion
 * rows and grid tiles both report taps through onAddProduct, while productSize only sets tile
 * width and image height.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ro.s21.pos.data.local.PosProductSize
import ro.s21.pos.domain.Product

/**
 * The POS product side: the search field with its suggestions over the product grid. A tap on a
 * product or on a suggestion adds it to the sale; a suggestion also clears the search.
 */
@Composable
internal fun ProductBrowser(
    modifier: Modifier,
    search: String,
    onSearchChange: (String) -> Unit,
    suggestions: List<Product>,
    products: List<Product>,
    isLoading: Boolean,
    productSize: PosProductSize,
    showProductImages: Boolean,
    onAddProduct: (Product) -> Unit,
) {
    // The tile's minimum width and image height follow the product size setting.
    val (minTileWidth, imageHeight) = when (productSize) {
        // Adaptive columns fit as many tiles of at least this width as the row allows, each
        // stretched to share the row. For example, about 500dp of grid width with MEDIUM gives
        // (500 + 10) / (156 + 10), so 3 columns.
        PosProductSize.SMALL -> 120.dp to 64.dp
        PosProductSize.MEDIUM -> 156.dp to 92.dp
        PosProductSize.LARGE -> 204.dp to 128.dp
    }
    Column(modifier.fillMaxSize().background(posBackground).padding(12.dp)) {
        OutlinedTextField(
            value = search,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Caută produs") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (search.isNotEmpty()) {
                    // Clearing goes through the same callback as typing, so the caller receives an
                    // empty string just as if the text had been deleted by hand.
                    IconButton(onClick = { onSearchChange("") }) { Icon(Icons.Default.Clear, contentDescription = "Șterge căutarea") }
                }
            },
        )
        // The panel sits inside the column rather than in a popup, so a non-empty suggestion list
        // pushes the grid down instead of covering it.
        if (suggestions.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                shadowElevation = 6.dp,
            ) {
                Column {
                    suggestions.forEach { product ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The product is added first and the search is reset second;
                                    // both changes are left to the caller's state.
                                    onAddProduct(product)
                                    onSearchChange("")
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name takes the leftover width and is cut to one line with an
                            // ellipsis, so the price always keeps its room at the end of the row.
                            Text(product.name, color = posNavy, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(money(product.price), color = posCyan, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // weight(1f) gives this box whatever height is left after the search field and any
        // suggestions.
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 10.dp)) {
            when {
                // The spinner shows only while loading with nothing yet to display, so a reload
                // keeps the current grid on screen. An empty list that is not loading falls
                // through to the message.
                isLoading && products.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = posCyan)
                products.isEmpty() -> Text("Niciun produs", color = posNavy.copy(alpha = 0.6f), modifier = Modifier.align(Alignment.Center))
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minTileWidth),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Ids are lazy grid keys, which must be unique, so two products sharing an id
                    // here would break the grid. Clipping before clickable keeps the press ripple
                    // inside the rounded 16dp corners.
                    items(products, key = { it.id }) { product ->
                        Surface(
                            modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onAddProduct(product) },
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White,
                            shadowElevation = 2.dp,
                        ) {
                            Column(Modifier.padding(8.dp)) {
                                // The image appears only when images are on and the URL is
                                // non-blank, so tiles without one are shorter than their
                                // neighbours.
                                if (showProductImages && !product.imageUrl.isNullOrBlank()) {
                                    // Fit scales the whole picture into the full-width by
                                    // imageHeight box without cropping, which can leave empty
                                    // bands.
                                    AsyncImage(
                                        model = product.imageUrl,
                                        contentDescription = product.name,
                                        modifier = Modifier.fillMaxWidth().height(imageHeight),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                // Capping names at two lines keeps a long name from making one
                                // tile much taller than the rest.
                                Text(product.name, color = posNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(money(product.price), color = posCyan, fontSize = 14.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
        }
    }
}
