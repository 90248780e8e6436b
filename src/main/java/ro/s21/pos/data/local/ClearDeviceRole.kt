/*
 * Removes the device role along with its section and screen ids and names from the preferences
 * being edited.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearDeviceRole(prefs: MutablePreferences) {
    prefs.remove(LocalSettings.DEVICE_ROLE)
    prefs.remove(LocalSettings.SECTION_ID)
    prefs.remove(LocalSettings.SECTION_NAME)
    prefs.remove(LocalSettings.SCREEN_ID)
    prefs.remove(LocalSettings.SCREEN_NAME)
}
