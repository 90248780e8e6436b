/*
 * Overwrites the stored device uid with the given value, with no check.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDeviceUid(prefs: MutablePreferences, newUid: String) {
    prefs.set(LocalSettings.DEVICE_UID, newUid)
}
