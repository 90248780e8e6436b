/*
 * Draws two pieces of kitchen display chrome in Jetpack Compose: a header bar and a centred error
 * card. Both hold no state of their own. They render only from their parameters and pass taps back
 * through callbacks, so the caller owns refreshing, settings navigation, retrying and the
 * connection flag. Private get/set pairs also wrap the MutableState sets of order ids. Each one
 * reads or assigns the state's value directly.
 */
package ro.s21.pos.ui.kds

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.ui.theme.S21Brand

// Accessors for the state delegates remembered by UniversalKdsScreen.
private fun screenState(state: androidx.compose.runtime.State<UniversalKdsUiState>): UniversalKdsUiState = state.value

/**
 * Each getter returns the state's current set and each setter assigns a new one. The type is a
 * read-only Set<Int>, so a change must replace the whole set, and assigning MutableState.value is
 * what lets Compose see the change and recompose readers.
 */
private fun previousOrderIds(previousOrderIds: MutableState<Set<Int>>): Set<Int> = previousOrderIds.value

private fun setPreviousOrderIds(previousOrderIds: MutableState<Set<Int>>, value: Set<Int>) { previousOrderIds.value = value }

private fun previousReadyIds(previousReadyIds: MutableState<Set<Int>>): Set<Int> = previousReadyIds.value

private fun setPreviousReadyIds(previousReadyIds: MutableState<Set<Int>>, value: Set<Int>) { previousReadyIds.value = value }

private fun highlightedOrders(highlightedOrders: MutableState<Set<Int>>): Set<Int> = highlightedOrders.value

private fun setHighlightedOrders(highlightedOrders: MutableState<Set<Int>>, value: Set<Int>) { highlightedOrders.value = value }

private fun highlightedReady(highlightedReady: MutableState<Set<Int>>): Set<Int> = highlightedReady.value

private fun setHighlightedReady(highlightedReady: MutableState<Set<Int>>, value: Set<Int>) { highlightedReady.value = value }

@Composable
internal fun KdsTopBar(role: DeviceRole, pairingInfo: PairingInfo, onRefresh: () -> Unit, onAdmin: () -> Unit, connected: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = S21Brand.Navy.copy(alpha = .96f),
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = .05f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Image(
                painter = painterResource(R.drawable.s21_all_in_one_brand),
                contentDescription = "S21",
                modifier = Modifier.size(58.dp).clip(RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column whatever width is left after the fixed-size logo, pill
            // and buttons are measured. Long names therefore squeeze the text instead of pushing
            // the buttons off the bar.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(role.displayName, color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
                // Joins the two pairing fields with a bullet, so restaurant "A" and location "B"
                // show as "A • B".
                Text("${pairingInfo.restaurantName} • ${pairingInfo.locationName}", color = S21Brand.Muted, fontSize = 13.sp)
            }
            // The pill follows the caller's link state: green "Connected", or red "Offline".
            val linkColor = if (connected) S21Brand.Mint else S21Brand.Red
            // The same linkColor is used at 13% alpha for the pill background and at full strength
            // for the dot below. The status stays readable by colour while the background stays
            // faint.
            Surface(shape = RoundedCornerShape(13.dp), color = linkColor.copy(alpha = .13f)) {
                Row(modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(linkColor))
                    Spacer(Modifier.width(9.dp))
                    Text(if (connected) "Connected" else "Offline", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Both buttons only forward the tap. Any reload or navigation, and any resulting
            // change to connected, happens in the caller.
            IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, contentDescription = "Refresh", tint = Color.White) }
            IconButton(onClick = onAdmin) { Icon(Icons.Rounded.Settings, contentDescription = "Settings", tint = Color.White.copy(alpha = .82f)) }
        }
    }
}

/**
 * Error panel shown when the kitchen display cannot synchronise,
 * with the error message and a retry button.
 */
@Composable
internal fun ErrorPanel(message: String, retry: () -> Unit) {
    // fillMaxSize with centred alignment places the card in the middle of whatever space the
    // caller gives the panel.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = S21Brand.Panel,
            border = BorderStroke(1.dp, S21Brand.Red.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier.padding(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The heading and the button label are fixed Romanian text. Only the body text
                // below changes with message.
                Text("KDS nu poate sincroniza", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))
                // Centre alignment keeps multi-line error messages balanced under the heading,
                // which is centred by the column's horizontal alignment.
                Text(
                    text = message,
                    color = S21Brand.Muted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // Calls retry directly on every tap. The panel keeps no loading or disabled state,
                // so repeated taps invoke the callback each time, and the caller decides when to
                // remove the panel.
                Button(
                    onClick = retry,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = S21Brand.Cyan,
                        contentColor = S21Brand.Ink,
                    )
                ) { Text("Mai încearcă") }
            }
        }
    }
}
