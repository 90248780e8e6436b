/*
 * Pairs a nullable device role with a section and screen, defaulting to zero ids and empty names.
 */
package ro.s21.pos.data.local

data class RoleAssignment(
    val role: DeviceRole?,
    val sectionId: Int = 0,
    val sectionName: String = "",
    val screenId: Int = 0,
    val screenName: String = ""
)
