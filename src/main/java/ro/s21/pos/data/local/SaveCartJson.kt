/*
 * Stores the cart JSON, or removes the saved cart when given null; an empty string is still
 * stored.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveCartJson(prefs: MutablePreferences, json: String?) {
    if (json == null) {
        prefs.remove(LocalSettings.SAVED_CART_JSON)
    } else {
        prefs.set(LocalSettings.SAVED_CART_JSON, json)
    }
}
