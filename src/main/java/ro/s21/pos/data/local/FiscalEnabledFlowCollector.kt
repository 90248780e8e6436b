/*
 * Maps each preferences snapshot to the effective fiscal flag for the downstream collector.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FiscalEnabledFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A stored local override wins even when it is false; only a missing override falls back
        // to FISCAL_ENABLED, and then to false.
        downstream.emit(
            value[LocalSettings.FISCAL_LOCAL_OVERRIDE]
                ?: value[LocalSettings.FISCAL_ENABLED]
                ?: false
        )
    }
}
