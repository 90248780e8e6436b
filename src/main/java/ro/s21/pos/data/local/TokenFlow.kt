/*
 * Maps each preferences snapshot to the stored token, emitting once per snapshot and keeping no
 * cached copy.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Emits null while the key is unset, and the token passes through unchanged.
                collector.emit(value[LocalSettings.TOKEN])
            }
        })
    }
}
