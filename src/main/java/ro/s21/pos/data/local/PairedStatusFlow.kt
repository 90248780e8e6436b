/*
 * Emits, for each preferences snapshot, whether pairing is recorded. A missing PAIRED_STATUS key
 * reads as false.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairedStatusFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { prefs -> collector.emit(prefs[LocalSettings.PAIRED_STATUS] == true) }
    }
}
