/*
 * Renders one kitchen display screen for a device role: kitchen order cards with status buttons
 * for production and expeditor roles, or a two-column board of preparing and ready numbers for the
 * customer display. It reads `UniversalKdsUiState` from the view model. Refresh and status changes
 * go back through `viewModel::refresh` and `viewModel::setStatus`. Two effects compare each new
 * list of order ids with the last one recorded, chime for ids that appeared, and keep them in a
 * highlight set that the card and column composables read. The highlight clears after a fixed
 * delay.
 */
package ro.s21.pos.ui.kds

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.emptySet
import kotlinx.coroutines.delay
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.data.remote.DisplayOrderData
import ro.s21.pos.data.remote.KdsOrderData
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.theme.S21Brand

@Composable
fun UniversalKdsScreen(
    role: DeviceRole,
    pairingInfo: PairingInfo,
    viewModel: UniversalKdsViewModel,
    onAdminAccess: () -> Unit
) {
    // Each emission of `uiState` recomposes the screen, and the effects below are keyed on ids
    // derived from it.
    val state by viewModel.uiState.collectAsState()
    val sound = rememberS21SoundManager()
    // Null means no Ready list has been seen yet, so the first load is only recorded and never
    // chimes. `remember` does not survive recreation, so after a restart the next load counts as
    // the first again.
    var previousOrderIds by remember { mutableStateOf<Set<Int>?>(null) }
    var previousReadyIds by remember { mutableStateOf<Set<Int>?>(null) }
    // Holds the ids currently drawn with the new-order border. Each run replaces the set instead
    // of adding to it.
    var highlightedOrders by remember { mutableStateOf(emptySet<Int>()) }
    var highlightedReady by remember { mutableStateOf(emptySet<Int>()) }
    // Loading and Error both give an empty list.
    val currentOrders = (state as? UniversalKdsUiState.Ready)?.data?.orders ?: emptyList()
    val currentReady = (state as? UniversalKdsUiState.Ready)?.data?.ready ?: emptyList()
    // Newly arrived orders chime and stay highlighted for a few seconds; the first load only records the ids.
    LaunchedEffect(currentOrders.map { it.id }, state !is UniversalKdsUiState.Ready) {
        // Loading and Error show no list, so they record nothing.
        if (state !is UniversalKdsUiState.Ready) return@LaunchedEffect
        // Converting to a set drops duplicate ids and ignores order, so reordering the same orders
        // adds nothing.
        val ids = currentOrders.map { it.id }.toSet()
        previousOrderIds?.let { previous ->
            val added = ids - previous
            // Recorded before the wait: a change of ids during it cancels this run.
            previousOrderIds = ids
            // Example: previous {1, 2}, now {2, 3} gives added {3}, which is highlighted, and the
            // chime plays once. If the list drops from {1, 2, 3} to {1, 2}, added is empty and
            // nothing sounds.
            if (added.isNotEmpty()) {
                // If order 4 arrives while order 3 is still highlighted, the restarted run sets
                // the highlight to {4}, so order 3 loses its border early.
                highlightedOrders = added
                sound.play(S21Sound.NEW_ORDER, 0.95f)
            }
            // A run cancelled during its wait leaves its highlight to the next run to clear.
            if (highlightedOrders.isNotEmpty()) {
                // The delay is five seconds. Leaving Ready, or any change in ids, restarts the
                // effect and cancels this wait.
                delay(5_000)
                highlightedOrders = emptySet()
            }
        }
        // This assignment matters only on the first load, when the `let` block is skipped because
        // `previousOrderIds` is still null.
        previousOrderIds = ids
    }
    // Same for numbers that just became ready.
    LaunchedEffect(currentReady.map { it.id }, state !is UniversalKdsUiState.Ready) {
        if (state !is UniversalKdsUiState.Ready) return@LaunchedEffect
        // Ready ids are tracked separately from kitchen orders, so a number moving into the ready
        // list chimes even if it was already known as an order.
        val ids = currentReady.map { it.id }.toSet()
        previousReadyIds?.let { previous ->
            val added = ids - previous
            previousReadyIds = ids
            if (added.isNotEmpty()) {
                highlightedReady = added
                sound.play(S21Sound.ORDER_READY, 0.92f)
            }
            if (highlightedReady.isNotEmpty()) {
                // The ready highlight lasts six seconds, one second longer than a new-order
                // highlight.
                delay(6_000)
                highlightedReady = emptySet()
            }
        }
        previousReadyIds = ids
    }
    Surface(modifier = Modifier.fillMaxSize(), color = S21Brand.Ink) {
        // The radial gradient lies over the plain `Ink` surface. Its radius is in pixels, so how
        // far the lighter centre spreads depends on screen density.
        Box(modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF162A51), S21Brand.Ink), radius = 1700f))) {
            Column(Modifier.fillMaxSize()) {
                // A fixed 6 dp brand strip runs across the top in every state.
                Box(Modifier.fillMaxWidth().height(6.dp).background(S21Brand.SpectrumBrush))
                // The top bar always receives the refresh callback and admin access. Its last
                // argument is false only in the Error state.
                KdsTopBar(role, pairingInfo, viewModel::refresh, onAdminAccess, state !is UniversalKdsUiState.Error)
                when (val current = state) {
                    // While loading, the content area shows only a centered spinner.
                    UniversalKdsUiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = S21Brand.Cyan) }
                    is UniversalKdsUiState.Error -> ErrorPanel(current.message, viewModel::refresh)
                    is UniversalKdsUiState.Ready -> if (role == DeviceRole.CUSTOMER_DISPLAY) CustomerDisplay(current.data.preparing, current.data.ready, highlightedReady) else KitchenOrders(role, current.data.screen?.name.orEmpty(), current.data.orders, highlightedOrders, current.updatingOrderId, viewModel::setStatus)
                }
            }
        }
    }
}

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
            Column(Modifier.weight(1f)) {
                Text(
                    text = screenName.ifBlank { if (role == DeviceRole.KDS_EXPEDITOR) "Expeditor" else "Secție neasociată" },
                    color = Color.White,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black
                )
                // The count covers every order in the list, whatever its status.
                Text(text = "${orders.size} comenzi active • actualizare automată", color = S21Brand.Muted, fontSize = 12.sp)
            }
            // The badge depends on status alone, compared case-insensitively. It stays visible as
            // long as any order is still "new", after the highlight has cleared.
            if (orders.any { it.status.equals("new", ignoreCase = true) }) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = S21Brand.Magenta.copy(alpha = 0.15f)
                ) {
                    Text(
                        text = "COMENZI NOI",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = S21Brand.Magenta,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        if (orders.isEmpty()) {
            // Mesaj informativ doar când secția chiar nu are comenzi.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Restaurant, contentDescription = null, modifier = Modifier.size(80.dp), tint = Color.White.copy(alpha = 0.18f))
                    Spacer(Modifier.height(14.dp))
                    Text("Secția este liberă", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text("Comenzile noi vor apărea automat aici.", color = S21Brand.Muted, fontSize = 14.sp)
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keying by id keeps each card's state attached to its order when the list
                // reorders. Ids must be unique, because `LazyColumn` throws on duplicate keys.
                items(orders, key = { it.id }) { order ->
                    KitchenOrderCard(order, role, highlightedOrders, updatingOrderId, onStatus)
                }
            }
        }
    }
}

