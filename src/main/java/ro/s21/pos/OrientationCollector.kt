/*
 * Maps each emitted orientation setting to the activity's requested orientation, so the screen
 * follows the sensor but stays on the chosen axis.
 */
package ro.s21.pos

import android.content.pm.ActivityInfo
import kotlinx.coroutines.flow.FlowCollector
import ro.s21.pos.data.local.LocalSettings

private class OrientationCollector(
    private val activity: MainActivity
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null, or any value other than the two constants, falls back to full-sensor rotation.
        activity.requestedOrientation = when (value) {
            LocalSettings.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            LocalSettings.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }
}
