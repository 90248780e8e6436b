/*
 * Turns each preferences snapshot into the device role that DeviceRole.fromStored parses from the
 * stored role value, and emits whatever that returns, including null.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceRoleFlow(private val source: Flow<Preferences>) : Flow<DeviceRole?> {
    override suspend fun collect(collector: FlowCollector<DeviceRole?>) {
        source.collect { prefs ->
            collector.emit(DeviceRole.fromStored(prefs[LocalSettings.DEVICE_ROLE]))
        }
    }
}
