/*
 * One sold line with its quantity and line total.
 */
package ro.s21.pos.data.local

data class LocalSaleItem(
    val name: String,
    val quantity: Int,
    val total: Double
)
