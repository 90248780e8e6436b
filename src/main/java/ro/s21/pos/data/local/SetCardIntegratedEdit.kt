/*
 * Stores whether card payment is integrated as a single boolean preference when the edit runs.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCardIntegratedEdit(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.CARD_INTEGRATED] = enabled
    }
}
