package ro.s21.pos.domain

// Category — categoria de produse
data class Category(
    val id: Int,
    val name: String,
    // Numele iconiței; null = fără iconiță.
    val icon: String? = null,
)
