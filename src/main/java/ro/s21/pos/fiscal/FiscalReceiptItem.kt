/*
 * One fiscal line: its quantity, its unit price in currency units and its VAT rate, with a group
 * override that defaults to null.
 */
package ro.s21.pos.fiscal

data class FiscalReceiptItem(
    val name: String,
    val quantity: Double,
    val price: Double,
    val vatRate: Double,
    val vatGroupOverride: Int? = null
)
