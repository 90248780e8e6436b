/*
 * Builds the cart screen for its navigation route. The cart view model is given the settings, the
 * fiscal repository and the printer manager. The selected device role is read from shared Compose
 * state, and the back action pops the stack. A finished checkout moves to the Success route, and
 * its order number, printer status and fiscal status go into that route.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.ui.cart.CartScreen
import ro.s21.pos.ui.cart.CartViewModel
import ro.s21.pos.ui.cart.CartViewModelFactory

class CartDestination(
    private val localSettings: LocalSettings,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val navController: NavHostController,
    private val selectedRole: State<DeviceRole?>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // With Navigation Compose, viewModel() is scoped to the current back stack entry. The
        // factory runs only when that entry has no CartViewModel yet, so the cart state lasts
        // across recompositions.
        val viewModel: CartViewModel = viewModel(
            factory = CartViewModelFactory(
                localSettings = localSettings,
                fiscalRepository = fiscalRepository,
                sunmiPrinterManager = sunmiPrinterManager
            )
        )

        // Reading selectedRole.value here makes the screen recompose when the role changes. A null
        // role falls back to POS.
        CartScreen(
            viewModel = viewModel,
            currentRole = selectedRole.value ?: DeviceRole.POS,
            onBack = { navController.popBackStack() },
            onCheckoutComplete = { orderNumber, sunmiStatus, fiscalStatus ->
                navController.navigate(Screen.Success.createRoute(orderNumber, sunmiStatus, fiscalStatus))
            }
        )
    }
}
