/*
 * Holds the Mirivo fiscal settings: three VAT group numbers, default department, operator code and
 * password, and till number.
 */
package ro.s21.pos.data.local

data class MirivoFiscalSettings(
    val vatGroup0: Int = 4,
    val vatGroup11: Int = 1,
    val vatGroup21: Int = 2,
    val departmentDefault: Int = 1,
    val operatorCode: String = "1",
    val operatorPassword: String = "0000",
    val tillNumber: Int = 1
)
