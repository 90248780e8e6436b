/*
 * Builds the app's navigation: one NavHost that starts at the Startup screen and has one
 * composable destination per Screen route, each built from the repositories, settings and printer
 * manager passed in. The stored role, pairing info and role assignment are collected as Compose
 * state and passed to the destinations that need them. Going back to a role's home uses
 * navigateHome, which maps the role to a route and clears the back stack.
 */
package ro.s21.pos.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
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
 * POS and KIOSK have their own home screens, and every other role shares the role-module route,
 * built with Screen.RoleModule.createRoute(role).
 */
private fun homeRoute(role: DeviceRole): String = when (role) {
    DeviceRole.POS -> Screen.PosHome.route
    DeviceRole.KIOSK -> Screen.KioskHome.route
    else -> Screen.RoleModule.createRoute(role)
}

// Opens the role's home screen and drops the whole back stack below it (Startup, or the sale's
// cart and success screens once Startup is gone).
internal fun navigateHome(navController: NavHostController, role: DeviceRole) {
    navController.navigate(homeRoute(role)) {
        // Popping up to the graph's own id with inclusive removes every entry, so Back from home
        // leaves the graph instead of going back to Startup or a finished sale.
        popUpTo(navController.graph.id) { inclusive = true }
        launchSingleTop = true
    }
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
    // The role is null until the settings flow first emits, so destinations that get roleState
    // must handle an unknown role in the first frames.
    val roleState = localSettings.deviceRole.collectAsState(initial = null)
    // Initial pairing value used until the stored pairing info is read; only the role-module route
    // receives it.
    val pairingState = localSettings.pairingInfo.collectAsState(initial = PairingInfo(null, 0, 0, "", "", "", "", ""))
    // Assignment with a null value, used until the stored assignment is read.
    val assignmentState = localSettings.roleAssignment.collectAsState(initial = RoleAssignment(null))

    // The builder is remembered against every object it captures, so NavHost gets the same graph
    // across recompositions. The keys are the State holders, not their values, so a newly emitted
    // role does not rebuild the graph; destinations read the current value through the State.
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
            // Each destination object is built with its dependencies and then invoked with this
            // composable scope and the back stack entry.
            composable(Screen.Startup.route) {
                StartupDestination(localSettings, kioskRepository, fiscalRepository, onlineOrdersRepository, navController)(this, it)
            }
            composable(Screen.RoleSelector.route) { RoleSelectorDestination(scope, localSettings, navController)(this, it) }
            composable(Screen.Pairing.route) {
                PairingDestination(navController, kioskRepository, scope, localSettings, roleState)(this, it)
            }
            composable(Screen.PosHome.route) {
                AppNavigationPosContent(kioskRepository, localSettings, onlineOrdersRepository, sunmiPrinterManager, fiscalRepository, navController)(this, it)
            }
            composable(Screen.KioskHome.route) {
                KioskContent(kioskRepository, localSettings, navController)(this, it)
            }
            // The role segment of this route is declared as a string argument.
            composable(
                Screen.RoleModule.route,
                arguments = listOf(navArgument("role") { type = NavType.StringType }),
            ) { AppNavigationRoleRoute(navController, localSettings, pairingState, assignmentState)(this, it) }
            composable(Screen.OnlineOrders.route) {
                AppNavigationOnlineOrdersRoute(onlineOrdersRepository, localSettings, sunmiPrinterManager, fiscalRepository, navController)(this, it)
            }
            composable(Screen.Sales.route) {
                AppNavigationSalesRoute(salesRepository, navController)(this, it)
            }
            composable(Screen.Cart.route) { CartDestination(localSettings, fiscalRepository, sunmiPrinterManager, navController, roleState)(this, it) }
            // The order number and the two status values reach the success screen as string route
            // arguments.
            composable(
                Screen.Success.route,
                arguments = listOf(
                    navArgument("orderNumber") { type = NavType.StringType },
                    navArgument("sunmiStatus") { type = NavType.StringType },
                    navArgument("fiscalStatus") { type = NavType.StringType },
                ),
            ) {
                SuccessDestination(navController, roleState)(this, it)
            }
            composable(Screen.AdminPin.route) { AdminPinDestination(localSettings, navController)(this, it) }
            // Here invoke is called inside with(...), using the composable scope as the receiver;
            // this does the same as the direct call form used in the entries above.
            composable(Screen.AdminHome.route) { with(AdminHomeDestination(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController)) { invoke(it) } }
            composable(Screen.Diagnostics.route) { with(DiagnosticsDestination(navController)) { invoke(it) } }
            composable(Screen.MirivoDiag.route) { with(MirivoDiagnosticsDestination(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController)) { invoke(it) } }
            composable(Screen.SunmiDiag.route) { with(SunmiDiagnosticsDestination(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager, navController)) { invoke(it) } }
            composable(Screen.Logs.route) { LogsDestination(navController)(this, it) }
        }
    }

    // Startup is always the first destination; navigateHome later removes it from the back stack.
    NavHost(navController = navController, startDestination = Screen.Startup.route, builder = graph)
}
