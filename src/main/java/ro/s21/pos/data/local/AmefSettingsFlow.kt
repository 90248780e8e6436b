/*
 * Maps each preferences snapshot from the source flow to an AmefAgentSettings value. It emits once
 * per upstream snapshot and fills defaults for keys that were never written.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AmefSettingsFlow(private val source: Flow<Preferences>) : Flow<AmefAgentSettings> {
    override suspend fun collect(collector: FlowCollector<AmefAgentSettings>) {
        // Absent keys yield a "waiting" pair status, agent id 0 and an empty token. Enabled is
        // true only when the stored flag is exactly true.
        source.collect { prefs ->
            collector.emit(AmefAgentSettings(
                enabled = prefs[LocalSettings.AMEF_ENABLED] == true,
                pairStatus = prefs[LocalSettings.AMEF_PAIR_STATUS] ?: "waiting",
                apiUrl = prefs[LocalSettings.AMEF_API_URL] ?: "https://pos-backend.example/api/amef_agent.php",
                agentId = prefs[LocalSettings.AMEF_AGENT_ID] ?: 0L,
                agentToken = prefs[LocalSettings.AMEF_AGENT_TOKEN] ?: "",
            ))
        }
    }
}
