/*
 * Category record mapped from JSON keys, with sort order and active flag.
 */
package ro.s21.pos.data.remote

data class CategoryData(
  val id: Int,
  val name: String,
  val image_url: String?,
  val sort_order: Int,
  val active: Boolean
)
