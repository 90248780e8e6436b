/*
 * Wraps the admin PIN screen as a navigation destination. A validated PIN leads to the admin home
 * screen, and the back action pops the PIN screen off the stack.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.ui.admin.AdminPinScreen

class AdminPinDestination(
    private val localSettings: LocalSettings,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The inclusive popUpTo takes the PIN screen off the back stack, so pressing back from
        // admin home does not show the PIN prompt again.
        AdminPinScreen(
            localSettings = localSettings,
            onValidated = { 
                navController.navigate(Screen.AdminHome.route) { popUpTo(Screen.AdminPin.route) { inclusive = true } }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
