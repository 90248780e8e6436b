/*
 * Immutable catalogue item holding price, a VAT rate that defaults to 11.0, sgr deposit settings
 * and optional image, allergen, badge and recommendation data.
 */
package ro.s21.pos.domain

data class Product(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val description: String,
    val price: Double,
    val vatRate: Double = 11.0,
    val sgrEnabled: Boolean = false,
    val sgrValue: Double = 0.50,
    val isSgrDeposit: Boolean = false,
    val imageUrl: String? = null,
    val allergens: List<String> = emptyList(),
    val badges: List<String> = emptyList(),
    val recommendationIds: List<Int> = emptyList()
)
