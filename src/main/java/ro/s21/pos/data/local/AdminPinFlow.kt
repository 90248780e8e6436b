package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ro.s21.pos.BuildConfig

class AdminPinFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // With no stored PIN, collectors receive the build's default PIN.
        source.collect { prefs -> collector.emit(prefs[LocalSettings.ADMIN_PIN] ?: BuildConfig.DEFAULT_ADMIN_PIN) }
    }
}
