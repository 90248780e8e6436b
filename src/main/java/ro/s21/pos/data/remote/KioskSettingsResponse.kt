/*
 * Holds kiosk fiscal and printing settings: fiscal mode, VAT-group numbers, operator login and
 * till number, and AMEF agent pairing details.
 */
package ro.s21.pos.data.remote

/**
 * Every property has a default, so the class can be built with no arguments.
 */
data class KioskSettingsResponse(
    val fiscal_enabled: Boolean = false,
    val fiscal_mode: String = "MIRIVO_USB",
    val vat_group_0: Int = 4,
    val vat_group_11: Int = 1,
    val vat_group_21: Int = 2,
    val department_default: Int = 1,
    val mirivo_operator_code: String = "1",
    val mirivo_operator_password: String = "0000",
    val mirivo_till_number: Int = 1,
    val sunmi_print_enabled: Boolean = true,
    val mirivo_usb_enabled: Boolean = true,
    val amef_enabled: Boolean = false,
    val amef_pair_status: String = "waiting",
    val amef_api_url: String = "https://agent.example/api/amef_agent.php",
    val amef_agent_id: Long = 0,
    val amef_agent_token: String = ""
)
