package ro.s21.pos.data.remote

/**
 * Răspunsul de la API după pairing.
 */
data class PairingResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val device_id: String? = null,
    val restaurant_id: Int? = null,
    val location_id: Int? = null,
    val restaurant_name: String? = null,
    val location_name: String? = null,
    val settings: KioskSettingsResponse? = null
)
