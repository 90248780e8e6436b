/*
 * Drives the online-orders screen. A polling loop loads orders from the repository into a single
 * StateFlow of UI state. Opening an order copies it into editor state, where rows can be changed,
 * added or removed. Every change goes through _uiState.update, so the screen always observes one
 * whole snapshot. Saving sends the edited order back to the repository. Fiscalizing first saves
 * the order as paid, then sends a receipt through the fiscal repository, marks the order
 * completed, records a local sale and closes the editor. Editing, saving, printing and fiscalizing
 * do nothing until openEditor has set an editor.
 */
package ro.s21.pos.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.LocalSaleItem
import ro.s21.pos.data.local.LocalSaleRecord
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.OnlineOrderData
import ro.s21.pos.data.remote.OnlineOrderItemData
import ro.s21.pos.data.remote.OnlineOrderUpdateItemRequest
import ro.s21.pos.data.remote.OnlineOrderUpdateRequest
import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.FiscalResult
import ro.s21.pos.domain.Money
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.fiscal.FiscalMapper
import ro.s21.pos.fiscal.FiscalPaymentType
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

/**
 * Needs four collaborators: the remote order repository, local settings for pairing info and the
 * local sales log, the receipt printer, and the fiscal repository. Polling starts as soon as the
 * instance is built.
 */
