/*
 * Describes one screen by id, name, type and location id.
 */
package ro.s21.pos.data.remote

data class KdsScreenData(
    val id: Int = 0,
    val name: String = "",
    val type: String = "",
    val location_id: Int = 0
)
