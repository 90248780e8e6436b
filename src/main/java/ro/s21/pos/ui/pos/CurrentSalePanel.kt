/*
 * Shows the current cart as a stateless panel: every change goes back through the callbacks, and
 * the lines shown are the list snapshot taken at the last cartRevision. A header holds the title
 * and the clear action, a weighted middle box lists the lines or an empty notice, and a footer
 * shows the caller's total above the external price and checkout buttons. Clearing, external price
 * and checkout are enabled only while that snapshot has at least one line. All amounts are
 * formatted through money.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.Product

/**
 * The current sale beside the product browser: its lines with − / +, the total, clearing, the
 * external price dialog and the way to the cart.
 */
@Composable
internal fun CurrentSalePanel(
    modifier: Modifier,
    cartItems: List<CartItem>,
    cartRevision: Long,
    total: Double,
    onAdd: (Product) -> Unit,
    onRemove: (CartItem) -> Unit,
    onClearCart: () -> Unit,
    onExternalFiscalization: () -> Unit,
    onCheckout: () -> Unit,
) {
    // The view model bumps the revision with every cart change, so the lines are re-read then.
    val lines = remember(cartRevision) { cartItems }
    // The panel fills the height its parent gives it, and the 8 dp shadow sets it apart from the
    // product browser beside it.
    Surface(modifier = modifier.fillMaxHeight(), color = Color.White, shadowElevation = 8.dp) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Vânzare curentă", color = posNavy, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                // Disabled on an empty snapshot, so onClearCart fires only when there is something
                // to clear.
                TextButton(onClick = onClearCart, enabled = lines.isNotEmpty()) { Text("Golește", color = posOrange) }
            }
            HorizontalDivider()
            // The weighted box takes the height left after the header and footer, so the footer
            // stays at the bottom and only the list scrolls.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (lines.isEmpty()) {
                    Text("Niciun produs adăugat", color = posNavy.copy(alpha = 0.5f), modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Keys are product ids, so each product may appear on one line at most;
                        // LazyColumn throws if two items share a key.
                        items(lines, key = { it.product.id }) { item ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.product.name, color = posNavy, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Quantity times unit price, e.g. quantity 3 and price 12.5
                                    // show "3 × 12,50 lei" because money uses the Romanian locale.
                                    Text("${item.quantity} × ${money(item.product.price)}", color = posNavy.copy(alpha = 0.6f), fontSize = 12.sp)
                                    // This row appears only when the line has a channel set, and
                                    // the channel text is shown as stored.
                                    item.externalChannel?.let { Text("Preț extern: $it", color = posBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                }
                                // SGR deposit lines follow their products, so they get no buttons.
                                if (!item.product.isSgrDeposit) {
                                    // onRemove gets the whole line; PosHomeLayout turns it into
                                    // removeFromCart with the line's product id.
                                    IconButton(onClick = { onRemove(item) }, modifier = Modifier.size(36.dp)) {
                                        Icon(Icons.Default.Remove, contentDescription = "Scade", tint = posNavy)
                                    }
                                    // Passes the product, not the line, so + goes through the same
                                    // addToCart path as tapping the product in the browser.
                                    IconButton(onClick = { onAdd(item.product) }, modifier = Modifier.size(36.dp)) {
                                        Icon(Icons.Default.Add, contentDescription = "Adaugă", tint = posNavy)
                                    }
                                }
                                // The line total is item.total as given; the panel does no
                                // arithmetic on quantity or price.
                                Text(money(item.total), color = posNavy, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Total", color = posNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The total is the caller's value and is not summed from the lines here; money
                // prints two decimals, e.g. 38.0 becomes "38,00 lei".
                Text(money(total), color = posCyan, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
            // Only reports the tap; the caller decides whether to open the external price dialog.
            OutlinedButton(onClick = onExternalFiscalization, enabled = lines.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                Text("Preț extern", color = posBlue)
            }
            Spacer(Modifier.height(8.dp))
            // Checkout gets the same empty-cart gate as the other footer actions, so onCheckout
            // never fires for an empty snapshot.
            Button(
                onClick = onCheckout,
                enabled = lines.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = posGreen),
            ) {
                Text("Încasează", fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
