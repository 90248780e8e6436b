/*
 * Models a sales report reply: a success flag, an optional summary, breakdown lists that default
 * to empty, and optional source and message strings.
 */
package ro.s21.pos.data.remote

data class SalesReportResponse(
    val success: Boolean,
    val summary: SalesSummaryData?,
    val top_products: List<TopProductData> = emptyList(),
    val sales_by_hour: List<HourSalesData> = emptyList(),
    val sales_by_source: List<SourceSalesData> = emptyList(),
    val orders: List<OrderBriefData> = emptyList(),
    val data_source: String? = null,
    val message: String? = null
)
