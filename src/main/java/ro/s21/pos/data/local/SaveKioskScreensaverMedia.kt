/*
 * Records the screensaver video's remote URL and cached local path. A blank URL removes the URL
 * key, and a null or blank path removes the path key. Each key is handled on its own.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveKioskScreensaverMedia(
    prefs: MutablePreferences,
    remoteUrl: String,
    localPath: String?,
) {
    if (remoteUrl.isBlank()) {
        prefs.remove(LocalSettings.KIOSK_SCREENSAVER_VIDEO_URL)
    } else {
        prefs.set(LocalSettings.KIOSK_SCREENSAVER_VIDEO_URL, remoteUrl)
    }
    if (localPath.isNullOrBlank()) {
        prefs.remove(LocalSettings.KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH)
    } else {
        prefs.set(LocalSettings.KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH, localPath)
    }
}
