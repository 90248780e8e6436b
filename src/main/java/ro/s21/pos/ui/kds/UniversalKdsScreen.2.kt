package ro.s21.pos.ui.kds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.remote.KdsOrderData
import ro.s21.pos.ui.theme.S21Brand

// Draws the header with the screen name and the order count, then either an
// empty-state placeholder or the scrolling list of orders.
@Composable
private fun KitchenOrders(
    role: DeviceRole,
    screenName: String,
    orders: List<KdsOrderData>,
    highlightedOrders: Set<Int>,
    updatingOrderId: Int?,
    onStatus: (Int, String) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the title column take the free width and pushes the badge to the row's
            // end.
            Column(Modifier.weight(1f)) {
                // A blank screen name falls back to a role-based label, so the header is never
                // empty.
                Text(
                    text = screenName.ifBlank { if (role == DeviceRole.KDS_EXPEDITOR) "Expeditor" else "Secție neasociată" },
                    color = Color.White,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black
                )
                Text(text = "${orders.size} comenzi active • actualizare automată", color = S21Brand.muted, fontSize = 12.sp)
            }
            // The badge shows only when at least one order's status is "new", matched ignoring
            // case.
            if (orders.any { it.status.equals("new", ignoreCase = true) }) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = S21Brand.magenta.copy(alpha = 0.15f)
                ) {
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // An empty list shows the placeholder instead of an empty LazyColumn.
        if (orders.isEmpty()) {
            // Mesaj informativ doar când secția chiar nu are comenzi.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null description marks the icon as decorative, so screen readers skip it.
                    Icon(Icons.Default.Restaurant, contentDescription = null, modifier = Modifier.size(80.dp), tint = Color.White.copy(alpha = 0.18f))
                    Spacer(Modifier.height(14.dp))
                    Text("Secția este liberă", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text("Comenzile noi vor apărea automat aici.", color = S21Brand.muted, fontSize = 14.sp)
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keying by id keeps each card's state attached to its order when the list
                // changes; two orders with the same id make LazyColumn throw.
                items(orders, key = { it.id }) { order ->
                    KitchenOrderCard(order, role, highlightedOrders, updatingOrderId, onStatus)
                }
            }
        }
    }
}
