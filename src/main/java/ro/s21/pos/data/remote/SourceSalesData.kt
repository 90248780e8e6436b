/*
 * One sales_by_source row: a source label with its sales total and count.
 */
package ro.s21.pos.data.remote

data class SourceSalesData(
    val source: String,
    val total: Double,
    val count: Int
)
