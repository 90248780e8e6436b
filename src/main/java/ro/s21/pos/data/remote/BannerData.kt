/*
 * Banner record mapped from JSON keys, with every media URL nullable.
 */
package ro.s21.pos.data.remote

data class BannerData(
  val id: Int,
  val image_url: String?,
  val link_url: String?,
  val video_url: String? = null
)
