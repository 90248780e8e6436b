/*
 * Enumerates the roles a device can take on. Each role carries an API value, display texts and
 * flags for fiscal and AMEF support. The companion maps a stored string back to its role.
 */
package ro.s21.pos.data.local

/**
 * Both support flags default to false, so only POS and KIOSK turn fiscal and AMEF support on.
 */
enum class DeviceRole(
    val apiValue: String,
    val displayName: String,
    val shortName: String,
    val description: String,
    val supportsFiscal: Boolean = false,
    val supportsAmef: Boolean = false
) {
    POS(
        apiValue = "pos",
        displayName = "Nova POS",
        shortName = "POS",
        description = "Vânzare, comenzi, plăți, Mirivo și AMEF.",
        supportsFiscal = true,
        supportsAmef = true
    ),
    KIOSK(
        apiValue = "kiosk",
        displayName = "Kiosk Self Order",
        shortName = "KIOSK",
        description = "Comandă autonomă pentru clienți, în regim fullscreen.",
        supportsFiscal = true,
        supportsAmef = true
    ),
    KDS_PRODUCTION(
        apiValue = "kds_production",
        displayName = "KDS Producție",
        shortName = "KDS",
        description = "Comenzi filtrate automat pe secția asociată în backoffice."
    ),
    KDS_EXPEDITOR(
        apiValue = "kds_expeditor",
        displayName = "KDS Expeditor / Delivery",
        shortName = "EXPEDITOR",
        description = "Centralizare, ambalare și predare sală, ridicare sau curier."
    ),
    CUSTOMER_DISPLAY(
        apiValue = "customer_display",
        displayName = "Display Clienți",
        shortName = "DISPLAY",
        description = "Numere de comandă în preparare și gata de ridicare."
    ),
    SIGNAGE(
        apiValue = "signage",
        displayName = "Signage Meniu Sală",
        shortName = "SIGNAGE",
        description = "Meniu, promoții și playlist media pentru ecranele locației."
    );

    companion object {
        /**
         * Compares the value case-insensitively against each constant's name and apiValue, and
         * returns the first match in declaration order. For example, "kds_production",
         * "KDS_PRODUCTION" and "Kds_Production" all give KDS_PRODUCTION. A null or unknown value
         * matches nothing and returns null.
         */
        fun fromStored(value: String?): DeviceRole? {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.apiValue.equals(value, ignoreCase = true) }
        }
    }
}
