/*
 * Each collect wraps the caller's collector in a new PosUiSettingsFlowCollector and hands it the
 * same LocalSettings instance.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PosUiSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val localSettings: LocalSettings
) : Flow<PosUiSettings> {

    override suspend fun collect(collector: FlowCollector<PosUiSettings>) {
        upstream.collect(PosUiSettingsFlowCollector(collector, localSettings))
    }
}
