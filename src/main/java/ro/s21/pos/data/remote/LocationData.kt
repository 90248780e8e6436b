/*
 * Carries a location's id, its name and optional program text, which can be null.
 */
package ro.s21.pos.data.remote

data class LocationData(
    val id: Int,
    val name: String,
    val program: String?
)
