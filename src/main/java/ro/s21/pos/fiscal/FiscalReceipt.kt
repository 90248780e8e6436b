/*
 * Holds one order's fiscal items and payment details, with cash and card amounts defaulting to
 * zero.
 */
package ro.s21.pos.fiscal

data class FiscalReceipt(
    val orderId: String,
    val items: List<FiscalReceiptItem>,
    val paymentType: FiscalPaymentType,
    val cashAmount: Double = 0.0,
    val cardAmount: Double = 0.0
)
