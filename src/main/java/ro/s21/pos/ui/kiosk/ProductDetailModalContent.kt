package ro.s21.pos.ui.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ro.s21.pos.domain.Product
import ro.s21.pos.ui.theme.S21Brand

/**
 * The kiosk's product detail dialog. It holds the quantity (starting at 1) and the ids of the
 * recommendations already added, both fresh for each product.
 */
@Composable
fun ProductDetailModal(
    product: Product,
    recommendations: List<Product>,
    onDismiss: () -> Unit,
    onAddToCart: (Int) -> Unit,
    onAddRecommendation: (Product) -> Unit
) {
    val quantity = remember(product.id) { mutableStateOf(1) }
    val addedRecommendations = remember(product.id) { mutableStateOf(emptySet<Int>()) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ProductDetailModalContent(
            product = product,
            recommendations = recommendations,
            quantity = quantity,
            addedRecommendations = addedRecommendations,
            onAddRecommendation = onAddRecommendation,
            onAddToCart = onAddToCart,
            onDismiss = onDismiss
        )
    }
}

/**
 * Quantity and the set of added recommendations are state owned by the caller, so they persist
 * across recompositions of this content and the caller sees every change.
 */
@Composable
fun ProductDetailModalContent(
    product: Product,
    recommendations: List<Product>,
    quantity: MutableState<Int>,
    addedRecommendations: MutableState<Set<Int>>,
    onAddRecommendation: (Product) -> Unit,
    onAddToCart: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF192B55), Color(0xFF09152B), S21Brand.Ink),
                    radius = 1_500f
                )
            )
    ) {
        // The 5dp spectrum strip sits at the top edge under the padded column, which is declared
        // after it and so draws over it.
        Box(Modifier.fillMaxWidth().height(5.dp).background(S21Brand.SpectrumBrush).align(Alignment.TopCenter))
        Column(Modifier.fillMaxSize().padding(start = 26.dp, top = 24.dp, end = 26.dp, bottom = 22.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // Weight 1 lets the title take all the width the 52dp close button leaves, so a
                // long name ellipsizes instead of pushing the button off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        product.name,
                        color = Color.White,
                        fontSize = 31.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 34.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (product.badges.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        // At most three badges, kept to one line.
                        Text(
                            product.badges.take(3).joinToString("  •  "),
                            color = S21Brand.Orange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(52.dp).background(Color.White.copy(0.09f), CircleShape)
                ) {
                    Icon(Icons.Filled.Close, null, tint = Color.White)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The fixed 438dp height gives the image panel and the details column the same height;
            // weights of 1.02 and 0.98 make the image slightly wider.
            Row(
                Modifier.fillMaxWidth().height(438.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                ProductImagePanel(product, Modifier.weight(1.02f).fillMaxHeight())
                Column(Modifier.weight(0.98f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
                    // Keyed on the raw description, so compaction reruns only when the text
                    // changes; a blank result drops both the text and its spacer.
                    val fullDescription = remember(product.description) { compactProductDescription(product.description) }
                    if (fullDescription.isNotBlank()) {
                        Text(
                            fullDescription,
                            color = Color.White.copy(alpha = 0.74f),
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(12.dp))
                    }

                    if (product.allergens.isNotEmpty()) {
                        Text("Alergeni", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // Only the first eight allergens are shown, recomputed only when the
                        // allergen list changes.
                        val visibleAllergens = remember(product.allergens) { product.allergens.take(8) }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            items(visibleAllergens.size) { index -> AllergenChip(visibleAllergens[index]) }
                        }
                        Spacer(Modifier.height(14.dp))
                    }

                    Text("Cantitate", color = Color.White.copy(0.78f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(9.dp))
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White.copy(alpha = 0.055f),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                    ) {
                        QuantityStepper(quantity)
                    }
                    Spacer(Modifier.height(14.dp))
                    // Reading quantity.value here makes this total recompose whenever the stepper
                    // changes it; for a price of 12 and a quantity of 3, formatLei receives 36.
                    Text(
                        formatLei(product.price * quantity.value),
                        color = S21Brand.Cyan,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 38.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // The lambda reads quantity.value when the button is clicked, not when it is
                    // composed, so the cart always gets the stepper's current count.
                    PremiumAddToCartButton(
                        onClick = { onAddToCart(quantity.value) },
                        modifier = Modifier.fillMaxWidth().height(66.dp)
                    )
                }
            }

            // With no recommendations, the panel and its spacer are left out entirely.
            if (recommendations.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFF0C1932).copy(alpha = 0.94f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.075f))
                ) {
                    RecommendationsSection(recommendations, addedRecommendations, onAddRecommendation)
                }
            }
        }
    }
}

@Composable
internal fun ProductImagePanel(product: Product, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        color = Color(0xFF0B1830),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(listOf(Color(0xFF203862), Color(0xFF0B1830), Color(0xFF050C19)), radius = 900f)
            ),
            contentAlignment = Alignment.Center
        ) {
            // Without an image the panel shows the faded brand text, as the product card does.
            if (product.imageUrl.isNullOrBlank()) {
                Text("S21", color = Color.White.copy(alpha = 0.15f), fontSize = 80.sp, fontWeight = FontWeight.Black)
            } else {
                KioskProductImage(product)
            }
        }
    }
}

/** Line breaks and runs of spaces become single spaces, so the text fits the details column. */
internal fun compactProductDescription(description: String): String =
    description.replace(Regex("\\s+"), " ").trim()

@Composable
internal fun AllergenChip(allergen: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = S21Brand.Orange.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, S21Brand.Orange.copy(alpha = 0.4f))
    ) {
        Text(
            allergen,
            color = S21Brand.Orange,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp)
        )
    }
}

/** Minus and plus around the count; the quantity stays between 1 and 99. */
@Composable
internal fun QuantityStepper(quantity: MutableState<Int>) {
    Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = { quantity.value = (quantity.value - 1).coerceAtLeast(1) },
            modifier = Modifier.size(48.dp).background(Color.White.copy(0.09f), CircleShape)
        ) {
            Icon(Icons.Filled.Remove, contentDescription = "Scade", tint = Color.White)
        }
        Text(
            quantity.value.toString(),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 22.dp)
        )
        IconButton(
            onClick = { quantity.value = (quantity.value + 1).coerceAtMost(99) },
            modifier = Modifier.size(48.dp).background(S21Brand.Magenta, CircleShape)
        ) {
            Icon(Icons.Filled.Add, contentDescription = "Adaugă", tint = Color.White)
        }
    }
}

@Composable
internal fun PremiumAddToCartButton(onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.horizontalGradient(listOf(S21Brand.Magenta, S21Brand.Purple, Color(0xFFB238FF))))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.ShoppingCart, contentDescription = null, tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Text("ADAUGĂ ÎN COȘ", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
    }
}
