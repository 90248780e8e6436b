/*
 * Records when the last sync happened in the given mutable preferences.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun updateLastSync(prefs: MutablePreferences) {
    // The current time is stored as 24-hour text in the default locale, using a new formatter on
    // each call.
    prefs[LocalSettings.LAST_SYNC_AT] = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.getDefault()
    ).format(Date())
}
