/*
 * Holds one product record from the remote API: price, VAT rate, availability, sort order and
 * optional ModifierData list.
 */
package ro.s21.pos.data.remote

/**
 * Only sgr_enabled and sgr_value have defaults (false, 0.5); allergens, image_url, badge and
 * modifiers may be null.
 */
data class ProductData(
    val id: Int,
    val category_id: Int,
    val name: String,
    val description: String,
    val allergens: String?,
    val price: Double,
    val vat_rate: Double,
    val sgr_enabled: Boolean = false,
    val sgr_value: Double = 0.5,
    val image_url: String?,
    val available: Boolean,
    val badge: String?,
    val sort_order: Int,
    val modifiers: List<ModifierData>?
)
