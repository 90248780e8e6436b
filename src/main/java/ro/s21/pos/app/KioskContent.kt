/*
 * Renders the kiosk home destination by passing a KioskViewModel, obtained through
 * KioskViewModelFactory, to KioskHomeScreen. The screen also gets remembered callbacks that
 * navigate to the cart and admin PIN routes.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.ui.kiosk.KioskHomeScreen
import ro.s21.pos.ui.kiosk.KioskViewModel
import ro.s21.pos.ui.kiosk.KioskViewModelFactory

internal class KioskContent(
    private val kioskRepository: KioskRepository,
    private val localSettings: LocalSettings,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        val vm: KioskViewModel = viewModel(
            factory = KioskViewModelFactory(kioskRepository, localSettings)
        )
        // Keyed on navController, so the lambdas keep their identity across recompositions and are
        // rebuilt only when the controller changes.
        val goCart = remember(navController) { { navController.navigate(Screen.Cart.route) } }
        val goAdmin = remember(navController) { { navController.navigate(Screen.AdminPin.route) } }
        KioskHomeScreen(
            viewModel = vm,
            onOpenCart = goCart,
            onOpenAdminPin = goAdmin
        )
    }
}
