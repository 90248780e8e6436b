/*
 * Draws the cart screen's header row: a back button, a two-line title block and a framed total. It
 * is built from a back callback, a State holding CartUiState and the device role. invoke reads
 * uiState.value during composition, so changes to that state update the back button's enabled flag
 * and the subtitle. The role picks kiosk or POS wording, and a non-null pendingOrder switches the
 * subtitle to the confirmed message, while the total is left to CartHeaderTotal.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.theme.S21Brand

internal class CartHeaderContent(
    private val onBack: () -> Unit,
    private val uiState: State<CartUiState>,
    private val role: DeviceRole,
) {
    @Composable
    operator fun invoke() {
        // The row has a minimum height of 74.dp, 14.dp of horizontal padding and no vertical
        // padding.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().heightIn(min = 74.dp).padding(horizontal = 14.dp, vertical = 0.dp),
        ) {
            // Back is disabled while the cart is locked or loading, so onBack can only fire when
            // both flags are false.
            IconButton(
                onClick = onBack,
                enabled = !uiState.value.isLocked && !uiState.value.isLoading,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi", tint = S21Brand.Muted)
            }
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the title column the leftover width, which pushes the total surface
            // to the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    if (role == DeviceRole.KIOSK) "Finalizare comandă" else "Încasare POS",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    color = Color.White,
                )
                // The subtitle is clipped to one line with an ellipsis, and a pending order
                // overrides the role-specific text.
                Text(
                    if (uiState.value.pendingOrder == null) {
                        if (role == DeviceRole.KIOSK) "Verifică produsele și alege metoda de plată" else "Design unificat S21 • selectează plata și confirmă comanda"
                    } else {
                        "Comandă confirmată — pregătită pentru fiscalizare"
                    },
                    color = S21Brand.Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Surface(
                color = S21Brand.PanelSoft,
                shape = RoundedCornerShape(18.dp),
                border = BorderStroke(1.dp, S21Brand.Cyan.copy(alpha = 0.28f)),
            ) {
                // CartHeaderTotal receives the State itself, not a snapshot of its current value.
                CartHeaderTotal(uiState)
            }
        }
    }
}
