/*
 * Writes the whole settings form into preferences in one edit, clamping numbers and filling blank
 * text with defaults before storing.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveSettingsEdit(
    private val fiscalEnabled: Boolean,
    private val fiscalMode: String,
    private val sunmiEnabled: Boolean,
    private val mirivoUsbEnabled: Boolean,
    private val vatGroup0: Int,
    private val vatGroup11: Int,
    private val vatGroup21: Int,
    private val departmentDefault: Int,
    private val operatorCode: String,
    private val operatorPassword: String,
    private val tillNumber: Int,
    private val amefEnabled: Boolean,
    private val amefPairStatus: String,
    private val amefApiUrl: String,
    private val amefAgentId: Long,
    private val amefAgentToken: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalSettings.FISCAL_ENABLED] = fiscalEnabled
        prefs[LocalSettings.FISCAL_MODE] = fiscalMode
        prefs[LocalSettings.SUNMI_PRINT_ENABLED] = sunmiEnabled
        prefs[LocalSettings.MIRIVO_USB_ENABLED] = mirivoUsbEnabled
        // VAT group numbers are clamped to 1..8, so for example 0 is stored as 1 and 9 as 8.
        prefs[LocalSettings.VAT_GROUP_0] = vatGroup0.coerceIn(1, 8)
        prefs[LocalSettings.VAT_GROUP_11] = vatGroup11.coerceIn(1, 8)
        prefs[LocalSettings.VAT_GROUP_21] = vatGroup21.coerceIn(1, 8)
        // Department and till number are raised to at least 1, so a value of 0 or below is stored
        // as 1.
        prefs[LocalSettings.DEPARTMENT_DEFAULT] = departmentDefault.coerceAtLeast(1)
        // A blank operator code, operator password or API URL is replaced by a fixed default
        // rather than stored empty.
        prefs[LocalSettings.MIRIVO_OPERATOR_CODE] = operatorCode.ifBlank { "1" }
        prefs[LocalSettings.MIRIVO_OPERATOR_PASSWORD] = operatorPassword.ifBlank { "0000" }
        prefs[LocalSettings.MIRIVO_TILL_NUMBER] = tillNumber.coerceAtLeast(1)
        prefs[LocalSettings.AMEF_ENABLED] = amefEnabled
        // Pair status and agent token are stored exactly as given, blank values included.
        prefs[LocalSettings.AMEF_PAIR_STATUS] = amefPairStatus
        prefs[LocalSettings.AMEF_API_URL] = amefApiUrl.ifBlank { "https://fiscal.example/api/amef_agent.php" }
        // A negative agent id is stored as 0.
        prefs[LocalSettings.AMEF_AGENT_ID] = amefAgentId.coerceAtLeast(0L)
        prefs[LocalSettings.AMEF_AGENT_TOKEN] = amefAgentToken
    }
}
