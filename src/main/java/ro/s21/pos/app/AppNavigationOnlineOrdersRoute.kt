/*
 * Builds the online-orders destination. It gets an OnlineOrdersViewModel wired to the order,
 * settings, printer and fiscal dependencies held by the class, then renders OnlineOrdersScreen
 * with it. The back action pops the current back stack entry.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.ui.online.OnlineOrdersScreen
import ro.s21.pos.ui.online.OnlineOrdersViewModel
import ro.s21.pos.ui.online.OnlineOrdersViewModelFactory

internal class AppNavigationOnlineOrdersRoute(
    private val onlineOrdersRepository: OnlineOrdersRepository,
    private val localSettings: LocalSettings,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val fiscalRepository: FiscalRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // viewModel() returns the instance already kept in the current ViewModelStoreOwner,
        // normally this back stack entry. The factory built here on every recomposition is
        // therefore used only when no instance exists yet.
        val viewModel: OnlineOrdersViewModel = viewModel(
            factory = OnlineOrdersViewModelFactory(
                repository = onlineOrdersRepository,
                localSettings = localSettings,
                sunmiPrinterManager = sunmiPrinterManager,
                fiscalRepository = fiscalRepository,
            ),
        )
        // Remembering the lambda keyed on navController keeps one callback instance across
        // recompositions until the controller itself changes.
        OnlineOrdersScreen(
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
