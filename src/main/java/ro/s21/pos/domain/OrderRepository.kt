/*
 * Holds the point-of-sale basket as one process-wide observable list and turns it into order
 * requests for the server. Each change that adds or removes products passes the list through
 * reconcileSgr, which drops any deposit row and appends one fresh deposit row sized to the
 * SGR-enabled quantity. Edits to notes, discounts and prices replace a single row and leave the
 * deposit row as it is. buildOrderRequest combines the basket with pairing data from
 * LocalSettings, submitOrder posts it to the kiosk or POS endpoint by device role, and
 * syncOfflineOrders replays queued orders oldest first, stopping at the first failure.
 */
package ro.s21.pos.domain

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.OrderItemData
import ro.s21.pos.data.remote.OrderRequest
import ro.s21.pos.data.remote.OrderResponse

object OrderRepository {
    /** Max quantity per product per receipt. */
    const val MAX_QUANTITY_PER_PRODUCT = 99
    /**
     * One Gson instance both writes and reads the saved basket, so the same CartItem field mapping
     * applies in both directions.
     */
    private val gson = Gson()

    /**
     * Only this object writes the backing flow, and each write assigns a whole new list, so
     * collectors of cartItems observe complete basket states.
     */
    private val _cartItems = MutableStateFlow<List<CartItem>>(emptyList())
    val cartItems: StateFlow<List<CartItem>> = _cartItems

    // Synthetic product id of the SGR deposit line.
    private const val SGR_PRODUCT_ID = -990050

    // The SGR value follows the SGR-enabled catalogue lines currently in the cart.
    private fun sgrProduct(value: Double) = Product(
        id = SGR_PRODUCT_ID,
        categoryId = 0,
        name = "GARANȚIE SGR",
        description = "Garanție ambalaj Sistem Garanție-Returnare",
        price = Money.round(value.coerceAtLeast(0.01)),
        vatRate = 0.0,
        isSgrDeposit = true,
        sgrValue = value,
        sgrEnabled = false
    )

    /**
     * Example: 2 units of a line with sgrEnabled and sgrValue 0.50, 3 units of another SGR-enabled
     * line and one plain item give a single deposit row of quantity 5, priced from the first
     * eligible line.
     */
    private fun reconcileSgr(items: List<CartItem>): List<CartItem> {
        // The deposit line is rebuilt from the SGR-enabled products currently in the basket.
        val nonDepositItems = items
            .filterNot { it.product.isSgrDeposit || it.product.id == SGR_PRODUCT_ID }
            .toMutableList()
        // Negative quantities count as zero here, so they cannot shrink the deposit quantity.
        val eligibleQuantity = nonDepositItems
            .filter { it.product.sgrEnabled }
            .sumOf { it.quantity.coerceAtLeast(0) }

        // With no eligible units the list is returned already stripped of any stale deposit row,
        // so the deposit disappears once its last eligible product is removed.
        if (eligibleQuantity <= 0) return nonDepositItems
        // The unit value comes from the first eligible row in list order and is used for all
        // eligible units; 0.50 applies only when that row yields no value. sgrProduct prices
        // values below 0.01 at 0.01 but keeps the raw value in sgrValue.
        val seedValue = nonDepositItems.firstOrNull { it.product.sgrEnabled }?.let { it.product.sgrValue } ?: 0.50
        // The deposit row is appended last, so after reconciling it always sits at the end of the
        // list.
        nonDepositItems.add(CartItem(sgrProduct(seedValue), eligibleQuantity))
        return nonDepositItems
    }

    fun loadFromDisk(json: String?) {
        // A null or blank saved string means an empty basket.
        if (json.isNullOrBlank()) { _cartItems.value = emptyList(); return }
        try {
            val type = object : TypeToken<List<CartItem>>() {}.type
            val loaded: List<CartItem> = gson.fromJson(json, type)
            // The deposit row is rebuilt from the loaded products instead of taken from disk, so a
            // saved deposit row is replaced by a freshly computed one.
            _cartItems.value = reconcileSgr(loaded)
        } catch (e: Exception) { _cartItems.value = emptyList() }
    }

