/*
 * Stores the chosen interface mode as its enum constant name, so renaming a constant changes the
 * stored string.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPosInterfaceModeEdit(
    private val mode: PosInterfaceMode,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.POS_INTERFACE_MODE] = mode.name
    }
}
