package ro.s21.pos.ui.roles

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * image is a drawable resource id; accent and secondary are the gradient pair; icon goes beside the badge.
 */
data class RoleVisual(val image: Int, val accent: Color, val secondary: Color, val badge: String, val icon: ImageVector) {
    /** The accent lightened towards white, for text on dark panels. */
    val accentSoft: Color get() = lerp(accent, Color.White, 0.35f)
}
