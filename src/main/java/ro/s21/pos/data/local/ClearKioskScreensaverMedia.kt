/*
 * Removes the screensaver video's remote URL and local path from the preferences, and can delete
 * the cached file first.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences
import java.io.File

internal fun clearKioskScreensaverMedia(
    prefs: MutablePreferences,
    deleteCachedFile: Boolean,
) {
    // This runs before the keys are removed because it reads the file path from them.
    if (deleteCachedFile) {
        // Best-effort removal of the cached video; failures are ignored.
        prefs.get(LocalSettings.KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH)
            ?.takeIf { it.isNotBlank() }
            ?.let { path -> runCatching { File(path).delete() } }
    }
    prefs.remove(LocalSettings.KIOSK_SCREENSAVER_VIDEO_URL)
    prefs.remove(LocalSettings.KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH)
}
