package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Remove the saved checkout request id. */
internal fun clearCheckoutRequestId(prefs: MutablePreferences) {
    // Removing a key that is absent does nothing, so repeated clears are harmless.
    prefs.remove(LocalSettings.CHECKOUT_REQUEST_ID)
}
