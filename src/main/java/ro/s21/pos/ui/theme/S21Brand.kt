/*
 * Collects the app's shared colour palette as named Compose colours in one singleton object. It
 * also builds horizontal gradient brushes from these colours that Compose UI code can reuse.
 */
package ro.s21.pos.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object S21Brand {
    val Ink = Color(0xFF030817)
    val Navy = Color(0xFF071126)
    val Panel = Color(0xFF0D1932)
    val PanelSoft = Color(0xFF132341)
    val White = Color(0xFFF7FAFF)
    val Muted = Color(0xFFA8B7CC)
    val Orange = Color(0xFFFF8A00)
    val Red = Color(0xFFFF2D1D)
    val Magenta = Color(0xFFFF168F)
    val Purple = Color(0xFF8F36FF)
    val Blue = Color(0xFF1677FF)
    val Cyan = Color(0xFF00D9FF)
    val Mint = Color(0xFF16E0B0)
    val Amber = Color(0xFFFFC83D)

    /**
     * The order sets the gradient stops from left to right, running Orange, Red, Magenta, Purple,
     * Blue, then Cyan.
     */
    val Spectrum = listOf(Orange, Red, Magenta, Purple, Blue, Cyan)
    val SpectrumBrush = Brush.horizontalGradient(Spectrum)
    /**
     * Uses Spectrum's first three colours, and CoolBrush its last three, so the two brushes split
     * the full spectrum in half.
     */
    val WarmBrush = Brush.horizontalGradient(listOf(Orange, Red, Magenta))
    val CoolBrush = Brush.horizontalGradient(listOf(Purple, Blue, Cyan))
}
