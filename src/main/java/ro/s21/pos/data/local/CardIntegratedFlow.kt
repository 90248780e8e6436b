package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardIntegratedFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val thisUnsafeFlow = collector
        this.source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                // A missing key reads as false, so collectors never see null and an unset flag
                // behaves the same as a disabled one.
                val it = prefs.get(LocalSettings.CARD_INTEGRATED) ?: false
                thisUnsafeFlow.emit(it)
            }
        })
    }
}
