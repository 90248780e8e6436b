/*
 * Passes along the saved cart JSON text from each preferences snapshot, emitting again even when
 * the value is unchanged.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedCartJsonFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Emits null while the key is unset, and the text is not parsed here.
                collector.emit(value[LocalSettings.SAVED_CART_JSON])
            }
        })
    }
}
