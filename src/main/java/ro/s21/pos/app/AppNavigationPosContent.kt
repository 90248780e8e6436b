/*
 * Renders the point-of-sale home destination by handing a kiosk view model and an online-orders
 * view model to PosHomeScreen. The online-orders UI state is collected as Compose state. Its
 * new-orders count feeds the pending badge and plays a sound when the count rises. Navigation to
 * the cart, admin PIN, online orders and sales screens is passed down as remembered lambdas that
 * navigate to each Screen route.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.kiosk.KioskViewModel
import ro.s21.pos.ui.kiosk.KioskViewModelFactory
import ro.s21.pos.ui.online.OnlineOrdersViewModel
import ro.s21.pos.ui.online.OnlineOrdersViewModelFactory
import ro.s21.pos.ui.pos.PosHomeScreen

/**
 * Holds the repositories, settings, printer manager and nav controller so invoke can build view
 * model factories and navigation callbacks without taking them as parameters.
 */
internal class AppNavigationPosContent(
    private val kioskRepository: KioskRepository,
    private val localSettings: LocalSettings,
    private val onlineOrdersRepository: OnlineOrdersRepository,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val fiscalRepository: FiscalRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        // viewModel returns the instance already held by the current ViewModelStoreOwner if there
        // is one, so the factory built on each recomposition is only used the first time.
        val vm: KioskViewModel = viewModel(
            factory = KioskViewModelFactory(kioskRepository, localSettings)
        )
        val online: OnlineOrdersViewModel = viewModel(
            factory = OnlineOrdersViewModelFactory(
                onlineOrdersRepository,
                localSettings,
                sunmiPrinterManager,
                fiscalRepository
            )
        )
        val onlineState by online.uiState.collectAsState()
        val notificationSound = rememberS21SoundManager()
        // Null means no count has been seen yet; the value survives recomposition but resets if
        // this composable leaves the composition.
        var previousNewOrdersCount by remember { mutableStateOf<Int?>(null) }
        // Plays the new-order sound only when the count grows, not on the first value.
        LaunchedEffect(onlineState.newOrdersCount) {
            val previousCount = previousNewOrdersCount
            // For example, counts arriving as 3, 5 and then 4 play the sound once: 3 is only
            // recorded, 5 exceeds 3, and 4 is below 5.
            if (previousCount != null && onlineState.newOrdersCount > previousCount) {
                notificationSound.play(S21Sound.NEW_ORDER, 0.92f)
            }
            previousNewOrdersCount = onlineState.newOrdersCount
        }
        // Keyed on navController, so PosHomeScreen gets the same callback instances across
        // recompositions until the controller changes.
        val goCart = remember(navController) { { navController.navigate(Screen.Cart.route) } }
        val goAdmin = remember(navController) { { navController.navigate(Screen.AdminPin.route) } }
        val goOnlineOrders =
            remember(navController) { { navController.navigate(Screen.OnlineOrders.route) } }
        val goSales = remember(navController) { { navController.navigate(Screen.Sales.route) } }
        PosHomeScreen(
            viewModel = vm,
            onOpenCart = goCart,
            onOpenAdminPin = goAdmin,
            onlinePendingCount = onlineState.newOrdersCount,
            onOpenOnlineOrders = goOnlineOrders,
            onOpenSales = goSales
        )
    }
}
