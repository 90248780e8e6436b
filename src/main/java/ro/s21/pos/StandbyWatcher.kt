/*
 * Polls the given UI states to switch PosRuntimeState idle on or off. Any blocking condition
 * clears idle at once. This code sets idle only once the inactivity threshold is reached, and
 * never clears it for inactivity alone.
 */
package ro.s21.pos

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import ro.s21.pos.amef.AmefTransferUiState
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.domain.CartItem
import ro.s21.pos.runtime.PosRuntimeState

internal suspend fun watchStandby(
    selectedRole: State<DeviceRole?>,
    pairingInfo: State<PairingInfo>,
    pendingOrderJson: State<String?>,
    cartItems: State<List<CartItem>>,
    fiscalStatus: State<String>,
    sunmiStatus: State<String>,
    amefState: State<AmefTransferUiState>
) {
    // Once a second, marks the device idle when it has been inactive past the role's timeout
    // and nothing is pending or printing.
    while (true) {
        val role = selectedRole.value
        // For example, a POS inactive for 45 s is left unchanged, and at 60 s it turns idle. Other
        // roles get Long.MAX_VALUE, and preventIdle also blocks them.
        val idleDelay = when (role) {
            DeviceRole.KIOSK -> 30_000L
            DeviceRole.POS -> 60_000L
            else -> Long.MAX_VALUE
        }
        // A null or blank token counts as unpaired and blocks idle.
        val paired = !pairingInfo.value.token.isNullOrBlank()
        val preventIdle = role !in setOf(DeviceRole.POS, DeviceRole.KIOSK) ||
            !paired ||
            !pendingOrderJson.value.isNullOrBlank() ||
            cartItems.value.isNotEmpty() ||
            fiscalStatus.value == "PRINTING" ||
            sunmiStatus.value == "PRINTING" ||
            amefState.value.running
        if (preventIdle) {
            PosRuntimeState.setIdle(false)
        } else if (PosRuntimeState.inactivityMillis() >= idleDelay) {
            PosRuntimeState.setIdle(true)
        }
        // The loop stops only when the caller's coroutine is cancelled at this suspension point.
        delay(1_000)
    }
}
