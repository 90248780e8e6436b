/*
 * Presents the kiosk ordering screen as one KioskUiState flow, built from the catalog cache, the
 * shared OrderRepository cart and persisted settings. Every source is collected in init, and each
 * emission copies its slice into the state. Cart and setting actions only write to their stores
 * and reach the screen through those collectors. Besides one full sync at start-up, two endless
 * loops in viewModelScope retry offline orders and refresh the screensaver until the ViewModel is
 * cleared.
 */
package ro.s21.pos.ui.kiosk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.local.PosInterfaceMode
import ro.s21.pos.data.local.PosProductSize
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OrderRepository
import ro.s21.pos.domain.Product

class KioskViewModel(
    private val kioskRepository: KioskRepository,
    private val localSettings: LocalSettings,
) : ViewModel() {
    private val _uiState = MutableStateFlow(KioskUiState())
    val uiState: StateFlow<KioskUiState> = _uiState

    init {
        // Restores the saved cart from the first stored JSON value, in its own coroutine so init
        // does not wait for disk.
        viewModelScope.launch { OrderRepository.loadFromDisk(localSettings.savedCartJson.first()) }
        LocalCache.categories.onEach { cats ->
            _uiState.update { it.copy(categories = cats) }
            // Reads the state after the category update, so the default is applied only while
            // nothing is selected; once it is -1, later emissions leave it alone.
            if (_uiState.value.selectedCategoryId == null && cats.isNotEmpty()) {
                // Default to -1 when no category has been selected yet.
                _uiState.update { it.copy(selectedCategoryId = -1) }
            }
        }.launchIn(viewModelScope)
        LocalCache.products.onEach { items -> _uiState.update { it.copy(products = items) } }.launchIn(viewModelScope)
        OrderRepository.cartItems.onEach { items ->
            val copiedItems = items.map { it.copy() }
            _uiState.update { current ->
            current.copy(
                cartItems = copiedItems,
                cartRevision = current.cartRevision + 1L,
                cartCount = copiedItems.sumOf { it.quantity },
                cartTotal = copiedItems.sumOf { it.total },
            ) }
        }.launchIn(viewModelScope)
        viewModelScope.launch {
            localSettings.pairingInfo.collect { pairing ->
                _uiState.update { it.copy(restaurantName = pairing.restaurantName, locationName = pairing.locationName) }
            }
        }
        localSettings.posUiSettings.onEach { ui -> _uiState.update { it.copy(posUiSettings = ui) } }.launchIn(viewModelScope)
        localSettings.screenOrientation.onEach { value -> _uiState.update { it.copy(orientation = value) } }.launchIn(viewModelScope)
        localSettings.offlineOrders.onEach { orders -> _uiState.update { it.copy(offlineOrdersCount = orders.size) } }.launchIn(viewModelScope)
        viewModelScope.launch {
            // Every 30 s pending offline orders are retried, and a message appears only when at
            // least one was sent.
            while (true) {
                delay(30_000)
                val synced = OrderRepository.syncOfflineOrders(localSettings)
                if (synced > 0) _uiState.update { it.copy(message = "$synced comenzi offline sincronizate.") }
            }
        }
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                kioskRepository.syncKioskScreensaverOnly()
            }
        }
        // Runs after every collector is registered, so its results land in a state that is already
        // wired up.
        sync()
    }

    fun sync() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Without a network, the repository call is skipped and a failure carrying the
            // no-connection text is used instead.
            val syncResult = if (localSettings.isNetworkAvailable) kioskRepository.sync() else Result.failure(Exception("Fără conexiune la internet"))
            // Offline orders are retried even when the catalog sync failed.
            val offlineSynced = OrderRepository.syncOfflineOrders(localSettings)
            _uiState.update { current ->
                val message = when {
                    syncResult.isSuccess && offlineSynced > 0 -> "Catalog actualizat; $offlineSynced comenzi offline sincronizate."
                    syncResult.isSuccess -> "Sincronizare finalizată."
                    current.products.isNotEmpty() -> "Fără internet — se folosește catalogul salvat."
                    else -> syncResult.exceptionOrNull()?.message ?: "Sincronizarea nu este disponibilă."
                }
                current.copy(isLoading = false, message = message)
            }
        }
    }

    /**
     * Changes only the local state; the selected id is not persisted.
     */
    fun selectCategory(id: Int) = _uiState.update { it.copy(selectedCategoryId = id) }
    /**
     * Cart calls go to the shared repository; the cartItems collector then refreshes the state.
     */
    fun addToCart(product: Product) = OrderRepository.addToCart(product)

    fun removeFromCart(productId: Int) = OrderRepository.removeFromCart(productId)

    fun clearCart() = OrderRepository.clearCart()

    fun setExternalPrice(productId: Int, unitPrice: Double, channel: String) =
        OrderRepository.updateExternalPrice(productId, unitPrice, channel)

    fun restoreOriginalPrice(productId: Int) =
        OrderRepository.restoreOriginalPrice(productId)

    /**
     * These settings are written asynchronously and reach the screen back through the
     * posUiSettings and orientation collectors.
     */
    fun setProductSize(size: PosProductSize) { viewModelScope.launch { localSettings.setPosProductSize(size) } }
    fun setInterfaceMode(mode: PosInterfaceMode) { viewModelScope.launch { localSettings.setPosInterfaceMode(mode) } }
    fun setShowProductImages(enabled: Boolean) { viewModelScope.launch { localSettings.setShowProductImages(enabled) } }

    fun setOrientation(orientation: String) { viewModelScope.launch { localSettings.setScreenOrientation(orientation) } }
}
