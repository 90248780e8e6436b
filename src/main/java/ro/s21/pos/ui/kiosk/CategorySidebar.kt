/*
 * Draws a 138dp-wide scrolling column of category tabs over a translucent navy background. Each
 * tab shows the category's icon loaded by Coil, or the first letter of its name when there is no
 * icon, with the name below. The selection lives with the caller. A tap only calls onSelect, and
 * the highlight moves only when the caller passes a new selectedCategoryId.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ro.s21.pos.domain.Category
import ro.s21.pos.ui.theme.S21Brand

/**
 * The kiosk's left column of category tabs ("Toate" first, as the caller builds the list). The tab
 * whose id equals selectedCategoryId is highlighted.
 */
@Composable
internal fun CategorySidebar(
    categories: List<Category>,
    selectedCategoryId: Int,
    onSelect: (Category) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .width(138.dp)
            .fillMaxHeight()
            .background(S21Brand.Navy.copy(alpha = 0.72f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Tabs are keyed by category id, so ids must be unique in the list, or LazyColumn rejects
        // them.
        items(categories, key = { it.id }) { category ->
            val selected = category.id == selectedCategoryId
            // clip comes before clickable so the touch ripple stays inside the rounded corners. A
            // selected tab gets a magenta tint and a solid magenta border; the others get the
            // panel color and a faint white border.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .clickable { onSelect(category) },
                shape = RoundedCornerShape(18.dp),
                color = if (selected) S21Brand.Magenta.copy(alpha = 0.18f) else S21Brand.Panel,
                border = BorderStroke(1.dp, if (selected) S21Brand.Magenta else Color.White.copy(alpha = 0.06f))
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fixed 62dp tile keeps every tab the same height for its image part,
                    // whether it shows a picture or a letter.
                    Box(
                        modifier = Modifier
                            .size(62.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(S21Brand.Ink),
                        contentAlignment = Alignment.Center
                    ) {
                        val icon = category.icon
                        // A null or blank icon string falls back to the letter, so a
                        // whitespace-only value never reaches the image loader.
                        if (!icon.isNullOrBlank()) {
                            AsyncImage(
                                model = icon,
                                contentDescription = category.name,
                                modifier = Modifier.fillMaxSize().padding(4.dp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // take(1) on an empty name gives an empty string, which leaves the
                            // tile blank.
                            Text(category.name.take(1).uppercase(), color = S21Brand.Cyan, fontSize = 24.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Names are limited to two centred lines with an ellipsis. They are white when
                    // selected and muted otherwise.
                    Text(
                        text = category.name,
                        color = if (selected) Color.White else S21Brand.Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