// One order: number, channel and status, its items and a button for each next status.
@Composable
private fun KitchenOrderCard(
    order: KdsOrderData,
    role: DeviceRole,
    highlighted: Set<Int>,
    updatingId: Int?,
    onStatus: (Int, String) -> Unit
) {
    // True only during the highlight window set by the effect in `UniversalKdsScreen`. It thickens
    // the border to 3 dp in magenta.
    val isNew = order.id in highlighted
    // `updatingOrderId` is a single id, so at most one card at a time shows the busy spinner and
    // disabled buttons.
    val busy = updatingId == order.id
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = S21Brand.Panel,
        border = BorderStroke(if (isNew) 3.dp else 1.dp, if (isNew) S21Brand.Magenta else Color.White.copy(alpha = 0.08f)),
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("#${order.order_number}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text(
                        text = listOf(order.channel, order.order_type, order.customer, order.created_at).filter { it.isNotBlank() }.joinToString(" • "),
                        color = S21Brand.Muted,
                        fontSize = 12.sp
                    )
                }
                // The colour is chosen from the status code, while the text shown is the separate
                // `status_label`.
                Surface(shape = RoundedCornerShape(12.dp), color = statusColor(order.status).copy(alpha = 0.16f)) {
                    Text(
                        text = order.status_label,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = statusColor(order.status),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            order.items.forEach { item ->
                Text("${formatQty(item.qty)} ${item.name}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (item.note.isNotBlank()) Text(item.note, color = S21Brand.Amber, fontSize = 13.sp)
            }
            if (order.note.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(order.note, color = S21Brand.Amber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // For example, a station card in "ready" gets an empty list and no button row. An
            // expeditor card in "Ready" matches after lowercasing and gets one button to
            // "completed".
            val next = nextStatuses(role, order.status)
            if (next.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each button passes this order's id and the target status code, not the
                    // label, to `onStatus`.
                    next.forEach { (status, label) ->
                        // While this order waits on the server its buttons are disabled, so a
                        // second tap cannot post the change twice.
                        Button(
                            onClick = { onStatus(order.id, status) },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = statusColor(status), contentColor = S21Brand.Ink)
                        ) { Text(label, fontWeight = FontWeight.Black) }
                    }
                    // The spinner sits after the buttons and appears only on the card whose id
                    // matches `updatingOrderId`.
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = S21Brand.Cyan, strokeWidth = 2.dp)
                }
            }
        }
    }
}

