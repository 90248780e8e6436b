/*
 * Passes along the stored pending-order JSON text from each preferences snapshot without parsing
 * it, once per snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingOrderJsonFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Emits null while the key is unset, so collectors must handle an absent value.
                collector.emit(value[LocalSettings.PENDING_ORDER_JSON])
            }
        })
    }
}
