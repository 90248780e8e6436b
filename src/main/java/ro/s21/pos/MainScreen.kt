/*
 * Builds the activity's root from state held in several places: local settings flows, the order
 * repository, the printer status tracker, the AMEF agent and the runtime idle flag. Seven of these
 * holders go to watchStandby, which starts once for the composition's lifetime. The idle flag
 * alone decides whether a standby layer is drawn. Inside the Box, later children draw over earlier
 * ones, so the order is navigation, then standby, then the transfer screen.
 */
package ro.s21.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import ro.s21.pos.amef.AmefAgentState
import ro.s21.pos.amef.AmefTransferScreen
import ro.s21.pos.app.AppNavigation
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.KioskScreensaverMedia
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.domain.OrderRepository
import ro.s21.pos.printer.PrinterStatusTracker
import ro.s21.pos.runtime.PosRuntimeState
import ro.s21.pos.ui.kiosk.Screensaver
import ro.s21.pos.ui.pos.PosStandbyScreen

/**
 * The activity's root: the navigation graph, every touch marked as an interaction, the role's standby
 * screen while the device is idle, and the AMEF transfer screen over everything while a transfer runs.
 */
@Composable
internal fun MainScreen(activity: MainActivity) {
    val localSettings = activity.localSettings
    val selectedRole = localSettings.deviceRole.collectAsState(initial = null)
    // Placeholder until the settings flow first emits; the standby screens below can briefly read
    // its restaurant and location names.
    val pairingInfo = localSettings.pairingInfo.collectAsState(initial = PairingInfo(null, 0, 0, "", "", "", "", ""))
    val pendingOrderJson = localSettings.pendingOrderJson.collectAsState(initial = null)
    val screensaverMedia = localSettings.kioskScreensaverMedia.collectAsState(initial = KioskScreensaverMedia())
    val cartItems = OrderRepository.cartItems.collectAsState()
    val fiscalStatus = PrinterStatusTracker.fiscalStatus.collectAsState()
    val sunmiStatus = PrinterStatusTracker.sunmiStatus.collectAsState()
    val amefState = AmefAgentState.state.collectAsState()
    // Only idle is read through delegation, so a change to it recomposes the Box; the others stay
    // State holders so watchStandby can read their current values later.
    val idle by PosRuntimeState.isIdle.collectAsState()

    // Keyed on Unit, so watchStandby starts once and is not restarted on recomposition; it gets
    // the State objects rather than their values, which would be frozen at first composition.
    LaunchedEffect(Unit) {
        watchStandby(selectedRole, pairingInfo, pendingOrderJson, cartItems, fiscalStatus, sunmiStatus, amefState)
    }

    // The handler sits on the outer Box, around navigation and overlays alike, and its Unit key
    // keeps it from being restarted.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { trackPointerInteractions() }) {
        AppNavigation(
            kioskRepository = activity.kioskRepository,
            localSettings = localSettings,
            fiscalRepository = activity.fiscalRepository,
            sunmiPrinterManager = activity.sunmiPrinterManager,
            onlineOrdersRepository = activity.onlineOrdersRepository,
            salesRepository = activity.salesRepository,
        )
        if (idle) {
            val info = pairingInfo.value
            // Null, before the stored role loads, and any role other than POS or KIOSK fall to
            // else and show no standby layer even while idle.
            when (selectedRole.value) {
                DeviceRole.POS -> PosStandbyScreen(info.restaurantName, info.locationName, PosRuntimeState::markInteraction)
                DeviceRole.KIOSK -> Screensaver(
                    info.restaurantName,
                    info.locationName,
                    screensaverMedia.value.remoteUrl,
                    screensaverMedia.value.localPath,
                    PosRuntimeState::markInteraction,
                )
                else -> Unit
            }
        }
        // Drawn last, so a running transfer covers the standby layer as well as navigation.
        if (amefState.value.running) {
            AmefTransferScreen(amefState.value)
        }
    }
}
