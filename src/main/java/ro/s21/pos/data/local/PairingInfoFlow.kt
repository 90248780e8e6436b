/*
 * Projects each preferences snapshot onto a PairingInfo value, so collectors get the pairing data
 * again whenever the underlying store emits a new snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairingInfoFlow(private val source: Flow<Preferences>) : Flow<PairingInfo> {
    override suspend fun collect(collector: FlowCollector<PairingInfo>) {
        // Only the token stays null when unset. Missing ids become 0 and missing names and
        // timestamps become empty strings, so an unpaired store yields zeros and blanks.
        source.collect { prefs ->
            collector.emit(PairingInfo(
                token = prefs[LocalSettings.TOKEN],
                restaurantId = prefs[LocalSettings.RESTAURANT_ID] ?: 0,
                locationId = prefs[LocalSettings.LOCATION_ID] ?: 0,
                restaurantName = prefs[LocalSettings.RESTAURANT_NAME].orEmpty(),
                locationName = prefs[LocalSettings.LOCATION_NAME].orEmpty(),
                deviceId = prefs[LocalSettings.DEVICE_ID].orEmpty(),
                lastPairingAt = prefs[LocalSettings.LAST_PAIRING_AT].orEmpty(),
                lastSyncAt = prefs[LocalSettings.LAST_SYNC_AT].orEmpty(),
            ))
        }
    }
}
