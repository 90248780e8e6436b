package ro.s21.pos.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.data.local.RoleAssignment
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.domain.SalesRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

/**
 * POS and KIOSK have their own home screens. Every other role opens the shared module screen, with
 * the role carried as a route argument.
 */
private fun homeRoute(role: DeviceRole): String = when (role) {
    DeviceRole.POS -> Screen.PosHome.route
    DeviceRole.KIOSK -> Screen.KioskHome.route
    else -> Screen.RoleModule.createRoute(role)
}

@Composable
fun AppNavigation(
    kioskRepository: KioskRepository,
    localSettings: LocalSettings,
    fiscalRepository: FiscalRepository,
    sunmiPrinterManager: SunmiPrinterManager,
    onlineOrdersRepository: OnlineOrdersRepository,
    salesRepository: SalesRepository,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Null until the stored role is first read, so screens given this state must handle a null
    // role.
    val roleState = localSettings.deviceRole.collectAsState(initial = null)
    // This value is used until the pairing info flow first emits.
    val pairingState = localSettings.pairingInfo.collectAsState(initial = PairingInfo(null, 0, 0, "", "", "", "", ""))
    val assignmentState = localSettings.roleAssignment.collectAsState(initial = RoleAssignment(null))

    // Opens the role's home screen and drops everything up to and including Startup from the back stack.
    fun navigateHome(role: DeviceRole) {
        navController.navigate(homeRoute(role)) {
            popUpTo(Screen.Startup.route) { inclusive = true }
            // Keeps a second copy of the home screen from being pushed if it is already on top.
            launchSingleTop = true
        }
    }

    // The State holders are keys, not their values. Role or pairing changes therefore reach
    // screens through the State without rebuilding the graph.
    val graph: NavGraphBuilder.() -> Unit = remember(
        localSettings,
        kioskRepository,
        fiscalRepository,
        onlineOrdersRepository,
        navController,
        scope,
        roleState,
        sunmiPrinterManager,
        pairingState,
        assignmentState,
        salesRepository,
    ) {
        {
            composable(Screen.Startup.route) {
                StartupScreen(localSettings, kioskRepository, fiscalRepository, onlineOrdersRepository, navController)
            }
            composable(Screen.RoleSelector.route) { RoleSelectorScreen(scope, localSettings, navController) }
            composable(Screen.Pairing.route) {
                PairingScreen(navController, kioskRepository, scope, localSettings, roleState)
            }
            composable(Screen.PosHome.route) {
                PosHomeScreen(kioskRepository, localSettings, onlineOrdersRepository, sunmiPrinterManager, fiscalRepository, navController)
            }
            composable(Screen.KioskHome.route) {
                KioskHomeScreen(kioskRepository, localSettings, navController)
            }
            // The name "role" must match the placeholder in Screen.RoleModule.route, which
            // createRoute fills.
            composable(
                Screen.RoleModule.route,
                arguments = listOf(navArgument("role") { type = NavType.StringType }),
            ) { RoleModuleScreen(navController, localSettings, pairingState, assignmentState) }
            composable(Screen.OnlineOrders.route) {
                OnlineOrdersScreen(onlineOrdersRepository, localSettings, sunmiPrinterManager, fiscalRepository, navController)
            }
            composable(Screen.Sales.route) {
                SalesScreen(salesRepository, navController)
            }
            composable(Screen.Cart.route) { CartScreen(localSettings, fiscalRepository, sunmiPrinterManager, navController, roleState) }
            // All three arguments are typed as strings, and each name must appear in
            // Screen.Success.route.
            composable(
                Screen.Success.route,
                arguments = listOf(
                    navArgument("orderNumber") { type = NavType.StringType },
                    navArgument("sunmiStatus") { type = NavType.StringType },
                    navArgument("fiscalStatus") { type = NavType.StringType },
                ),
            ) {
                SuccessScreen(navController, roleState)
            }
            composable(Screen.AdminPin.route) { AdminPinScreen(localSettings, navController) }
            composable(Screen.AdminHome.route) { AdminHomeScreen(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController) }
            composable(Screen.Diagnostics.route) { DiagnosticsScreen(navController) }
            composable(Screen.MirivoDiag.route) { MirivoDiagScreen(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController) }
            composable(Screen.SunmiDiag.route) { SunmiDiagScreen(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController) }
            composable(Screen.Logs.route) { LogsScreen(navController) }
        }
    }

    // Startup must stay registered in the graph because it is the start destination.
    NavHost(navController = navController, startDestination = Screen.Startup.route, builder = graph)
}
