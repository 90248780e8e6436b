package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the checkout request id. */
internal fun setCheckoutRequestId(prefs: MutablePreferences, value: String) {
    // Overwrites any earlier id, so only one is kept at a time.
    prefs.set(LocalSettings.CHECKOUT_REQUEST_ID, value)
}
