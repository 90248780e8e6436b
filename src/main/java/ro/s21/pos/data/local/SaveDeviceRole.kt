/*
 * Stores the role as its enum constant name, not its ordinal.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveDeviceRole(prefs: MutablePreferences, role: DeviceRole) {
    prefs.set(LocalSettings.DEVICE_ROLE, role.name)
}
