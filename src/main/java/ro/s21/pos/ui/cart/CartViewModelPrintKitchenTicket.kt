package ro.s21.pos.ui.cart

import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.data.remote.OrderRequest
import ro.s21.pos.data.remote.OrderResponse
import ro.s21.pos.printer.PrinterStatusTracker
import ro.s21.pos.util.KioskLogger

/**
 * Prints a kitchen-facing copy of the order to the Sunmi printer.
 *
 * Updates [PrinterStatusTracker.sunmiStatus] with the print result,
 * or with "ERROR" if printing fails.
 *
 * @param info    Active pairing info (restaurant name, location, deviceId).
 * @param request The OrderRequest that was sent to the backend.
 * @param response The OrderResponse returned by the backend.
 */
internal suspend fun printKitchenTicketOnSunmi(
    viewModel: CartViewModel,
    info: PairingInfo,
    request: OrderRequest,
    response: OrderResponse,
) {
    // Every failure is caught here, so a printing problem never propagates to the caller.
    try {
        val result = viewModel.sunmiPrinterManager.printOrderReceipt(
            restaurantName = info.restaurantName,
            locationName   = info.locationName,
            locationId     = info.locationId,
            deviceId       = info.deviceId,
            request        = request,
            response       = response,
        )
        // The tracker holds the outcome of the latest print attempt.
        PrinterStatusTracker.sunmiStatus.value = result
    } catch (e: Throwable) {
        // Any failure, including errors, is logged and reported as a printer error.
        KioskLogger.log("POS kitchen ticket error: ${e.message}")
        // The exception text goes only to the log; the tracker gets the fixed "ERROR" value.
        PrinterStatusTracker.sunmiStatus.value = "ERROR"
    }
}
