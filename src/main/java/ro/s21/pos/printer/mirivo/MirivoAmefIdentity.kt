/*
 * Immutable record of a device's serial, fiscal and tax numbers, company name and address, and
 * model.
 */
package ro.s21.pos.printer.mirivo

data class MirivoAmefIdentity(
    val serialNumber: String,
    val fiscalNumber: String,
    val companyName: String,
    val companyAddress: String,
    val taxNumber: String,
    val model: String)
