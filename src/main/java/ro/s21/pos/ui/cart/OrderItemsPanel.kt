/*
 * Renders the cart as a white card: a header with the total unit count, an empty-cart message when
 * there are no lines, then one lazily built row per CartItem. The panel holds no state of its own.
 * Each change goes back through a callback: decrease sends only the product id, increase sends the
 * whole Product, and edit sends the full line. The caller updates the list, and the rows recompose
 * from it.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.pos.money
import ro.s21.pos.ui.pos.posCyan
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

/**
 * The cart lines with their quantity steppers. locked disables every change; editable adds the
 * edit button that opens a line's note and discount.
 */
@Composable
internal fun OrderItemsPanel(
    items: List<CartItem>,
    locked: Boolean,
    editable: Boolean,
    onIncrease: (Product) -> Unit,
    onDecrease: (Int) -> Unit,
    onEdit: (CartItem) -> Unit,
    modifier: Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(22.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            // The count adds up quantities rather than lines, so two lines of 3 and 1 show
            // "Produse (4)".
            Text("Produse (${items.sumOf { it.quantity }})", color = posNavy, fontSize = 20.sp, fontWeight = FontWeight.Black)
            if (items.isEmpty()) {
                // The message sits above the LazyColumn, which is still composed but has no rows
                // when the list is empty.
                Text("Coșul este gol.", color = Color(0xFF667A88), modifier = Modifier.padding(vertical = 24.dp))
            }
            LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are keyed by product id, so the list must never hold two lines for the same
                // product, because LazyColumn rejects duplicate keys. The key also keeps each row
                // tied to its product when lines are added or removed.
                items(items, key = { it.product.id }) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives this column whatever width is left after the buttons
                        // and the fixed 30dp quantity and 90dp total, so long names wrap here
                        // instead of shifting the controls.
                        Column(Modifier.weight(1f)) {
                            Text(item.product.name, color = posNavy, fontWeight = FontWeight.Bold)
                            Text("${money(item.product.price)} / buc", color = Color(0xFF667A88), fontSize = 12.sp)
                            // The note line appears only when the note is non-null; an empty note
                            // still shows a bare "Notă: ".
                            item.note?.let { Text("Notă: $it", color = posCyan, fontSize = 12.sp) }
                            // The discount line shows only for an amount strictly above zero, and
                            // the reason is appended after a bullet when present, e.g. "Discount
                            // -5 • promo".
                            if (item.lineDiscount > 0.0) {
                                Text(
                                    "Discount -${money(item.lineDiscount)}" + (item.discountReason?.let { " • $it" } ?: ""),
                                    color = posGreen,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        // Both steppers are disabled while locked. What a decrease at quantity 1
                        // does is left to the caller's onDecrease.
                        IconButton(onClick = { onDecrease(item.product.id) }, enabled = !locked) {
                            Icon(Icons.Default.Remove, contentDescription = "Scade")
                        }
                        Text("${item.quantity}", fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(30.dp))
                        IconButton(onClick = { onIncrease(item.product) }, enabled = !locked) {
                            Icon(Icons.Default.Add, contentDescription = "Adaugă")
                        }
                        // The line total comes from item.total as given and is not recomputed from
                        // price and quantity. The fixed right-aligned width lines totals up across
                        // rows.
                        Text(
                            money(item.total),
                            color = posNavy,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.End,
                            modifier = Modifier.width(90.dp)
                        )
                        // The edit button is composed only when editable, and even then it stays
                        // disabled while locked.
                        if (editable) {
                            IconButton(onClick = { onEdit(item) }, enabled = !locked) {
                                Icon(Icons.Default.Edit, contentDescription = "Notă și discount")
                            }
                        }
                    }
                    // A divider follows every row, including the last one.
                    HorizontalDivider(color = Color(0xFFE2E8F0))
                }
            }
        }
    }
}
