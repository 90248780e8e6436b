/*
 * Stores the screen orientation string exactly as given, with no check on its value.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetScreenOrientationEdit(
    private val orientation: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.SCREEN_ORIENTATION] = orientation
    }
}
