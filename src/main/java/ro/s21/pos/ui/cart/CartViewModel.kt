/*
 * Runs the point-of-sale cart screen. It mirrors cart items from OrderRepository into a
 * CartUiState flow, prices them with PricingCalculator, checks discounts and payment choices, then
 * submits the order online or queues it offline. It also prints a kitchen ticket, runs
 * fiscalization and records the sale locally. After a submit, a snapshot of the order is kept as
 * pendingOrder and saved as JSON in LocalSettings. While it is set, cart changes are ignored, and
 * on start the saved snapshot is restored. The usual order of calls is selectPayment or
 * setSplitAmounts, then processPayment, or confirmOrder followed by fiscalize or
 * finalizeWithoutFiscal; finishOrder or cancelPendingOrder then clears the stored cart, pending
 * order and checkout request id.
 */
package ro.s21.pos.ui.cart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.LocalSaleItem
import ro.s21.pos.data.local.LocalSaleRecord
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.OrderItemData
import ro.s21.pos.data.remote.OrderRequest
import ro.s21.pos.data.remote.OrderResponse
import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.FiscalResult
import ro.s21.pos.domain.Money
import ro.s21.pos.domain.OrderRepository
import ro.s21.pos.domain.PricingCalculator
import ro.s21.pos.domain.Product
import ro.s21.pos.fiscal.FiscalMapper
import ro.s21.pos.fiscal.FiscalPaymentType
import ro.s21.pos.printer.PrinterStatusTracker
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.util.KioskLogger

