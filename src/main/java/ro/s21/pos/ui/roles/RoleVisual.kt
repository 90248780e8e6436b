package ro.s21.pos.ui.roles

import androidx.compose.ui.graphics.Color

/**
 * image is a drawable resource id; accent and secondary are the gradient pair.
 */
data class RoleVisual(val image: Int, val accent: Color, val secondary: Color, val badge: String)
