/*
 * Pairs a product name with its quantity and total, all non-null.
 */
package ro.s21.pos.data.remote

data class TopProductData(
    val name: String,
    val quantity: Int,
    val total: Double
)
