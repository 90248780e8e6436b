/*
 * One stored sale: totals, VAT split, cash and card amounts, and sold items. Missing VAT splits
 * and items default to zero and empty, and source defaults to POS.
 */
package ro.s21.pos.data.local

data class LocalSaleRecord(
    val orderId: Int,
    val orderNumber: String,
    val clientTransactionId: String,
    val createdAt: String,
    val total: Double,
    val discountTotal: Double,
    val vatIncluded: Double,
    val vat11Total: Double = 0.0,
    val vat21Total: Double = 0.0,
    val paymentType: String,
    val cashAmount: Double,
    val cardAmount: Double,
    val source: String = "POS",
    val items: List<LocalSaleItem> = emptyList()
)
