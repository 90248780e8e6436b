package ro.s21.pos.data.remote

// === Restaurant Info ===

data class RestaurantData(
    val id: Int,
    val name: String,
    val logo_url: String?
)
