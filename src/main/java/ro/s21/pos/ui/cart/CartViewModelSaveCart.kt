package ro.s21.pos.ui.cart

import ro.s21.pos.domain.OrderRepository

/**
 * Persists the current cart to local storage.
 */
internal suspend fun saveCartState(viewModel: CartViewModel) {
    // The JSON comes from OrderRepository, not from CartUiState.items.
    viewModel.localSettings.saveCartJson(OrderRepository.getCartJson())
}