    /**
     * The JSON includes the deposit row; loadFromDisk discards it and recomputes it.
     */
    fun getCartJson(): String = gson.toJson(_cartItems.value)

    fun addToCart(product: Product) {
        // SGR deposit rows are derived automatically, never added manually.
        if (product.isSgrDeposit || product.id == SGR_PRODUCT_ID) return
        // Deposit rows are removed before the lookup so the index refers only to real products.
        val current = _cartItems.value
            .filterNot { it.product.isSgrDeposit || it.product.id == SGR_PRODUCT_ID }
            .toMutableList()
        // Rows are matched by product id alone, so the first row with that id is incremented even
        // if it carries its own note or price.
        val index = current.indexOfFirst { it.product.id == product.id }

        if (index >= 0) {
            val item = current[index]
            // At 99 the tap is ignored and the flow is not written at all.
            if (item.quantity >= MAX_QUANTITY_PER_PRODUCT) return // at max
            current[index] = item.copy(quantity = item.quantity + 1)
        } else {
            // A new product starts at quantity 1 and is placed after existing products;
            // reconcileSgr then puts the deposit row after it.
            current.add(CartItem(product, 1))
        }
        _cartItems.value = reconcileSgr(current)
    }

    fun removeFromCart(productId: Int) {
        if (productId == SGR_PRODUCT_ID) return
        val current = _cartItems.value
            .filterNot { it.product.isSgrDeposit || it.product.id == SGR_PRODUCT_ID }
            .toMutableList()
        // A quantity of 1 or less removes the row instead of decrementing it.
        val index = current.indexOfFirst { it.product.id == productId }

        if (index >= 0) {
            val item = current[index]
            if (item.quantity > 1) {
                current[index] = item.copy(quantity = item.quantity - 1)
            } else {
                current.removeAt(index)
            }
            // The flow is written only when the id was found; an unknown id leaves the basket
            // untouched.
            _cartItems.value = reconcileSgr(current)
        }
    }

    fun clearCart() {
        // No reconcile is needed because an empty basket has no deposit row.
        _cartItems.value = emptyList()
    }

    fun updateCart(items: List<CartItem>) {
        // The incoming list is taken as given apart from the deposit row; quantities are not
        // capped at MAX_QUANTITY_PER_PRODUCT here.
        _cartItems.value = reconcileSgr(items)
    }

    fun updateItemDetails(productId: Int, note: String?, discountPercent: Double, discountAmount: Double, discountReason: String?) {
        if (productId == SGR_PRODUCT_ID) return
        // This edit does not reconcile, so the deposit row and quantities stay exactly as they
        // were and the values are stored as passed.
        val current = _cartItems.value.toMutableList()
        val index = current.indexOfFirst { it.product.id == productId }
        if (index != -1) {
            val item = current[index]
            current[index] = item.copy(
                note = note,
                discountPercent = discountPercent,
                discountAmount = discountAmount,
                discountReason = discountReason
            )
            _cartItems.value = current
        }
    }

    /**
     * Sums the per-row totals, including the deposit row; the general discount used by
     * buildOrderRequest is not applied here.
     */
    fun getTotal(): Double = _cartItems.value.sumOf { it.total }

