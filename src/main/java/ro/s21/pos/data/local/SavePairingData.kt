/*
 * Writes all the values from pairing into the preferences in one edit. It also sets the paired
 * flag to true and stamps the pairing time.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun savePairingData(
    prefs: MutablePreferences,
    token: String,
    restaurantId: Int,
    locationId: Int,
    restaurantName: String,
    locationName: String,
    deviceId: String,
    adminPin: String,
) {
    prefs.set(LocalSettings.TOKEN, token)
    prefs.set(LocalSettings.RESTAURANT_ID, restaurantId)
    prefs.set(LocalSettings.LOCATION_ID, locationId)
    prefs.set(LocalSettings.RESTAURANT_NAME, restaurantName)
    prefs.set(LocalSettings.LOCATION_NAME, locationName)
    prefs.set(LocalSettings.DEVICE_ID, deviceId)
    prefs.set(LocalSettings.ADMIN_PIN, adminPin)
    prefs.set(LocalSettings.PAIRED_STATUS, true)
    // The timestamp uses the device's default time zone and locale and has second precision. No
    // zone offset is stored with it.
    prefs.set(LocalSettings.LAST_PAIRING_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
}
