/*
 * Carries one sync reply: a success flag and six nullable sections, any of which may be absent.
 */
package ro.s21.pos.data.remote

data class SyncResponse(
    val success: Boolean,
    val restaurant: RestaurantData?,
    val location: LocationData?,
    val categories: List<CategoryData>?,
    val products: List<ProductData>?,
    val banners: List<BannerData>?,
    val settings: KioskSettingsResponse?
)