    /**
     * Sets an external channel price for one product line, clearing its discount and keeping the
     * original catalogue price so it can be restored later.
     */
    fun updateExternalPrice(productId: Int, unitPrice: Double, channel: String) {
        if (productId == SGR_PRODUCT_ID) return
        // Zero or negative prices become 0.01 before rounding through Money.round.
        val safePrice = Money.round(unitPrice.coerceAtLeast(0.01))
        // A blank channel name is stored as "Extern".
        val safeChannel = channel.trim().ifBlank { "Extern" }
        val current = _cartItems.value.toMutableList()
        val index = current.indexOfFirst { it.product.id == productId }
        if (index == -1) return
        val item = current[index]
        // The first saved catalogue price is kept across repeated external pricing: catalogue
        // 20.00, then 25.00, then 27.00 still restores to 20.00.
        val originalPrice = item.originalUnitPrice ?: item.product.price
        // Line discounts are cleared because they no longer apply to the new unit price.
        current[index] = item.copy(
            product = item.product.copy(price = safePrice),
            discountPercent = 0.0,
            discountAmount = 0.0,
            discountReason = null,
            externalChannel = safeChannel,
            originalUnitPrice = originalPrice
        )
        _cartItems.value = current
    }

    /** Restores the catalogue price saved before an external price was set. */
    fun restoreOriginalPrice(productId: Int) {
        if (productId == SGR_PRODUCT_ID) return
        val current = _cartItems.value.toMutableList()
        val index = current.indexOfFirst { it.product.id == productId }
        if (index == -1) return
        val item = current[index]
        // Without a saved price there is nothing to restore, and the flow is not written; the
        // discount cleared by updateExternalPrice is not brought back.
        val original = item.originalUnitPrice ?: return
        current[index] = item.copy(
            product = item.product.copy(price = original),
            externalChannel = null,
            originalUnitPrice = null
        )
        _cartItems.value = current
    }

