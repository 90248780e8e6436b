/*
 * Shows the role picker as a navigation destination; a chosen role is persisted through
 * LocalSettings on the supplied coroutine scope, and only after saving does it move on to pairing.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.ui.roles.RoleSelectorScreen

/** Rută pentru selecția rolului dispozitivului. */
internal class RoleSelectorDestination(
    private val scope: CoroutineScope,
    private val localSettings: LocalSettings,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RoleSelectorScreen(
            onRoleSelected = { role: DeviceRole ->
                // Salvează rolul, apoi trece la asociere fără a păstra selectorul în stivă
                scope.launch {
                    // The save and the navigation run in order in one coroutine, so navigation
                    // happens only after saveDeviceRole returns; if it throws, the navigation is
                    // skipped.
                    localSettings.saveDeviceRole(role)
                    navController.navigate(Screen.Pairing.route) {
                        popUpTo(Screen.RoleSelector.route) { inclusive = true }
                    }
                }
            },
        )
    }
}
