/*
 * Pairing data for the device: nullable token, restaurant and location ids and names, device id,
 * and pairing and sync times as strings.
 */
package ro.s21.pos.data.local

data class PairingInfo(
    val token: String?,
    val restaurantId: Int,
    val locationId: Int,
    val restaurantName: String,
    val locationName: String,
    val deviceId: String,
    val lastPairingAt: String,
    val lastSyncAt: String
)
