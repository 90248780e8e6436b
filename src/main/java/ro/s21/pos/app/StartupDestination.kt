/*
 * Builds the startup screen, which works out where the app should go first. The startup view model
 * gets the settings, kiosk, fiscal and online-orders repositories. Its result is passed back as a
 * paired flag and a device role. That pair decides the route: role selection, the role's home, or
 * pairing. Both explicit navigations clear the startup screen from the back stack.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.ui.startup.StartupScreen
import ro.s21.pos.ui.startup.StartupViewModel
import ro.s21.pos.ui.startup.StartupViewModelFactory

class StartupDestination(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val onlineOrdersRepository: OnlineOrdersRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val viewModel: StartupViewModel = viewModel(
            factory = StartupViewModelFactory(
                localSettings = localSettings,
                kioskRepository = kioskRepository,
                fiscalRepository = fiscalRepository,
                onlineOrdersRepository = onlineOrdersRepository
            )
        )

        // The role is checked before pairing. A device with no role goes to role selection even
        // when it is paired, so pairing is only reached once a role exists.
        StartupScreen(viewModel) { isPaired, role ->
            if (role == null) {
                navController.navigate(Screen.RoleSelector.route) {
                    // Popping Startup inclusively means back from the next screen leaves the flow
                    // instead of running startup again.
                    popUpTo(Screen.Startup.route) { inclusive = true }
                }
            } else if (isPaired) {
                // A paired device with a role goes through navigateHome, the same helper
                // SuccessDestination uses after an order.
                navigateHome(navController, role)
            } else {
                navController.navigate(Screen.Pairing.route) {
                    popUpTo(Screen.Startup.route) { inclusive = true }
                }
            }
        }
    }
}
