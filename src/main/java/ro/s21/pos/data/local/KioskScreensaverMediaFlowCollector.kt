/*
 * Builds one KioskScreensaverMedia from the video URL and local path keys of each snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class KioskScreensaverMediaFlowCollector(
    private val downstream: FlowCollector<KioskScreensaverMedia>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key is passed as an empty string rather than null, so both fields are always
        // non-null.
        downstream.emit(
            KioskScreensaverMedia(
                value[LocalSettings.KIOSK_SCREENSAVER_VIDEO_URL] ?: "",
                value[LocalSettings.KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH] ?: ""
            )
        )
    }
}
