/*
 * Turns each preferences snapshot into a list of offline order records, handing the stored JSON
 * text to the settings object to decode.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineOrdersFlow(private val source: Flow<Preferences>, private val settings: LocalSettings) : Flow<List<OfflineOrderRecord>> {
    override suspend fun collect(collector: FlowCollector<List<OfflineOrderRecord>>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // The stored text is null while the key is unset, and decodeOfflineOrders receives
                // it as it is.
                collector.emit(settings.decodeOfflineOrders(value[LocalSettings.OFFLINE_ORDERS_JSON]))
            }
        })
    }
}
