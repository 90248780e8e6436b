/*
 * Stores whether product images are shown as a single boolean preference when the edit runs.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetShowProductImagesEdit(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.POS_SHOW_PRODUCT_IMAGES] = enabled
    }
}
