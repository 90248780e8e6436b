package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the raw stored cart JSON, or null when the key is absent; parsing is left to collectors,
 * once per snapshot.
 */
class SavedCartJsonFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        val thisUnsafeFlow = collector
        this.source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                val it = prefs.get(LocalSettings.SAVED_CART_JSON)
                thisUnsafeFlow.emit(it)
            }
        })
    }
}
