package ro.s21.pos.ui.kds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.theme.S21Brand

@Composable
fun UniversalKdsScreen(
    role: DeviceRole,
    pairingInfo: PairingInfo,
    viewModel: UniversalKdsViewModel,
    onAdmin: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val sound = rememberS21SoundManager()
    // Null means no list has been seen yet; starting from an empty set would make every order on
    // the first load count as new.
    var previousOrderIds by remember { mutableStateOf<Set<Int>?>(null) }
    var previousReadyIds by remember { mutableStateOf<Set<Int>?>(null) }
    var highlightedOrders by remember { mutableStateOf(emptySet<Int>()) }
    var highlightedReady by remember { mutableStateOf(emptySet<Int>()) }
    // Loading and Error both give an empty list, so after a refresh every order shown again
    // differs from the empty previous set and chimes.
    val currentOrders = (state as? UniversalKdsUiState.Ready)?.data?.orders ?: emptyList()
    val currentReady = (state as? UniversalKdsUiState.Ready)?.data?.ready ?: emptyList()
    // Newly arrived orders chime and stay highlighted for a few seconds; the first load only records the ids.
    LaunchedEffect(currentOrders.map { it.id }) {
        val ids = currentOrders.map { it.id }.toSet()
        previousOrderIds?.let { previous ->
            val added = ids - previous
            if (added.isNotEmpty()) {
                highlightedOrders = added
                sound.play(S21Sound.NEW_ORDER, 0.95f)
                // If the ids change during this wait, the run is cancelled before the ids are
                // recorded, so the next run still compares against the older set.
                delay(5_000)
                highlightedOrders = emptySet()
            }
        }
        previousOrderIds = ids
    }
    // Same for numbers that just became ready.
    LaunchedEffect(currentReady.map { it.id }) {
        val ids = currentReady.map { it.id }.toSet()
        previousReadyIds?.let { previous ->
            val added = ids - previous
            if (added.isNotEmpty()) {
                highlightedReady = added
                sound.play(S21Sound.ORDER_READY, 0.92f)
                delay(6_000)
                highlightedReady = emptySet()
            }
        }
        previousReadyIds = ids
    }
    Surface(modifier = Modifier.fillMaxSize(), color = S21Brand.Ink) {
        Box(modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF162A51), S21Brand.Ink), radius = 1700f))) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().height(6.dp).background(S21Brand.SpectrumBrush))
                KdsTopBar(role, pairingInfo, viewModel::refresh, onAdmin)
                when (val s = state) {
                    UniversalKdsUiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = S21Brand.Cyan) }
                    is UniversalKdsUiState.Error -> ErrorPanel(s.message, viewModel::refresh)
                    is UniversalKdsUiState.Ready -> if (role == DeviceRole.CUSTOMER_DISPLAY) CustomerDisplay(s.data.preparing, s.data.ready, highlightedReady) else KitchenOrders(role, s.data.screen?.name.orEmpty(), s.data.orders, highlightedOrders, s.updatingOrderId, viewModel::updateStatus)
                }
            }
        }
    }
}
