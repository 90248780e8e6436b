package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BooleanPreferenceFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    /**
     * The paired flag as LocalSettings.pairedStatus reads it: a stored flag wins, otherwise a
     * non-blank token counts as paired.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[LocalSettings.PAIRED_STATUS] ?: !value[LocalSettings.TOKEN].isNullOrBlank())
    }
}
