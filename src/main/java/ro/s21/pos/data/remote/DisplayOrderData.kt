/*
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
package ro.s21.pos.data.remote

data class DisplayOrderData(
  val id: Int = 0,
  val order_number: String = "",
  val state: String = "preparing",
  val created_at: String = ""
)
