/*
 * Renders the pairing route gated on the shared device-role State: with no role it redirects to
 * the role selector, otherwise it shows PairingScreen with a PairingViewModel. Changing terminal
 * clears the stored role on the given coroutine scope, then navigates back to the selector.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.ui.pairing.PairingScreen
import ro.s21.pos.ui.pairing.PairingViewModel
import ro.s21.pos.ui.pairing.PairingViewModelFactory

/**
 * Rută pentru pagina PairingScreen.
 *
 * Dacă dispozitivul nu are un rol selectat, redirecționează la RoleSelector.
 * Altfel afișează PairingScreen cu acțiunile Înapoi / Schimbă Terminal.
 */
internal class PairingDestination(
    private val navController: NavHostController,
    private val kioskRepository: KioskRepository,
    private val scope: CoroutineScope,
    private val localSettings: LocalSettings,
    private val selectedRole: State<DeviceRole?>,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the State here recomposes this route whenever the role changes.
        val role = selectedRole.value
        if (role == null) {
            // Keyed on Unit, the effect navigates once per entry into composition instead of on
            // every recomposition; popping Pairing inclusively stops Back from returning here.
            LaunchedEffect(Unit) {
                navController.navigate(Screen.RoleSelector.route) {
                    popUpTo(Screen.Pairing.route) { inclusive = true }
                }
            }
            return
        }
        // The factory is used only when the current ViewModelStoreOwner has no PairingViewModel
        // yet.
        val pairingViewModel =
            viewModel<PairingViewModel>(
                factory = PairingViewModelFactory(kioskRepository),
            )
        PairingScreen(
            viewModel = pairingViewModel,
            role = role,
            onBack = { navigateHome(navController, role) },
            onChangeTerminal =
                {
                    scope.launch {
                        // Clearing runs before navigation, so the selector opens with no role
                        // stored.
                        localSettings.clearDeviceRole()
                        navController.navigate(Screen.RoleSelector.route) {
                            popUpTo(Screen.Pairing.route) { inclusive = true }
                        }
                    }
                },
        )
    }
}
