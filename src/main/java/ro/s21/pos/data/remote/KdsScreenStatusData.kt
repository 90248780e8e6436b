/*
 * Records one screen's status for an order, defaulting to "new" with its paired label.
 */
package ro.s21.pos.data.remote

data class KdsScreenStatusData(
    val screen_id: Int = 0,
    val screen_name: String = "",
    val status: String = "new",
    val status_label: String = "NOU\u0102"
)
