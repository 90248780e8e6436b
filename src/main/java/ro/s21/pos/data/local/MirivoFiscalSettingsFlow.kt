package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect maps every upstream preferences snapshot into MirivoFiscalSettings through a new
 * collector.
 */
class MirivoFiscalSettingsFlow(
    private val upstream: Flow<Preferences>
) : Flow<MirivoFiscalSettings> {

    override suspend fun collect(collector: FlowCollector<MirivoFiscalSettings>) {
        upstream.collect(MirivoFiscalSettingsFlowCollector(collector))
    }
}
