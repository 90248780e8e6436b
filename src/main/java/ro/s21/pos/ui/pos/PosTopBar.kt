/*
 * Draws the point-of-sale header inside a BoxWithConstraints: a logo, the restaurant and location
 * names, a pending-offline badge, a screen-orientation menu and a row of action buttons, with an
 * optional connection message pinned to the bottom of the box. Every size and visibility choice
 * keys off one width test, so a box narrower than 600dp gets smaller text, hides the brand text
 * and admin button, and switches to a smaller badge. Orientation is read from and written back to
 * the passed KioskViewModel, while the other actions go out through the given callbacks.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.R
import ro.s21.pos.ui.kiosk.KioskViewModel

/** Content of the POS top bar, laid out inside a BoxWithConstraints. */
@Composable
internal fun BoxWithConstraintsScope.PosTopBar(
    connectionMessage: String?,
    offlinePendingCount: Int,
    isSyncing: Boolean,
    onSync: () -> Unit,
    onExternalPrice: () -> Unit,
    externalPriceEnabled: Boolean,
    onSettings: () -> Unit,
    onAdmin: () -> Unit,
    restaurantName: String,
    locationName: String,
    viewModel: KioskViewModel,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so a 480dp box is compact and a 600dp
    // box is not; every branch below reuses this one flag.
    val compact = maxWidth < 600.dp

    // The row sets the bar's height, 64dp when compact and 76dp otherwise, while the connection
    // message further down is placed in the outer box rather than in this row.
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (compact) 64.dp else 76.dp)
            .padding(horizontal = if (compact) 10.dp else 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo always shown; brand text hidden on compact widths
        Image(
            painter = painterResource(R.drawable.s21_pos_icon),
            contentDescription = "S21 POS",
            modifier = Modifier
                .size(if (compact) 42.dp else 50.dp)
                .padding(2.dp),
        )
        // The gap after the logo is kept in both layouts, so the location column never touches the
        // image.
        Spacer(Modifier.width(10.dp))
        // The two brand words are separate Texts so each can have its own colour, and the 24dp
        // spacer only exists when they do.
        if (!compact) {
            Text("S21", color = posCyan, fontSize = 27.sp, fontWeight = FontWeight.Black)
            Text(" POS", color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(24.dp))
        }

        // Location info — takes the remaining space
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name, including one made only of spaces, falls back to the fixed restaurant
            // label, so the line is never empty.
            Text(
                restaurantName.ifBlank { "Restaurant S21" },
                color = Color.White,
                fontSize = if (compact) 13.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Same ifBlank fallback as the restaurant name, and one line with an ellipsis keeps
            // the fixed bar height from growing.
            Text(
                locationName.ifBlank { "Locație" },
                color = Color(0xFF9CB1C5),
                fontSize = if (compact) 11.sp else 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Offline / pending badge — full version on wide screens, compact on narrow ones
        if (!compact) {
            // On wide screens this badge is always drawn, even when nothing is pending; only the
            // dot colour and the number change.
            Surface(
                shape = RoundedCornerShape(50),
                color = posNavyCard,
            ) {
                // The padding is uneven, 18dp at the start and 10dp at the end, which offsets the
                // large dot box that closes the row.
                Row(
                    Modifier.padding(start = 18.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label is fixed text and does not depend on connectionMessage or
                    // offlinePendingCount.
                    Text(
                        "OFFLINE",
                        color = posOrange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Separates the label from the symbol that follows.
                    Spacer(Modifier.width(10.dp))
                    // A fixed decorative glyph sits between the label and the counter.
                    Text(
                        "⧉",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Both Texts below are 50dp squares stacked in the same Box, so the count is
                    // drawn on top of the dot.
                    Box(
                        Modifier.padding(start = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The dot is orange when any order is pending and green at zero.
                        Text(
                            "•",
                            color = if (offlinePendingCount > 0) posOrange else Color(0xFF22C55E),
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.size(50.dp),
                        )
                        // Counts are capped for width: 3 shows "3", 0 shows "0", and 12 shows
                        // "9+".
                        Text(
                            if (offlinePendingCount > 9) "9+" else offlinePendingCount.toString(),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.size(50.dp),
                        )
                    }
                }
            }
            // Keeps space between the badge and the orientation button, and is only needed when
            // the badge exists.
            Spacer(Modifier.width(8.dp))
        }

        // Small pending badge on narrow screens (only when > 0)
        if (compact && offlinePendingCount > 0) {
            // The narrow badge is skipped entirely at zero pending, unlike the wide one, to save
            // room.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color(0xFFFFB000),
            ) {
                // The padding is applied before the fixed 24dp size, so the inner content area
                // stays 24dp and the badge grows by the padding around it.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .then(Modifier.width(24.dp).height(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the same 9+ cap as the wide badge, so 15 pending shows "9+".
                    Text(
                        if (offlinePendingCount > 9) "9+" else offlinePendingCount.toString(),
                        color = posOrange,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Orientation toggle
        var showOrientationMenu by remember { mutableStateOf(false) }
        // The Box anchors the DropdownMenu to the icon button so the menu opens beside it.
        Box {
            // Tapping only opens the menu; closing happens on dismiss or after a choice is made.
            IconButton(onClick = { showOrientationMenu = true }) {
                Icon(
                    Icons.Default.ScreenRotation,
                    contentDescription = "Orientare ecran",
                    tint = Color.White,
                )
            }
            // showOrientationMenu is remembered local state, so whether the menu is open is not
            // kept in the view model.
            DropdownMenu(
                expanded = showOrientationMenu,
                onDismissRequest = { showOrientationMenu = false },
            ) {
                // The current orientation is read when the menu content composes, so the check
                // mark follows the view model's value.
                val orientation = viewModel.uiState.value.orientation
                // Each pair links an orientation value to its label; a choice is sent to the view
                // model and closes the menu, and only the item equal to the current value gets a
                // check icon.
                listOf(
                    ScreenOrientation.PORTRAIT to "Portret",
                    ScreenOrientation.LANDSCAPE to "Landscape",
                    ScreenOrientation.AUTO to "Auto",
                ).forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { viewModel.setOrientation(value); showOrientationMenu = false },
                        leadingIcon = if (orientation == value) {
                            { Icon(Icons.Default.Check, contentDescription = null, tint = posCyan, modifier = Modifier.size(18.dp)) }
                        } else null,
                    )
                }
            }
        }
        // Top actions; admin hidden on compact widths
        PosTopAction(Icons.Default.Sync, "Sincronizează", isSyncing, onSync)
        // The third argument is isSyncing only for the sync action, and the other actions pass
        // false; here the on state comes from externalPriceEnabled through active.
        PosTopAction(Icons.Default.PriceChange, "Preț extern", false, onExternalPrice, active = externalPriceEnabled)
        // Settings shows in both layouts.
        PosTopAction(Icons.Default.Tune, "Setări", false, onSettings)
        // Admin is left out on compact widths, so it can only be reached from a wide layout.
        if (!compact) PosTopAction(Icons.Default.AdminPanelSettings, "Administrare", false, onAdmin)
    }
    // The message is hidden when null, blank or compact.
    if (!connectionMessage.isNullOrBlank() && !compact) {
        // align comes from the enclosing box scope, which puts this text at the bottom centre and
        // over the row, 3dp above the bottom edge.
        Text(
            text = connectionMessage,
            color = Color(0xFF9CB1C5),
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp),
        )
    }
}
