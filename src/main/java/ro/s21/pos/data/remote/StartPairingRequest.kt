/*
 * Pairing request body: a code plus device identity and app version.
 */
package ro.s21.pos.data.remote

data class StartPairingRequest(
    val code: String,
    val device_uid: String,
    val device_name: String,
    val device_type: String,
    val app_version: String
)
