/*
 * Stores the fiscal on/off choice under its own local override key, separate from the
 * FISCAL_ENABLED key that SaveSettingsEdit writes.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFiscalEnabledEdit(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.FISCAL_LOCAL_OVERRIDE] = enabled
    }
}
