/*
 * Each collect wraps the caller's collector in a new KioskScreensaverMediaFlowCollector, so every
 * upstream preferences snapshot emits one KioskScreensaverMedia value.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KioskScreensaverMediaFlow(
    private val upstream: Flow<Preferences>
) : Flow<KioskScreensaverMedia> {

    override suspend fun collect(collector: FlowCollector<KioskScreensaverMedia>) {
        upstream.collect(KioskScreensaverMediaFlowCollector(collector))
    }
}
