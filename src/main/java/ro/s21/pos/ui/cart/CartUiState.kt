package ro.s21.pos.ui.cart

import ro.s21.pos.domain.CartItem

/**
 * Represents the entire state of the Cart screen.
 *
 * Using a data class makes the state immutable.
 * The UI simply observes this class and renders itself based on the properties.
 */
data class CartUiState(
    // List of items currently in the cart.
    val items: List<CartItem> = emptyList(),

    // Financial summary for the order.
    val subtotal: Double = 0.0,
    val discountTotal: Double = 0.0,
    val vatIncluded: Double = 0.0,
    val total: Double = 0.0,

    // State of the general discount feature.
    val generalDiscountPercent: Double = 0.0,
    val generalDiscountAmount: Double = 0.0,
    val generalDiscountReason: String? = null,

    // Current payment state.
    val selectedPaymentType: String? = null,
    val cashAmount: Double = 0.0,
    val cardAmount: Double = 0.0,

    // ── Presentation lock state ───────────────────────────────────────────────
    // When non-null, the order is pending and the UI must be locked.
    val pendingOrder: PendingPosOrder? = null,

    // ── Loading states ────────────────────────────────────────────────────────
    // Set to true while the order is being confirmed.
    val isConfirming: Boolean = false,
    // Set to true while the fiscal receipt is being issued.
    val isFiscalizing: Boolean = false,

    // ── Messages ──────────────────────────────────────────────────────────────
    // General error message.
    val error: String? = null,
    // Non-error notice message.
    val notice: String? = null,
    // Text to show in the final payment confirmation dialog.
    val showPaymentConfirmation: String? = null,
    // Alert to inform the user that a pending order was restored.
    val showRestoredOrderAlert: Boolean = false
) {
    // ── Derived properties ────────────────────────────────────────────────────
    val isLocked: Boolean get() = pendingOrder != null
    /**
     * Either in-flight step counts as loading, and the two flags are set independently, so
     * isLoading stays true until both are cleared. It is separate from isLocked, which follows
     * pendingOrder alone, so the screen can be locked with no request running.
     */
    val isLoading: Boolean get() = isConfirming || isFiscalizing
}
