/*
 * Builds the admin home route. It gets an AdminViewModel from the four injected services and gives
 * AdminHomeScreen one callback per exit, each of which navigates on the shared NavHostController.
 * Role selection and pairing replace the admin home on the back stack. Diagnostics, Mirivo
 * diagnostics and logs are pushed on top of it, so back returns here.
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
import ro.s21.pos.ui.admin.AdminHomeScreen
import ro.s21.pos.ui.admin.AdminViewModel
import ro.s21.pos.ui.admin.AdminViewModelFactory

internal class AdminHomeDestination(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // viewModel looks up the store owner of the current back stack entry, so the factory only
        // runs when this entry has no AdminViewModel yet, and other destinations get their own
        // instance.
        val adminViewModel: AdminViewModel = viewModel(
            factory = AdminViewModelFactory(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager)
        )
        // The explicit () -> Unit type discards the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onMirivoDiag =
            remember(navController) { { navController.navigate(Screen.MirivoDiag.route) } }
        val onRoleSelector = remember(navController) {
            {
                navController.navigate(Screen.RoleSelector.route) {
                    // Inclusive also removes AdminHome itself, so pressing back from the role
                    // selector does not reopen the admin home.
                    popUpTo(Screen.AdminHome.route) { inclusive = true }
                }
            }
        }
        AdminHomeScreen(
            viewModel = adminViewModel,
            onBack = onBack,
            onMirivoDiag = onMirivoDiag,
            onRoleSelector = onRoleSelector,
            onPairing = remember(navController) { { navController.navigate(Screen.Pairing.route) { popUpTo(Screen.AdminHome.route) { inclusive = true } } } },
            onDiagnostics = remember(navController) { { navController.navigate(Screen.Diagnostics.route) } },
            onLogs = remember(navController) { { navController.navigate(Screen.Logs.route) } },
        )
    }
}