class CartViewModel(
    internal val localSettings: LocalSettings,
    private val fiscalRepository: FiscalRepository,
    internal val sunmiPrinterManager: SunmiPrinterManager
) : ViewModel() {

    /**
     * Single source of UI state. Every public action reads it for its guards and writes it through
     * update, or replaces it whole with a fresh CartUiState when an order ends.
     */
    private val _uiState = MutableStateFlow(CartUiState())
    val uiState: StateFlow<CartUiState> = _uiState
    /**
     * Serializes PendingPosOrder to and from the JSON kept in LocalSettings.
     */
    private val gson = Gson()

    init {
        // Reads only the first stored value. A blank or missing value leaves the default empty
        // state. A parse failure is only logged, so the screen starts empty instead of crashing.
        viewModelScope.launch {
            // Restore the pending order saved in local settings
            val pendingJson = localSettings.pendingOrderJson.first()
            if (!pendingJson.isNullOrBlank()) {
                runCatching { gson.fromJson(pendingJson, PendingPosOrder::class.java) }
                    .onSuccess { pending ->
                        _uiState.update { it.copy(
                            items = pending.items,
                            subtotal = pending.rawSubtotal,
                            discountTotal = pending.discountTotal,
                            vatIncluded = pending.vatIncluded,
                            total = pending.total,
                            generalDiscountPercent = pending.generalDiscountPercent,
                            generalDiscountAmount = pending.generalDiscountAmount,
                            generalDiscountReason = pending.generalDiscountReason,
                            selectedPaymentType = pending.paymentType,
                            cashAmount = pending.cashAmount,
                            cardAmount = pending.cardAmount,
                            pendingOrder = pending,
                            showRestoredOrderAlert = true
                        ) }
                    }
                    .onFailure { e ->
                        KioskLogger.log("Pending order restore failed: ${e.message}")
                    }
            }
        }

        // Each emission of the shared cart list is copied, saved in its own coroutine and
        // repriced. Quantity and item-detail changes made through OrderRepository reach the screen
        // only by this path.
        OrderRepository.cartItems
            .onEach { items ->
                if (_uiState.value.pendingOrder != null) return@onEach
                // Items are copied so later changes to the repository's objects cannot alter what
                // this state holds.
                val snapshotItems = items.map { it.copy() }
                viewModelScope.launch { saveCartState(this@CartViewModel) }
                recalculate(snapshotItems)
            }
            .launchIn(viewModelScope)
    }

    /**
     * The default argument reprices the items already in state. applyGeneralDiscount relies on it
     * when only the discount changed.
     */
    private fun recalculate(items: List<CartItem> = _uiState.value.items) {
        val currentState = _uiState.value
        val calc = PricingCalculator.calculate(items, currentState.generalDiscountPercent, currentState.generalDiscountAmount)
        _uiState.update {
            it.copy(
                items = items,
                subtotal = calc.rawSubtotal,
                discountTotal = calc.discountTotal,
                vatIncluded = calc.vatIncluded,
                total = calc.total
            )
        }
    }

    fun applyGeneralDiscount(percent: Double, amount: Double, reason: String?) {
        if (_uiState.value.isLocked) return
        val safePercent = percent.coerceIn(0.0, 100.0)
        // The fixed amount can never exceed what remains after the percent. For example, item
        // totals of 200 with 10 percent give a maximum of 0.9 × 200 = 180, so an amount of 250 is
        // cut to 180.
        val maxAmount = ((1.0 - safePercent / 100.0) * _uiState.value.items.sumOf { it.total }).coerceAtLeast(0.0)
        val safeAmount = amount.coerceIn(0.0, maxAmount)
        // A reason is required only when some discount survives clamping. Zero percent and zero
        // amount clear the discount with no reason.
        if ((safePercent > 0.0 || safeAmount > 0.0) && reason.isNullOrBlank()) {
            _uiState.update { it.copy(error = "Motivul discountului general este obligatoriu.") }
            return
        }
        _uiState.update {
            it.copy(
                generalDiscountPercent = safePercent,
                generalDiscountAmount = safeAmount,
                generalDiscountReason = reason?.trim()?.takeIf { value -> value.isNotBlank() },
                error = null
            )
        }
        // Reprices at once. The discount lives only in this state, not in OrderRepository, so no
        // cart emission would follow.
        recalculate()
    }

    fun increaseQty(product: Product) {
        if (_uiState.value.isLocked) return
        // State is not changed here. The new quantity comes back through the cartItems flow
        // collected in init.
        OrderRepository.addToCart(product)
    }

    fun decreaseQty(productId: Int) {
        if (_uiState.value.isLocked) return
        OrderRepository.removeFromCart(productId)
    }

    fun updateItemDetails(productId: Int, note: String?, discountPercent: Double, discountAmount: Double, discountReason: String?) {
        if (_uiState.value.isLocked) return
        // Unknown product ids are ignored silently.
        val item = _uiState.value.items.find { it.product.id == productId } ?: return
        val safePercent = discountPercent.coerceIn(0.0, 100.0)
        // The cap is based on the item's rawTotal. For example, a rawTotal of 50 with 20 percent
        // allows at most 40 as a fixed amount.
        val maxAmount = (item.rawTotal * (1.0 - safePercent / 100.0)).coerceAtLeast(0.0)
        val safeAmount = discountAmount.coerceIn(0.0, maxAmount)
        if ((safePercent > 0.0 || safeAmount > 0.0) && discountReason.isNullOrBlank()) {
            _uiState.update { it.copy(error = "Motivul discountului pe produs este obligatoriu.") }
            return
        }
        // Blank notes and reasons are stored as null. Repricing happens when the repository emits
        // the changed cart.
        OrderRepository.updateItemDetails(productId, note?.trim()?.takeIf { it.isNotBlank() }, safePercent, safeAmount, discountReason?.trim()?.takeIf { it.isNotBlank() })
        _uiState.update { it.copy(error = null) }
    }

    fun selectPayment(paymentType: String) {
        val current = _uiState.value
        if (current.isLocked || current.isLoading) return
        _uiState.update { 
            it.copy(
                selectedPaymentType = paymentType,
                cashAmount = if (paymentType == "CASH") it.total else 0.0,
                cardAmount = if (paymentType == "CARD" || paymentType == "MODERN") it.total else 0.0,
                error = null,
                showPaymentConfirmation = paymentType.takeIf { value -> value == "CASH" || value == "CARD" || value == "MODERN" }
            ) 
        }
    }

    fun dismissConfirmation() {
        _uiState.update { it.copy(showPaymentConfirmation = null) }
    }

    fun dismissRestoredAlert() {
        _uiState.update { it.copy(showRestoredOrderAlert = false) }
    }

    /**
     * The PIN is checked before the reason, so a wrong PIN is reported even when the reason is
     * empty. Both checks run before anything is cleared.
     */
    fun cancelPendingOrder(pin: String, reason: String) {
        viewModelScope.launch {
            val adminPin = localSettings.adminPin.first()
            if (pin != adminPin) {
                _uiState.update { it.copy(error = "PIN administrator incorect.") }
                return@launch
            }
            if (reason.isBlank()) {
                _uiState.update { it.copy(error = "Motivul anulării este obligatoriu.") }
                return@launch
            }
            val orderId = _uiState.value.pendingOrder?.orderId
            KioskLogger.log("Confirmed order unlocked locally by admin: order=$orderId, reason=$reason")
            val pendingOrder = _uiState.value.pendingOrder
            // An offline-queued order whose stored fiscal result is SUCCESS cannot be cancelled.
            // Otherwise it is dropped from the offline queue by its client transaction id, though
            // it was looked up by its local order id.
            if (pendingOrder?.offlineQueued == true) {
                val queued = localSettings.getOfflineOrders().firstOrNull { it.localOrderId == pendingOrder.orderId }
                if (queued?.fiscalResult?.fiscal_status == "SUCCESS") {
                    _uiState.update { it.copy(error = "Bonul fiscal a fost deja emis. Reia finalizarea; comanda nu poate fi anulată.") }
                    return@launch
                }
                localSettings.removeOfflineOrder(pendingOrder.clientTransactionId)
            }
            OrderRepository.clearCart()
            localSettings.savePendingOrderJson(null)
            localSettings.saveCartJson(null)
            localSettings.clearCheckoutRequestId()
            // Replaces the whole state, which clears pendingOrder, totals, discounts and payment
            // choices together.
            _uiState.value = CartUiState()
        }
    }

    /**
     * Negative amounts become zero. Whether they add up to the total is checked only at submit
     * time.
     */
    fun setSplitAmounts(cash: Double, card: Double) {
        if (_uiState.value.isLocked || _uiState.value.isLoading) return
        _uiState.update { 
            it.copy(
                cashAmount = cash.coerceAtLeast(0.0),
                cardAmount = card.coerceAtLeast(0.0),
                error = null
            ) 
        }
    }

    /**
     * Submits, then fiscalizes right away in the same coroutine once the order is saved.
     */
    fun processPayment(onSuccess: (String, String, String) -> Unit) {
        submitCurrentOrder(autoFiscalize = true, onSuccess = onSuccess)
    }

    /**
     * Submits only. The caller must later call fiscalize or finalizeWithoutFiscal to finish.
     */
    fun confirmOrder() {
        submitCurrentOrder(autoFiscalize = false, onSuccess = null)
    }

    private fun submitCurrentOrder(autoFiscalize: Boolean, onSuccess: ((String, String, String) -> Unit)?) {
        val current = _uiState.value
        val selectedPaymentType = current.selectedPaymentType
        // The first failing check wins. In SPLIT, a gap above 0.01 is rejected: cash 30 plus card
        // 69.98 against a total of 100 misses by 0.02 and fails.
        val validationError = when {
            selectedPaymentType == null -> "Selectează mai întâi metoda de plată."
            current.items.isEmpty() -> "Comanda nu conține produse."
            current.total <= 0.0 -> "Totalul comenzii trebuie să fie mai mare de 0 lei."
            selectedPaymentType == "SPLIT" && abs((current.cashAmount + current.cardAmount) - current.total) > 0.01 ->
                "Suma Numerar + Card trebuie să fie egală cu Totalul."
            else -> null
        }
        if (validationError != null) {
            _uiState.update { it.copy(error = validationError, showPaymentConfirmation = null) }
            return
        }

        // Runs after validation, so validation errors still show while a request is in progress or
        // the cart is locked.
        if (_uiState.value.isLoading || _uiState.value.isLocked) return

        viewModelScope.launch {
            _uiState.update { it.copy(isConfirming = true, error = null, showPaymentConfirmation = null) }
            try {
                // Works on the state captured before launch. Changes made while the request is
                // pending are not part of this order.
                val currentItems = current.items.map { it.copy() }
                // The id is cleared only in finishOrder and cancelPendingOrder. A submit that
                // fails here keeps the same id for the next attempt.
                val checkoutRequestId = localSettings.getOrCreateCheckoutRequestId()
                val request = OrderRepository.buildOrderRequest(
                    localSettings = localSettings,
                    clientTransactionId = checkoutRequestId,
                    orderType = "TAKEAWAY",
                    paymentType = selectedPaymentType!!,
                    cashAmount = current.cashAmount,
                    cardAmount = current.cardAmount,
                    generalDiscountPercent = current.generalDiscountPercent,
                    generalDiscountAmount = current.generalDiscountAmount,
                    generalDiscountReason = current.generalDiscountReason
                ).getOrThrow()
                var offlineQueued: Boolean
                // With no network the order is queued locally and a successful response is built
                // from the queued entry. That entry's local id then stands in as the order id.
                val response = if (!localSettings.isNetworkAvailable) {
                    offlineQueued = true
                    val queued = localSettings.queueOfflineOrder(request)
                    KioskLogger.log("POS offline order queued: ${queued.orderNumber}")
                    OrderResponse(true, "Salvat offline", queued.localOrderId, queued.orderNumber, queued.createdAt)
                } else {
                    offlineQueued = false
                    val result = OrderRepository.submitOrder(localSettings, request)
                    val sendError = result.exceptionOrNull()
                    if (sendError == null) result.getOrThrow() else {
                        // Only failures classed as connectivity problems fall back to the offline
                        // queue. Any other error is rethrown and shown by the catch below.
                        if (sendError.isConnectivityFailure()) {
                            offlineQueued = true
                            val queued = localSettings.queueOfflineOrder(request)
                            KioskLogger.log("POS offline order queued after network error: ${queued.orderNumber}")
                            OrderResponse(true, "Salvat offline", queued.localOrderId, queued.orderNumber, queued.createdAt)
                        } else {
                            throw sendError
                        }
                    }
                }
                // A missing or zero id aborts through the catch. No pending order is stored and
                // the cart stays editable.
                val orderId = response.order_id ?: 0
                if (orderId == 0) throw IllegalArgumentException("Serverul nu a returnat ID-ul comenzii.")
                // A blank order number falls back to the numeric id. For example, id 57 with an
                // empty number shows as "57".
                val orderNumber = response.order_number?.takeIf { it.isNotBlank() } ?: orderId.toString()
                val isFiscalActive = localSettings.fiscalEnabled.first()

                // Totals and discounts are copied from the state at submit time, not recalculated,
                // so the stored snapshot matches what the operator saw.
                val pending = PendingPosOrder(
                    orderId = orderId,
                    orderNumber = orderNumber,
                    paymentType = selectedPaymentType,
                    items = currentItems,
                    total = current.total,
                    fiscalEnabled = isFiscalActive,
                    cashAmount = current.cashAmount,
                    cardAmount = current.cardAmount,
                    clientTransactionId = checkoutRequestId,
                    rawSubtotal = current.subtotal,
                    discountTotal = current.discountTotal,
                    vatIncluded = current.vatIncluded,
                    generalDiscountPercent = current.generalDiscountPercent,
                    generalDiscountAmount = current.generalDiscountAmount,
                    generalDiscountReason = current.generalDiscountReason,
                    offlineQueued = offlineQueued,
                    sourceChannel = request.source_channel
                )
                // The printer status is reset for this order. The kitchen side starts as PRINTING,
                // and the fiscal side shows READY or DISABLED depending on the setting read above.
                PrinterStatusTracker.reset()
                PrinterStatusTracker.sunmiStatus.value = "PRINTING"
                PrinterStatusTracker.fiscalStatus.value = if (isFiscalActive) "READY" else "DISABLED"

                _uiState.update { it.copy(
                    pendingOrder = pending,
                    isConfirming = false,
                    notice = if (offlineQueued) "Mod offline: comanda este salvată local și va fi sincronizată automat. Fiscalizarea Mirivo funcționează acum." else null
                ) }
                // Saved only after pendingOrder is in state. init restores it from here after a
                // restart, and the cart collector ignores changes while it is set.
                localSettings.savePendingOrderJson(gson.toJson(pending))

                // The kitchen ticket is printed in its own coroutine, before fiscalization.
                printKitchenTicket(pending, response)

                if (autoFiscalize && onSuccess != null) {
                    fiscalize(onSuccess)
                }
            } catch (e: Throwable) {
                KioskLogger.log("POS order submit failed: ${e.message}")
                _uiState.update { it.copy(
                    isConfirming = false,
                    error = e.message ?: "Comanda nu a putut fi salvată. Reîncearcă; cheia anti-dublare rămâne aceeași."
                ) }
            }
        }
    }

    /**
     * Rebuilds a request from the pending snapshot with a new applied_at time. A POS source
     * channel is sent as null at order level.
     */
    private suspend fun printKitchenTicket(order: PendingPosOrder, response: OrderResponse) {
        val settings = localSettings.pairingInfo.first()
        val orderRequest = OrderRequest(
            client_transaction_id = order.clientTransactionId,
            restaurant_id = settings.restaurantId,
            location_id = settings.locationId,
            device_id = settings.deviceId,
            order_type = "TAKEAWAY",
            payment_type = order.paymentType,
            cash_amount = order.cashAmount,
            card_amount = order.cardAmount,
            items = order.items.map {
                OrderItemData(
                    product_id = it.product.id,
                    name = it.product.name,
                    quantity = it.quantity,
                    unit_price = it.product.price,
                    total = it.total,
                    vat_rate = it.product.vatRate,
                    note = it.note,
                    discount_percent = it.discountPercent,
                    discount_amount = it.discountAmount,
                    discount_reason = it.discountReason,
                    source_channel = it.externalChannel
                )
            },
            subtotal = order.rawSubtotal,
            discount = order.discountTotal,
            total = order.total,
            general_discount_percent = order.generalDiscountPercent,
            general_discount_amount = order.generalDiscountAmount,
            general_discount_reason = order.generalDiscountReason,
            applied_by = "POS Operator",
            applied_at = now(),
            source_channel = order.sourceChannel.takeUnless { it == "POS" }
        )
        // Print in the background without waiting for the result.
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO in the view model scope. Its outcome is not awaited and cannot reach the
            // submit catch block.
            printKitchenTicketOnSunmi(this@CartViewModel, settings, orderRequest, response)
        }
    }

    fun fiscalize(onSuccess: (String, String, String) -> Unit) {
        val order = _uiState.value.pendingOrder ?: return
        // A missing pending order or a request in progress makes the call a no-op, with no error
        // shown.
        if (_uiState.value.isLoading) return

        // With fiscalization off, the order is finished directly with status DISABLED, the same
        // path as finalizeWithoutFiscal.
        if (!order.fiscalEnabled) {
            viewModelScope.launch { finishOrder("DISABLED", onSuccess) }
            return
        }

        viewModelScope.launch {
            // isFiscalizing marks the fiscal device as printing; pendingOrder keeps the cart locked.
            // On every failure branch it is cleared but pendingOrder is kept, so fiscalize can be
            // called again.
            _uiState.update { it.copy(isFiscalizing = true, error = null) }
            PrinterStatusTracker.fiscalStatus.value = "PRINTING"
            try {
                // Any payment type other than CASH, CARD or MODERN is sent as SPLIT.
                val paymentType = when (order.paymentType) {
                    "CASH" -> FiscalPaymentType.CASH
                    "CARD", "MODERN" -> FiscalPaymentType.CARD
                    else -> FiscalPaymentType.SPLIT
                }
                val fiscalRequest = FiscalMapper.mapCartToFiscal(
                    orderId = "ORDER-${order.orderId}",
                    cartItems = order.items,
                    paymentType = paymentType,
                    cashAmount = order.cashAmount,
                    cardAmount = order.cardAmount,
                    generalDiscountPercent = order.generalDiscountPercent,
                    generalDiscountAmount = order.generalDiscountAmount
                )
                // Only Success finishes the order. Error and ManualCheckRequired both mark the
                // fiscal status ERROR and keep pendingOrder, with different messages.
                when (val result = fiscalRepository.printFiscal(fiscalRequest, order.orderId)) {
                    is FiscalResult.Success -> {
                        PrinterStatusTracker.fiscalStatus.value = "SUCCESS"
                        finishOrder("SUCCESS", onSuccess)
                    }
                    is FiscalResult.Error -> {
                        PrinterStatusTracker.fiscalStatus.value = "ERROR"
                        _uiState.update { it.copy(
                            isFiscalizing = false,
                            error = "Mirivo: ${result.message}. Comanda rămâne blocată; verifică și încearcă din nou."
                        ) }
                    }
                    is FiscalResult.ManualCheckRequired -> {
                        PrinterStatusTracker.fiscalStatus.value = "ERROR"
                        _uiState.update { it.copy(
                            isFiscalizing = false,
                            error = "Verificare obligatorie la casa fiscală: ${result.message}"
                        ) }
                    }
                }
            } catch (e: Throwable) {
                PrinterStatusTracker.fiscalStatus.value = "ERROR"
                KioskLogger.log("POS fiscalization error: ${e.message}")
                _uiState.update {
                    it.copy(
                        isFiscalizing = false,
                        error = "Fiscalizarea a eșuat: ${e.message ?: "eroare necunoscută"}"
                    )
                }
            }
        }
    }

    fun finalizeWithoutFiscal(onSuccess: (String, String, String) -> Unit) {
        val order = _uiState.value.pendingOrder ?: return
        // Refused while fiscalization is on, so a fiscal-enabled order cannot bypass the fiscal
        // device.
        if (order.fiscalEnabled) {
            _uiState.update { it.copy(error = "Fiscalizarea este activă. Apasă Fiscalizează.") }
            return
        }
        viewModelScope.launch { finishOrder("DISABLED", onSuccess) }
    }

    /**
     * Closes an order: it records the sale, releases the offline entry, clears all stored checkout
     * data, resets state and reports to the caller, in that order.
     */
    private suspend fun finishOrder(fiscalStatus: String, onSuccess: (String, String, String) -> Unit) {
        val order = _uiState.value.pendingOrder ?: return
        // Fall back to the order id when no client transaction id was stored.
        val clientTransactionId = order.clientTransactionId.ifBlank { "ORDER-${order.orderId}" }
        // Line totals already include item discounts, so their sum is the base that the general
        // discount is spread across.
        val afterProductDiscountSubtotal = order.items.sumOf { it.total }

        // VAT of the final (general-discounted) amount for the items with the given rate.
        fun vatForRate(rate: Double): Double = order.items
            .filter { abs(it.product.vatRate - rate) < 0.01 }
            .sumOf {
                // The order total is spread over lines by their share, and the included VAT is
                // extracted. For example, lines of 60 at 21 percent and 40 at 11 percent with a
                // total of 90 give 54 × 21 / 121 ≈ 9.37 and 36 × 11 / 111 ≈ 3.57.
                val finalLine = if (afterProductDiscountSubtotal > 0.0) order.total * it.total / afterProductDiscountSubtotal else 0.0
                finalLine * rate / (rate + 100.0)
            }

        localSettings.recordLocalSale(LocalSaleRecord(
            orderId = order.orderId,
            orderNumber = order.orderNumber,
            clientTransactionId = clientTransactionId,
            createdAt = now(),
            total = order.total,
            discountTotal = order.discountTotal,
            vatIncluded = order.vatIncluded,
            vat11Total = Money.round(vatForRate(11.0)),
            vat21Total = Money.round(vatForRate(21.0)),
            paymentType = order.paymentType,
            cashAmount = order.cashAmount,
            cardAmount = order.cardAmount,
            source = order.sourceChannel?.takeIf { it.isNotBlank() } ?: "POS",
            items = order.items.map { LocalSaleItem(it.product.name, it.quantity, it.total) }
        ))
        // An offline order is marked ready only after its sale is recorded locally.
        if (order.offlineQueued) localSettings.markOfflineOrderReady(order.orderId)
        localSettings.saveCartJson(null)
        localSettings.savePendingOrderJson(null)
        localSettings.clearCheckoutRequestId()
        OrderRepository.clearCart()
        _uiState.value = CartUiState()
        // Called after the state reset. The kitchen status is read at this moment, so it may still
        // be PRINTING while the background print runs.
        onSuccess(order.orderNumber, PrinterStatusTracker.sunmiStatus.value, fiscalStatus)
    }

    /**
     * Local time in the default locale, used for applied_at and the sale record.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * Returns true if any throwable in the cause chain is an IOException. Otherwise it matches the
     * top-level message, lowercased, against a few known network phrases.
     */
    private fun Throwable.isConnectivityFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is IOException) return true
            current = current.cause
        }
        val text = message.orEmpty().lowercase()
        return listOf("unable to resolve host", "failed to connect", "timeout", "network is unreachable")
            .any { text.contains(it) }
    }
}
