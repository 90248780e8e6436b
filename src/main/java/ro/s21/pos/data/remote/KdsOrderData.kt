/*
 * Holds one order with its item lines and a status entry per screen; every field has a default, so
 * an order can be built with no arguments.
 */
package ro.s21.pos.data.remote

data class KdsOrderData(
    val id: Int = 0,
    val order_number: String = "",
    val channel: String = "",
    val order_type: String = "",
    val payment_method: String = "",
    val payment_status: String = "",
    val status: String = "new",
    val status_label: String = "NOU\u0102",
    val global_status: String = "",
    val customer: String = "",
    val note: String = "",
    val total: Double = 0.0,
    val created_at: String = "",
    val items: List<KdsItemData> = emptyList(),
    val screen_statuses: List<KdsScreenStatusData> = emptyList()
)
