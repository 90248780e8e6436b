/*
 * Declares each navigation destination as a sealed-class object that carries its route string. The
 * two routes that contain placeholders add createRoute helpers that fill them in order. Every
 * other route is a fixed string.
 */
package ro.s21.pos.app

import ro.s21.pos.data.local.DeviceRole

sealed class Screen(val route: String) {
    object Startup : Screen("startup")
    object Pairing : Screen("pairing")
    object RoleSelector : Screen("role_selector")
    object RoleModule : Screen("role_module/{role}") {
        /**
         * Builds the route from the constant name rather than apiValue, so KDS_PRODUCTION gives
         * "role_module/KDS_PRODUCTION". DeviceRole.fromStored accepts either form.
         */
        fun createRoute(role: DeviceRole) = "role_module/${role.name}"
    }
    object PosHome : Screen("pos_home")
    object KioskHome : Screen("kiosk_home")
    object AdminHome : Screen("admin_home")
    object AdminPin : Screen("admin_pin")
    object OnlineOrders : Screen("online_orders")
    object Diagnostics : Screen("diagnostics")
    object MirivoDiag : Screen("mirivo_diag")
    object SunmiDiag : Screen("sunmi_diag")
    object Logs : Screen("logs")
    object Sales : Screen("sales")
    object Cart : Screen("cart")
    object Success : Screen("success/{orderNumber}/{sunmiStatus}/{fiscalStatus}") {
        /**
         * Fills the three placeholders in pattern order and inserts each argument as given,
         * without encoding.
         */
        fun createRoute(orderNumber: String, sunmiStatus: String, fiscalStatus: String): String {
            return "success/$orderNumber/$sunmiStatus/$fiscalStatus"
        }
    }
}
