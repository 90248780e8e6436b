/*
 * Short order summary; operator name may be null, and fiscal status defaults to null.
 */
package ro.s21.pos.data.remote

data class OrderBriefData(
    val id: Int,
    val order_number: String,
    val created_at: String,
    val total: Double,
    val payment_type: String,
    val source: String,
    val operator_name: String?,
    val fiscal_status: String? = null
)
