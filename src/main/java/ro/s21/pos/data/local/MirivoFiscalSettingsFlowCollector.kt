/*
 * Maps each preferences snapshot to MirivoFiscalSettings and emits one value downstream per
 * snapshot.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MirivoFiscalSettingsFlowCollector(
    private val downstream: FlowCollector<MirivoFiscalSettings>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Each absent key falls back to its own fixed default. For an empty snapshot that gives
        // VAT_GROUP_0 4, VAT_GROUP_11 1, VAT_GROUP_21 2, department 1, operator code "1" and till
        // 1.
        downstream.emit(
            MirivoFiscalSettings(
                value[LocalSettings.VAT_GROUP_0] ?: 4,
                value[LocalSettings.VAT_GROUP_11] ?: 1,
                value[LocalSettings.VAT_GROUP_21] ?: 2,
                value[LocalSettings.DEPARTMENT_DEFAULT] ?: 1,
                value[LocalSettings.MIRIVO_OPERATOR_CODE] ?: "1",
                value[LocalSettings.MIRIVO_OPERATOR_PASSWORD] ?: "0000",
                value[LocalSettings.MIRIVO_TILL_NUMBER] ?: 1
            )
        )
    }
}
