/*
 * Sales for one hour, holding a summed total and an integer count.
 */
package ro.s21.pos.data.remote

data class HourSalesData(
  val hour: Int,
  val total: Double,
  val count: Int
)