    suspend fun buildOrderRequest(
        localSettings: LocalSettings,
        clientTransactionId: String,
        orderType: String,
        paymentType: String,
        cashAmount: Double = 0.0,
        cardAmount: Double = 0.0,
        generalDiscountPercent: Double = 0.0,
        generalDiscountAmount: Double = 0.0,
        generalDiscountReason: String? = null
    ): Result<OrderRequest> {
        return try {
            // Any failure from here on, including a missing pairing, is returned as Result.failure
            // instead of thrown.
            val pairingInfo = localSettings.pairingInfo.first()
            // Zero or negative restaurant or location ids are treated as an unpaired device.
            if (pairingInfo.restaurantId <= 0 || pairingInfo.locationId <= 0) {
                throw IllegalArgumentException("POS-ul nu este asociat unei locații.")
            }

            val items = _cartItems.value.map { cartItem ->
                OrderItemData(
                    // SGR deposit rows are sent with product id 0.
                    product_id = if (cartItem.product.isSgrDeposit) 0 else cartItem.product.id,
                    name = cartItem.product.name,
                    quantity = cartItem.quantity,
                    unit_price = cartItem.product.price,
                    total = cartItem.total,
                    vat_rate = cartItem.product.vatRate,
                    note = cartItem.note,
                    discount_percent = cartItem.discountPercent,
                    discount_amount = cartItem.discountAmount,
                    discount_reason = cartItem.discountReason,
                    source_channel = cartItem.externalChannel
                )
            }

            // Order-level subtotal, discount and total come from PricingCalculator, which also
            // receives the general discount; the line items carry only their own per-line values.
            val pricing = PricingCalculator.calculate(_cartItems.value, generalDiscountPercent, generalDiscountAmount)
            // The timestamp uses device local time with no time zone in the text.
            val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            Result.success(
                OrderRequest(
                    client_transaction_id = clientTransactionId,
                    restaurant_id = pairingInfo.restaurantId,
                    location_id = pairingInfo.locationId,
                    device_id = pairingInfo.deviceId,
                    order_type = orderType,
                    payment_type = paymentType,
                    cash_amount = cashAmount,
                    card_amount = cardAmount,
                    items = items,
                    subtotal = pricing.rawSubtotal,
                    discount = pricing.discountTotal,
                    total = pricing.total,
                    general_discount_percent = generalDiscountPercent,
                    general_discount_amount = generalDiscountAmount,
                    general_discount_reason = generalDiscountReason,
                    applied_by = "POS Operator",
                    applied_at = now,
                    // The external channel shared by all channel-priced lines, if there is exactly one.
                    source_channel = _cartItems.value.mapNotNull { it.externalChannel }.distinct().singleOrNull()
                )
            )
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    suspend fun submitOrder(localSettings: LocalSettings, request: OrderRequest): Result<OrderResponse> {
        // Without a stored token the call fails before any network request.
        val token = localSettings.token.first() ?: return Result.failure(Exception("POS-ul nu este asociat."))
        return try {
            // A device with no stored role is treated as POS and uses the regular order endpoint.
            val role = localSettings.deviceRole.first() ?: DeviceRole.POS
            val response = if (role == DeviceRole.KIOSK) {
                ApiClient.api.submitKioskOrder("Bearer $token", request)
            } else {
                ApiClient.api.submitOrder("Bearer $token", request)
            }
            // A response whose success flag is false becomes a failure carrying the server
            // message.
            if (response.success) Result.success(response)
            else Result.failure(Exception(response.message ?: "Order submission failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun syncOfflineOrders(localSettings: LocalSettings): Int {
        // When offline, the queue is left untouched and zero is reported.
        if (!localSettings.isNetworkAvailable) return 0
        val token = localSettings.token.first() ?: return 0
        var synced = 0
        // Only entries marked readyToSync are sent, ordered by createdAt so the server receives
        // them in creation order; the role is read again for each entry.
        for (offline in localSettings.getOfflineOrders().filter { it.readyToSync }.sortedBy { it.createdAt }) {
            try {
                val role = localSettings.deviceRole.first() ?: DeviceRole.POS
                val response = if (role == DeviceRole.KIOSK) {
                    ApiClient.api.submitKioskOrder("Bearer $token", offline.request)
                } else {
                    ApiClient.api.submitOrder("Bearer $token", offline.request)
                }
                val serverId = response.order_id
                // A rejection or a missing server id is recorded on the entry, and the loop stops
                // so later orders do not overtake this one.
                if (!response.success || serverId == null) {
                    localSettings.markOfflineOrderAttempt(offline.request.client_transaction_id, response.message ?: "Serverul a respins sincronizarea.")
                    break
                }

                val fiscalResult = offline.fiscalResult
                // The fiscal result is posted against the server id, so it can only follow an
                // accepted order.
                if (fiscalResult != null) {
                    val fiscalResponse = if (role == DeviceRole.KIOSK) {
                        ApiClient.api.submitKioskFiscalResult("Bearer $token", serverId, fiscalResult)
                    } else {
                        ApiClient.api.submitFiscalResult("Bearer $token", serverId, fiscalResult)
                    }
                    // If the fiscal step fails, the entry stays queued even though the server
                    // accepted the order, and the loop stops.
                    if (!fiscalResponse.success) {
                        localSettings.markOfflineOrderAttempt(
                            offline.request.client_transaction_id,
                            fiscalResponse.message ?: "Rezultatul fiscal nu a putut fi sincronizat."
                        )
                        break
                    }
                }

                localSettings.updateLocalSaleServerIdentity(
                    offline.request.client_transaction_id,
                    serverId,
                    response.order_number?.takeIf { it.isNotBlank() } ?: serverId.toString(),
                )

                // The entry leaves the queue only after the order and any fiscal result were both
                // accepted.
                localSettings.removeOfflineOrder(offline.request.client_transaction_id)
                synced++
            } catch (error: Throwable) {
                // Exceptions are recorded with their message, or their class name when there is
                // none, and stop the loop like a rejection.
                localSettings.markOfflineOrderAttempt(
                    offline.request.client_transaction_id,
                    error.message ?: error.javaClass.simpleName,
                )
                break
            }
        }
        // The count covers only entries removed from the queue during this run.
        return synced
    }
}
