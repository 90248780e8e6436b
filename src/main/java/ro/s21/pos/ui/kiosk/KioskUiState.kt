package ro.s21.pos.ui.kiosk

import ro.s21.pos.data.local.PosUiSettings
import ro.s21.pos.domain.CartItem
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product

/** What the kiosk and POS home screens show; KioskViewModel is its only writer. */
data class KioskUiState(
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: Int? = null,
    val products: List<Product> = emptyList(),
    val cartItems: List<CartItem> = emptyList(),
    val cartRevision: Long = 0L,
    val cartCount: Int = 0,
    val cartTotal: Double = 0.0,
    val restaurantName: String = "",
    val locationName: String = "",
    val posUiSettings: PosUiSettings = PosUiSettings(),
    val orientation: String = "AUTO",
    val offlineOrdersCount: Int = 0,
    val message: String? = null,
    val isLoading: Boolean = false,
)