/**
 * The statuses an order can move to from its current one: production starts and finishes an
 * order, the expeditor hands over the ready ones.
 */
private fun nextStatuses(role: DeviceRole, status: String): List<Pair<String, String>> = when (status.lowercase()) {
    "new" -> listOf("preparing" to "Începe", "ready" to "Gata")
    "preparing" -> listOf("ready" to "Gata")
    "ready" -> if (role == DeviceRole.KDS_EXPEDITOR) listOf("completed" to "Predată") else emptyList()
    else -> emptyList()
}

/**
 * Matching is case-insensitive. "completed" and any unknown status fall to `Cyan`, so the
 * expeditor's hand-over button is cyan.
 */
private fun statusColor(status: String): Color = when (status.lowercase()) {
    "new" -> S21Brand.Magenta
    "preparing" -> S21Brand.Amber
    "ready" -> S21Brand.Mint
    else -> S21Brand.Cyan
}

// Customer-facing display: a heading with the brand logo, then the preparing and ready order columns.
@Composable
private fun CustomerDisplay(preparing: List<DisplayOrderData>, ready: List<DisplayOrderData>, highlightedReady: Set<Int>) {
    Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                Text("Comenzile tale", color = Color.White, fontSize = 31.sp, fontWeight = FontWeight.Black)
                Text("Urmărește numărul primit la finalizarea comenzii.", color = S21Brand.Muted, fontSize = 14.sp)
            }
            Image(
                painter = painterResource(R.drawable.s21_all_in_one_brand),
                contentDescription = null,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)),
            )
        }
        Spacer(Modifier.height(18.dp))
        // Both columns take equal weight, so each gets half the width minus the 22 dp gap.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // The preparing column gets an empty set, so its numbers never highlight.
            DisplayColumn("ÎN PREPARARE", preparing, S21Brand.Amber, emptySet(), Modifier.weight(1f))
            // Only this column gets the ready highlights, so a new number shows as a solid accent
            // tile for six seconds.
            DisplayColumn("GATA DE RIDICARE", ready, S21Brand.Mint, highlightedReady, Modifier.weight(1f))
        }
    }
}

// A titled panel with the order count and either a list of orders or a dash when there are none.
@Composable
private fun DisplayColumn(
    title: String,
    orders: List<DisplayOrderData>,
    accent: Color,
    highlighted: Set<Int>,
    modifier: Modifier
) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(28.dp),
        color = S21Brand.Panel,
        border = BorderStroke(2.dp, accent.copy(alpha = 0.58f)),
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = accent, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text("${orders.size} comenzi", color = S21Brand.Muted, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            // The placeholder box fills the space left under the header, so the dash is centered
            // in the panel's remaining height.
            if (orders.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("—", color = Color.White.copy(alpha = 0.15f), fontSize = 90.sp, fontWeight = FontWeight.Black)
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Numbers are keyed by id, so the same uniqueness rule as the kitchen list
                    // applies.
                    items(orders, key = { it.id }) { order ->
                        val isHighlighted = order.id in highlighted

                        Surface(
                            color = if (isHighlighted) accent else accent.copy(alpha = 0.17f),
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.padding(vertical = 4.dp)
                        ) {
                            Text(
                                order.order_number,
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

// Order-number badge; a highlighted badge pulses in scale and gets a stronger tint and border.
@Composable
private fun ReadyNumber(number: String, accent: Color, highlighted: Boolean) {
    // The transition runs whether or not the badge is highlighted. The scale is applied only when
    // `highlighted` is true.
    val infinite = rememberInfiniteTransition(label = "readyPulse")
    // With reverse repeat mode, the scale swings from 0.96 to 1.08 in 650 ms and back again, a
    // full cycle of 1.3 seconds.
    val scale by infinite.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 650), repeatMode = RepeatMode.Reverse),
        label = "readyScale",
    )
    Surface(
        modifier = Modifier.fillMaxWidth().graphicsLayer { scaleX = if (highlighted) scale else 1f; scaleY = if (highlighted) scale else 1f },
        shape = RoundedCornerShape(18.dp),
        color = if (highlighted) accent.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.045f),
        border = BorderStroke(if (highlighted) 3.dp else 1.dp, accent.copy(alpha = if (highlighted) 0.95f else 0.25f)),
    ) { Text("#$number", modifier = Modifier.fillMaxWidth().padding(vertical = 13.dp), color = Color.White, fontSize = 45.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center) }
}

/**
 * Whole quantities drop the decimals: 2.0 gives "2×". Fractions keep two places: 1.5 gives
 * "1.50×", with the decimal separator of the default locale.
 */
private fun formatQty(qty: Double): String = if (qty % 1.0 == 0.0) "${qty.toInt()}×" else "${"%.2f".format(qty)}×"
