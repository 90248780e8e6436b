package ro.s21.pos.data.remote

/**
 * Răspunsul de la polling status.
 */
data class PairingStatusResponse(
    val success: Boolean,
    val status: String,
    val device_token: String? = null,
    val device_id: String? = null,
    val location_id: Int? = null,
    val location_name: String? = null,
    val restaurant_name: String? = null,
    val tenant_id: Int? = null,
    val company_id: Int? = null,
    val admin_pin: String? = null,
    val settings: KioskSettingsResponse? = null
)