class OnlineOrdersViewModel(
    private val repository: OnlineOrdersRepository,
    private val localSettings: LocalSettings,
    private val printer: SunmiPrinterManager,
    private val fiscalRepository: FiscalRepository
) : ViewModel() {
    /**
     * Single source of truth for the screen. Only this class writes it, and readers see the
     * read-only uiState view.
     */
    private val _uiState = MutableStateFlow(OnlineOrdersUiState())
    val uiState: StateFlow<OnlineOrdersUiState> = _uiState

    /**
     * Holds the running polling loop so that a restart or onCleared can cancel it. Without this, a
     * second call to startPolling would leave two loops fetching side by side.
     */
    private var pollingJob: Job? = null

    init { startPolling() }

    /**
     * Builds a sorted copy and leaves the stored list unchanged. The highest id comes first, so
     * ids 3, 9, 5 are shown as 9, 5, 3.
     */
    fun visibleOrders(): List<OnlineOrderData> = _uiState.value.orders
        .sortedByDescending { it.id }

    /**
     * Cancels any earlier loop before launching a new one. Because refreshOrders runs before the
     * first delay, the list loads at once and then reloads every 15 seconds until the scope or job
     * is cancelled.
     */
    fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (true) {
                refreshOrders()
                delay(15_000)
            }
        }
    }

    /**
     * Fetches once, outside the polling rhythm, and does not reset the 15-second timer.
     */
    fun refreshNow() { viewModelScope.launch { refreshOrders() } }

    /**
     * The loading flag is raised only while the list is still empty. This lets background polls
     * replace a shown list without flashing a spinner.
     */
    suspend fun refreshOrders() {
        if (_uiState.value.orders.isEmpty()) {
            _uiState.update { it.copy(isLoading = true) }
        }
        repository.getOrders()
            .onSuccess { orders ->
                val pending = orders.count {
                    // An order counts as pending unless its fiscal status is SUCCESS in any letter
                    // case or its status is a final one. Example: fiscal "pending" with status
                    // "completed" is not counted, while fiscal "FAILED" with status "new" is
                    // counted.
                    !it.fiscal_status.equals("SUCCESS", ignoreCase = true) &&
                        it.status.uppercase() !in setOf("COMPLETED", "REJECTED", "CANCELLED")
                }
                _uiState.update {
                    it.copy(
                        orders = orders,
                        isLoading = false,
                        error = null,
                        newOrdersCount = pending
                    )
                }
            }
            .onFailure { ex ->
                _uiState.update {
                    // On failure the previous orders list stays in place, and only the error text
                    // and the loading flag change.
                    it.copy(
                        isLoading = false,
                        error = ex.message
                    )
                }
            }
    }

    /**
     * Each item becomes an editable row keyed by order id, position and product id. The payment
     * method is reduced to MODERN, CARD or CASH. Opening an order also clears any leftover
     * screen-level error and message.
     */
    fun openEditor(order: OnlineOrderData) {
        val rows = order.items.mapIndexed { index, item ->
            order.toEditable(item, index)
        }
        _uiState.update {
            it.copy(
                error = null,
                message = null,
                editor = OnlineOrderEditorState(
                    original = order,
                    items = rows,
                    paymentMethod = order.normalizePayment()
                )
            )
        }
    }

    /**
     * Closing is ignored while a save or fiscalization is in flight, so that coroutine still finds
     * an editor to write its result into.
     */
    fun closeEditor() {
        if (_uiState.value.editor?.isFiscalizing == true) return
        if (_uiState.value.editor?.isSaving == true) return
        _uiState.update { it.copy(editor = null) }
    }

    /**
     * Ignored when no editor is open or the order is already fiscalized, and any editor error is
     * cleared on change. The value is stored as given. Only fiscalizeEditor and the sale amounts
     * map it to cash or card.
     */
    fun setEditorPayment(value: String) =
        _uiState.update { state ->
            val editor = state.editor ?: return@update state
            if (editor.isFiscalized) return@update state
            state.copy(editor = editor.copy(paymentMethod = value, error = null))
        }

    fun updateEditorItem(item: EditableOnlineOrderItem) =
        _uiState.update { state ->
            val editor = state.editor ?: return@update state
            if (editor.isFiscalized) return@update state
            // Clamps the incoming row before storing it. For example, quantity 0 becomes 1, a
            // price of -2.0 becomes 0.0, a VAT rate of 150 becomes 100, and a discount percent of
            // -5 becomes 0. Leading and trailing spaces are removed from the name.
            val normalized = item.copy(
                name = item.name.trim(),
                quantity = item.quantity.coerceAtLeast(1),
                unitPrice = Money.round(item.unitPrice.coerceAtLeast(0.0)),
                vatRate = item.vatRate.coerceIn(0.0, 100.0),
                discountPercent = item.discountPercent.coerceIn(0.0, 100.0),
                discountAmount = item.discountAmount.coerceAtLeast(0.0)
            )
            // Replaces the row by rowKey. An unknown key leaves the list unchanged.
            val rows = editor.items.map { if (it.rowKey == normalized.rowKey) normalized else it }
            state.copy(editor = editor.copy(items = rows, error = null))
        }

    fun removeEditorItem(rowKey: String) =
        _uiState.update { state ->
            val editor = state.editor ?: return@update state
            // Rows are dropped by key. Removing the last row is allowed here, but validateEditor
            // then blocks saving and fiscalizing.
            if (editor.isFiscalized) return@update state
            state.copy(
                editor = editor.copy(
                    items = editor.items.filterNot { it.rowKey == rowKey }
                )
            )
        }

    fun addManualItem(name: String, quantity: Int, price: Double, vatRate: Double) {
        _uiState.update { state ->
            val editor = state.editor ?: return@update state
            if (editor.isFiscalized) return@update state
            // Invalid input adds nothing and shows a message on the editor.
            if (name.isBlank() || quantity < 1 || price <= 0.0) {
                return@update state.copy(editor = editor.copy(error = "Verifică denumirea, cantitatea și prețul produsului."))
            }
            // Manual rows get a random key, so two rows with the same name never collide. Product
            // id 0 is what identifies them as having no catalogue product.
            val item = EditableOnlineOrderItem(
                rowKey = "manual-${UUID.randomUUID()}",
                productId = 0,
                name = name.trim(),
                quantity = quantity,
                unitPrice = Money.round(price),
                vatRate = vatRate
            )
            state.copy(editor = editor.copy(items = editor.items + item, error = null))
        }
    }

    /**
     * The checks run on the caller's thread before any coroutine starts. A validation error is
     * written to the editor, and no request is sent.
     */
    fun saveEditor() {
        val editor = _uiState.value.editor ?: return
        if (editor.isFiscalized) return
        if (!validateEditor(editor)) return
        viewModelScope.launch {
            // Starts from the snapshot read at the top of saveEditor, adds the saving flag and
            // clears the old error and notice. The order status is sent unchanged.
            _uiState.update { it.copy(editor = editor.copy(isSaving = true, error = null, notice = null)) }
            repository.updateOrder(editor.original.id, editor.toUpdateRequest(editor.original.status))
                .onSuccess {
                    // Uses the editor that is current when the reply arrives, so a closed editor
                    // is left closed. The list reload runs after the notice is set.
                    _uiState.update { state ->
                        state.editor?.let { latest ->
                            state.copy(editor = latest.copy(isSaving = false, notice = "Comanda a fost salvată."))
                        } ?: state
                    }
                    refreshOrders()
                }
                .onFailure { error ->
                    _uiState.update { state ->
                        state.editor?.let { latest ->
                            state.copy(
                                editor = latest.copy(
                                    isSaving = false,
                                    error = error.message ?: "Salvarea a eșuat."
                                )
                            )
                        } ?: state
                    }
                }
        }
    }

    /**
     * No validation or fiscal guard applies here. The printed copy reflects the editor rows and
     * total, with the payment status forced to PAID.
     */
    fun printEditor() {
        val editor = _uiState.value.editor ?: return
        viewModelScope.launch {
            // workingOrderId marks the order as busy until the print result comes back.
            _uiState.update { it.copy(workingOrderId = editor.original.id) }
            // Takes only the first emitted pairing info, so the restaurant and location names come
            // from the settings as they are at print time.
            val info = localSettings.pairingInfo.first()
            val result = printer.printOnlineOrder(
                restaurantName = info.restaurantName,
                locationName = info.locationName,
                order = editor.toOnlineOrderData()
            )
            // Any result text other than the exact string SUCCESS counts as a printer failure. If
            // the editor was closed meanwhile, only workingOrderId is cleared.
            _uiState.update {
                it.copy(
                    workingOrderId = null,
                    editor = it.editor?.copy(
                        error = if (result != "SUCCESS") "Imprimanta de comenzi nu a răspuns." else null,
                        notice = if (result == "SUCCESS") "Comanda a fost tipărită." else null
                    )
                )
            }
        }
    }

    /**
     * Rejects repeated taps while a run is active, as well as already fiscalized or invalid
     * orders, before any request is made.
     */
    fun fiscalizeEditor() {
        val editor = _uiState.value.editor ?: return
        if (editor.isFiscalized || editor.isFiscalizing || !validateEditor(editor)) return
        viewModelScope.launch {
            _uiState.update { it.copy(editor = editor.copy(isFiscalizing = true, error = null, notice = null)) }

            // Save the edited order as paid before fiscalizing it.
            val saved = repository.updateOrder(
                editor.original.id,
                editor.toUpdateRequest(editor.original.status, markPaid = true)
            )
            // If the first save fails, nothing is sent to the fiscal side and the editor shows the
            // repository error or a fallback text.
            if (saved.isFailure) {
                val message = saved.exceptionOrNull()?.message ?: "Comanda nu a putut fi salvată înainte de fiscalizare."
                _uiState.update {
                    it.copy(editor = it.editor?.copy(isFiscalizing = false, error = message))
                }
                return@launch
            }

            // Any method other than CASH, including an unexpected value, is treated as card. This
            // keeps the payment type aligned with the cash and card amounts below, where the whole
            // total goes to one side.
            val paymentType = when (editor.paymentMethod) {
                "MODERN", "CARD" -> FiscalPaymentType.CARD
                "CASH" -> FiscalPaymentType.CASH
                else -> FiscalPaymentType.CARD
            }

            // The receipt id "ONLINE-<order id>" is also used as the clientTransactionId of the
            // local sale, which ties the two records to each other.
            val fiscalItems = editor.items.map { it.toCartItem() }
            val receipt = FiscalMapper.mapCartToFiscal(
                orderId = "ONLINE-${editor.original.id}",
                cartItems = fiscalItems,
                paymentType = paymentType,
                cashAmount = if (editor.paymentMethod == "CASH") editor.total else 0.0,
                cardAmount = if (editor.paymentMethod != "CASH") editor.total else 0.0
            )
            // Only a Success result moves the order to COMPLETED. Error and ManualCheckRequired,
            // or a failed COMPLETED save, leave it saved as PAID, keep the editor open and skip the
            // local sale record.
            when (val result = fiscalRepository.printFiscal(receipt, editor.original.id)) {
                is FiscalResult.Success -> {
                    // Because onFailure is inline, this return@launch leaves the whole coroutine.
                    // The order then stays PAID, and no local sale is written.
                    repository.updateOrder(
                        editor.original.id,
                        editor.toUpdateRequest("COMPLETED", markPaid = true)
                    ).onFailure { error ->
                        _uiState.update { it.copy(editor = it.editor?.copy(isFiscalizing = false, error = error.message ?: "Salvarea a eșuat.")) }
                        return@launch
                    }
                }
                is FiscalResult.Error -> {
                    // The fiscal error message is shown with a prefix in the still-open editor,
                    // and no further step runs.
                    _uiState.update {
                        it.copy(
                            editor = it.editor?.copy(
                                isFiscalizing = false,
                                error = "Mirivo: ${result.message}"
                            )
                        )
                    }
                    return@launch
                }
                is FiscalResult.ManualCheckRequired -> {
                    // A result that needs a manual check stops here as well. The order is saved as
                    // PAID but not completed, so a later fiscalization is still possible.
                    _uiState.update {
                        it.copy(
                            editor = it.editor?.copy(
                                isFiscalizing = false,
                                error = "Verificare obligatorie la Mirivo: ${result.message}"
                            )
                        )
                    }
                    return@launch
                }
            }

            // Reached only after a Success result and a saved COMPLETED status. The sale is
            // recorded before the editor closes, and a confirmation naming the order number is
            // set.
            recordLocalSale(editor)
            _uiState.update {
                it.copy(
                    message = "Comanda #${editor.original.order_number} a fost fiscalizată.",
                    editor = null
                )
            }
            refreshOrders()
        }
    }

    /**
     * Both steps write state synchronously before printing starts, so the printer receives the
     * freshly opened editor's rows.
     */
    fun printOrder(order: OnlineOrderData) {
        openEditor(order)
        printEditor()
    }

    /**
     * Checks run in order and only the first failure is reported. An empty item list, a row with a
     * blank name, zero quantity or non-positive price, a discount without a reason, and a
     * non-positive total are all rejected. The editor error is set only when an editor still
     * exists.
     */
    private fun validateEditor(editor: OnlineOrderEditorState): Boolean {
        val error = when {
            editor.items.isEmpty() -> "Comanda nu conține produse."
            editor.items.any { it.name.isBlank() || it.quantity < 1 || it.unitPrice <= 0.0 } ->
                "Verifică denumirea, cantitatea și prețul produselor."
            editor.items.any {
                (it.discountPercent > 0.0 || it.discountAmount > 0.0) && it.discountReason.isNullOrBlank()
            } -> "Motivul discountului este obligatoriu."
            editor.total <= 0.0 -> "Totalul comenzii trebuie să fie mai mare decât zero."
            else -> null
        }
        if (error != null) {
            _uiState.update { state -> state.editor?.let { state.copy(editor = it.copy(error = error)) } ?: state }
            return false
        }
        return true
    }

    /**
     * The VAT share in a gross amount is total × rate / (100 + rate). For example, an item total
     * of 121 at 21% holds 21 in VAT.
     */
    private suspend fun recordLocalSale(editor: OnlineOrderEditorState) {
        val cartItems = editor.items.map { it.toCartItem() }
        val total = editor.total
        // vatIncluded adds up VAT across every item at its own rate, while vat11Total and vat21Total
        // count only the 11% and 21% items. The paid amount goes entirely to cash or entirely to
        // card, never split.
        localSettings.recordLocalSale(
            LocalSaleRecord(
                orderId = editor.original.id,
                orderNumber = editor.original.order_number,
                clientTransactionId = "ONLINE-${editor.original.id}",
                createdAt = now(),
                total = total,
                discountTotal = editor.discountTotal,
                vatIncluded = Money.round(cartItems.sumOf { it.total * it.product.vatRate / (it.product.vatRate + 100.0) }),
                vat11Total = Money.round(cartItems.vatFor(11.0)),
                vat21Total = Money.round(cartItems.vatFor(21.0)),
                paymentType = editor.paymentMethod,
                cashAmount = if (editor.paymentMethod == "CASH") total else 0.0,
                cardAmount = if (editor.paymentMethod != "CASH") total else 0.0,
                source = editor.original.source,
                items = editor.items.map {
                    LocalSaleItem(
                        name = it.name,
                        quantity = it.quantity,
                        total = it.total
                    )
                }
            )
        )
    }

    /**
     * Rates are matched within 0.01, so 20.995 counts as 21. The formula uses the requested rate
     * rather than the item's own rate.
     */
    private fun List<CartItem>.vatFor(rate: Double): Double = filter { kotlin.math.abs(it.product.vatRate - rate) < 0.01 }
        .sumOf { it.total * rate / (100.0 + rate) }

    /**
     * Stops the polling loop once the ViewModel is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }

    /**
     * An order that was paid through one of the listed platform sources, and whose method is not
     * cash, is treated as MODERN. For example, method "card" with status "paid" from such a source
     * gives MODERN. Any unrecognised method with no platform payment falls back to CASH.
     */
    private fun OnlineOrderData.normalizePayment(): String {
        val raw = payment_method.uppercase()
        val normalizedSource = source.uppercase()
        val platformPaid = payment_status.equals("PAID", ignoreCase = true) &&
            normalizedSource in setOf("WOLT", "GLOVO", "BOLT", "BOLT FOOD", "SITE", "APP", "FOOD_S21", "FOOD.S21.RO") &&
            raw !in setOf("CASH", "NUMERAR")
        return when {
            raw in setOf("MODERN", "ONLINE", "ONLINE_CARD", "CARD_ONLINE", "STRIPE", "VIVA", "S21_PAY") ||
                platformPaid -> "MODERN"
            raw == "CARD" -> "CARD"
            raw == "CASH" || raw == "NUMERAR" -> "CASH"
            else -> "CASH"
        }
    }

    /**
     * The key is "<order id>-<index>-<product id>". Order 42 with product 7 at position 0 gives
     * "42-0-7". The index keeps two rows of the same product apart.
     */
    private fun OnlineOrderData.toEditable(item: OnlineOrderItemData, index: Int) = EditableOnlineOrderItem(
        rowKey = "$id-$index-${item.product_id}",
        productId = item.product_id,
        name = item.name,
        quantity = item.quantity.coerceAtLeast(1),
        unitPrice = item.price,
        vatRate = item.vat_rate,
        discountPercent = item.discount_percent,
        discountAmount = item.discount_amount,
        discountReason = item.discount_reason,
        note = item.note
    )

    /**
     * The payment status is PAID if fiscalization asks for it, if the method is MODERN, or if the
     * order was already paid. Otherwise it is PENDING. The total and discount total come from the
     * editor's derived values.
     */
    private fun OnlineOrderEditorState.toUpdateRequest(
        status: String,
        markPaid: Boolean = false
    ) = OnlineOrderUpdateRequest(
        payment_method = paymentMethod,
        payment_status = when {
            markPaid -> "PAID"
            paymentMethod == "MODERN" -> "PAID"
            original.payment_status.equals("PAID", ignoreCase = true) -> "PAID"
            else -> "PENDING"
        },
        status = status,
        discount_total = discountTotal,
        total = total,
        items = items.map {
            OnlineOrderUpdateItemRequest(
                product_id = it.productId,
                name = it.name,
                quantity = it.quantity,
                unit_price = it.unitPrice,
                vat_rate = it.vatRate,
                discount_percent = it.discountPercent,
                discount_amount = it.discountAmount,
                discount_reason = it.discountReason,
                note = it.note
            )
        }
    )

    /**
     * Copies the original order and overwrites its items, total and payment fields, so any field
     * not listed here keeps its received value.
     */
    private fun OnlineOrderEditorState.toOnlineOrderData() = original.copy(
        items = items.map {
            OnlineOrderItemData(
                product_id = it.productId,
                name = it.name,
                quantity = it.quantity,
                price = it.unitPrice,
                vat_rate = it.vatRate,
                discount_percent = it.discountPercent,
                discount_amount = it.discountAmount,
                discount_reason = it.discountReason,
                note = it.note
            )
        },
        total = total,
        payment_method = paymentMethod,
        payment_status = "PAID"
    )

    /**
     * The date is formatted in the device's default time zone. Locale.US keeps the digits in
     * ASCII.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
