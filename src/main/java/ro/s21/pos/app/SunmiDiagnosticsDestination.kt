/*
 * Hosts the Sunmi diagnostics screen, which the diagnostics hub pushes. It gives the screen an
 * AdminViewModel made from the injected settings, kiosk, fiscal and printer services, plus a back
 * callback.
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
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.ui.admin.AdminViewModel
import ro.s21.pos.ui.admin.AdminViewModelFactory
import ro.s21.pos.ui.diagnostics.SunmiDiagnosticsScreen

internal class SunmiDiagnosticsDestination(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A new AdminViewModel is created only when this back stack entry's store holds none.
        // Recompositions reuse it, even though a new factory object is passed each time.
        val adminViewModel: AdminViewModel = viewModel(
            factory = AdminViewModelFactory(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager)
        )
        // remember keeps one lambda per navController.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        SunmiDiagnosticsScreen(adminViewModel = adminViewModel, onBack = onBack)
    }
}
