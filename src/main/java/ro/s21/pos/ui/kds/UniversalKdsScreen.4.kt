package ro.s21.pos.ui.kds

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.data.remote.DisplayOrderData
import ro.s21.pos.ui.theme.S21Brand

// A titled panel with the order count and either a list of orders or a dash when there are none.
@Composable
private fun DisplayColumn(
    title: String,
    orders: List<DisplayOrderData>,
    accent: Color,
    highlighted: Set<Int>,
    modifier: Modifier
) {
    // Each panel fills the height it is given, so panels placed side by side line up regardless of
    // how many orders they hold.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(28.dp),
        color = S21Brand.panel,
        border = BorderStroke(2.dp, accent.copy(alpha = 0.58f)),
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = accent, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text("${orders.size} comenzi", color = S21Brand.muted, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            if (orders.isEmpty()) {
                // Filling the space left below the header centres the dash in the empty panel.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("—", color = Color.White.copy(alpha = 0.15f), fontSize = 90.sp, fontWeight = FontWeight.Black)
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keys are order ids, so ids must be unique within one column, since Compose
                    // rejects duplicate keys in a lazy list. Stable keys also keep each card tied
                    // to its order when the list changes.
                    items(orders, key = { it.id }) { order ->
                        val isHighlighted = order.id in highlighted

                        // A highlighted order gets a solid accent card with black text. Other
                        // orders get a faint accent tint with white text.
                        Surface(
                            color = if (isHighlighted) accent else accent.copy(alpha = 0.17f),
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.padding(vertical = 4.dp)
                        ) {
                            Text(
                                "${order.id}",
                                color = if (isHighlighted) Color.Black else Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
