/*
 * Applies one preferences edit that stores the pending order JSON, or deletes that key when given
 * null.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePendingOrderJsonEdit(
    private val json: String?,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (json == null) prefs.remove(LocalSettings.PENDING_ORDER_JSON) else prefs[LocalSettings.PENDING_ORDER_JSON] = json
    }
}
