/*
 * Turns the role named in the route argument into a screen. The two KDS roles and the customer
 * display share UniversalKdsScreen, backed by a view model scoped to this entry, and every other
 * role goes to RoleModuleScreen. Pairing and role assignment arrive as Compose State, so reading
 * their values during composition recomposes the route when they change. Both branches open admin
 * access by pushing the PIN screen on top.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.data.local.RoleAssignment
import ro.s21.pos.domain.UniversalKdsRepository
import ro.s21.pos.ui.kds.UniversalKdsScreen
import ro.s21.pos.ui.kds.UniversalKdsViewModel
import ro.s21.pos.ui.kds.UniversalKdsViewModelFactory
import ro.s21.pos.ui.roles.RoleModuleScreen

internal class AppNavigationRoleRoute(
    private val navController: NavHostController,
    private val localSettings: LocalSettings,
    private val pairingInfo: State<PairingInfo>,
    private val roleAssignment: State<RoleAssignment>,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing or unknown role argument falls back to the customer display.
        val role = runCatching { DeviceRole.valueOf(entry.arguments?.getString("role").orEmpty()) }.getOrDefault(DeviceRole.CUSTOMER_DISPLAY)

        // DeviceRole.valueOf matches constant names exactly, so an argument such as kds_expeditor
        // throws, falls back to CUSTOMER_DISPLAY and still takes this branch.
        if (role == DeviceRole.KDS_PRODUCTION || role == DeviceRole.KDS_EXPEDITOR || role == DeviceRole.CUSTOMER_DISPLAY) {
            // remember without keys builds the repository once while this entry stays composed.
            // Because the factory is used only when no view model is stored yet, the view model
            // keeps the repository it was first given.
            val kdsRepository = remember { UniversalKdsRepository(localSettings) }
            val kdsViewModel: UniversalKdsViewModel = viewModel(
                factory = UniversalKdsViewModelFactory(kdsRepository),
            )

            UniversalKdsScreen(
                role = role,
                pairingInfo = pairingInfo.value,
                viewModel = kdsViewModel,
                onAdminAccess = remember(navController) { { navController.navigate(Screen.AdminPin.route) } },
            )
        } else {
            // Going back to the POS navigates to Startup and pops the role module entry
            // inclusively, so pressing back from Startup does not reopen this screen.
            RoleModuleScreen(
                role = role,
                pairingInfo = pairingInfo.value,
                roleAssignment = roleAssignment.value,
                onBackToPos = remember(navController) { { navController.navigate(Screen.Startup.route) { popUpTo(Screen.RoleModule.route) { inclusive = true } } } },
                onAdminAccess = remember(navController) { { navController.navigate(Screen.AdminPin.route) } },
            )
        }
    }
}
