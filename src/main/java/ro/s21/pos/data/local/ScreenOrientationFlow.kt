/*
 * Maps each preferences snapshot to the stored screen orientation string, with one emission per
 * snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenOrientationFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // An unset key falls back to "AUTO", so collectors always receive a non-null
                // string.
                collector.emit(value[LocalSettings.SCREEN_ORIENTATION] ?: "AUTO")
            }
        })
    }
}
