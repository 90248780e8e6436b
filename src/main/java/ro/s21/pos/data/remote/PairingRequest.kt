package ro.s21.pos.data.remote

// === Data Models ===

data class PairingRequest(
    val pairing_code: String,
    val device_name: String,
    val device_type: String,
    val app_version: String,
    val serial: String
)
