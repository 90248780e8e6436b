/*
 * Each collect feeds every upstream preferences snapshot through a new FiscalEnabledFlowCollector,
 * turning it into one Boolean per snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FiscalEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FiscalEnabledFlowCollector(collector))
    }
}
