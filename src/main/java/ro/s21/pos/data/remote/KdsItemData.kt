/*
 * Holds one order line with every field defaulted; qty defaults to 1.0 and modifiers stay untyped.
 */
package ro.s21.pos.data.remote

data class KdsItemData(
    val id: Int = 0,
    val product_id: Int = 0,
    val category_id: Int = 0,
    val name: String = "",
    val qty: Double = 1.0,
    val price: Double = 0.0,
    val note: String = "",
    val modifiers: List<Any> = emptyList()
)
