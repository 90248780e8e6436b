/*
 * Aggregate report figures: totals per payment kind, discount total, two VAT totals, and order and
 * cancellation counts; only modern_total has a default.
 */
package ro.s21.pos.data.remote

data class SalesSummaryData(
    val total_sales: Double,
    val order_count: Int,
    val average_check: Double,
    val cash_total: Double,
    val card_total: Double,
    val modern_total: Double = 0.0,
    val online_total: Double,
    val discount_total: Double,
    val vat_11_total: Double,
    val vat_21_total: Double,
    val cancellation_count: Int
)
