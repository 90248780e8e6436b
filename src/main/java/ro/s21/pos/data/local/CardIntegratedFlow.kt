/*
 * Turns each preferences snapshot from the source into the card-integrated flag, emitting one
 * Boolean per snapshot; collecting this flow starts collecting the source.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardIntegratedFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing key reads as false, so an unset preference counts as not integrated.
                collector.emit(value[LocalSettings.CARD_INTEGRATED] ?: false)
            }
        })
    }
}
