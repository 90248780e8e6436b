/*
 * Renders a starred header above a horizontal row of at most five product cards, each showing an
 * image, name and price, that can be tapped once to add that product. The caller owns a
 * MutableState set of added product ids. Each card reads that set to choose its colors and icon. A
 * tap writes the product id into the set and then calls the caller's callback.
 * RecommendationsSection builds the row's content through recommendationItems, which emits one
 * RecommendationItem per visible product, keyed by product id.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.theme.S21Brand

@Composable
internal fun RecommendationsSection(
    recommendations: List<Product>,
    addedRecommendations: MutableState<Set<Int>>,
    onAddRecommendation: (Product) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = S21Brand.Orange,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text("S-ar putea să îți placă și", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text("Completează comanda rapid", color = S21Brand.Muted, fontSize = 11.sp)
            }
        }
        Spacer(modifier = Modifier.height(11.dp))
        // Recommendations beyond the first five are never laid out, so a long list still yields a
        // short, fixed-length row.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            content = remember(recommendations, addedRecommendations, onAddRecommendation) {
                recommendationItems(
                    recommendations = recommendations,
                    addedRecommendations = addedRecommendations,
                    onAddRecommendation = onAddRecommendation,
                )
            },
        )
    }
}

private fun recommendationItems(
    recommendations: List<Product>,
    addedRecommendations: MutableState<Set<Int>>,
    onAddRecommendation: (Product) -> Unit,
): LazyListScope.() -> Unit {
    return {
        // At most five recommendations are shown
        val visibleItems = recommendations.take(5)
        // Keying by product id keeps each card's composition attached to its product when the list
        // reorders; LazyRow rejects duplicate keys, so the first five products must have distinct
        // ids.
        items(
            count = visibleItems.size,
            key = { visibleItems[it].id },
        ) { index ->
            RecommendationItem(
                recommendations = visibleItems,
                index = index,
                addedRecommendations = addedRecommendations,
                onAddRecommendation = onAddRecommendation,
            )
        }
    }
}

/**
 * One recommendation card. A tap adds the product once: its id joins the added set, the card
 * shows a check mark, and further taps do nothing.
 */
@Composable
internal fun RecommendationItem(
    recommendations: List<Product>,
    index: Int,
    addedRecommendations: MutableState<Set<Int>>,
    onAddRecommendation: (Product) -> Unit,
) {
    // The index always comes from items() over this same list, so it stays in range.
    val product = recommendations[index]
    // Reading .value subscribes this card to the set, so the card recomposes as soon as its id is
    // added.
    val added = product.id in addedRecommendations.value
    // The clip is applied before clickable so the press ripple follows the rounded corners; once
    // added is true, clickable is disabled and taps are ignored.
    Surface(
        modifier = Modifier
            .width(214.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = !added) {
                // A new set is assigned rather than mutated in place, so the state write is
                // observed. The state is updated before the callback runs, so the callback already
                // sees the id as added.
                addedRecommendations.value = addedRecommendations.value + product.id
                onAddRecommendation(product)
            },
        shape = RoundedCornerShape(18.dp),
        color = if (added) S21Brand.Mint.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f),
        border = BorderStroke(1.dp, if (added) S21Brand.Mint else Color.White.copy(alpha = 0.08f)),
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.size(52.dp), RoundedCornerShape(12.dp), S21Brand.Ink) {
                KioskProductImage(product)
            }
            Spacer(modifier = Modifier.width(9.dp))
            // The weight gives the text column whatever width remains in the card: 214 minus 16
            // padding, 52 image, 9 spacer and 22 icon leaves 115dp. A long name is cut to one
            // ellipsized line instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    product.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(formatLei(product.price), color = S21Brand.Cyan, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            // The content description changes along with the icon, so accessibility services
            // report the added state, not just the visual check mark.
            Icon(
                imageVector = if (added) Icons.Filled.Check else Icons.Filled.Add,
                contentDescription = if (added) "Adăugat" else "Adaugă",
                tint = if (added) S21Brand.Mint else Color.White,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
