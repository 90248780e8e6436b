/*
 * Carries a modifier's id, name and price as a Double.
 */
package ro.s21.pos.data.remote

data class ModifierData(
    val id: Int,
    val name: String,
    val price: Double
)
