/*
 * Shows the checkout result from the arguments of its navigation route. Done sends the user to the
 * home screen of the current role, or of POS when no role is set.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.cart.SuccessScreen

class SuccessDestination(
    private val navController: NavHostController,
    private val selectedRole: State<DeviceRole?>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument bundle or key gives an empty order number and "ERROR" for both
        // statuses. The role is read when Done is tapped, not when the screen is built.
        SuccessScreen(
            orderNumber = backStackEntry.arguments?.getString("orderNumber") ?: "",
            sunmiStatus = backStackEntry.arguments?.getString("sunmiStatus") ?: "ERROR",
            fiscalStatus = backStackEntry.arguments?.getString("fiscalStatus") ?: "ERROR",
            onDone = {
                val role = selectedRole.value ?: DeviceRole.POS
                navigateHome(navController, role)
            }
        )
    }
}
