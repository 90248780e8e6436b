/*
 * Fixes the app's Material 3 colors to one dark scheme built from S21Brand values and supplies it
 * to MaterialTheme for everything drawn inside SelfOrderTheme.
 */
package ro.s21.pos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a dark scheme exists, so system light mode never changes colors; unlisted roles keep
 * darkColorScheme defaults.
 */
private val S21DarkColorScheme = darkColorScheme(
    primary = S21Brand.Magenta,
    onPrimary = Color.White,
    secondary = S21Brand.Cyan,
    onSecondary = S21Brand.Ink,
    tertiary = S21Brand.Purple,
    onTertiary = Color.White,
    background = S21Brand.Ink,
    onBackground = S21Brand.White,
    surface = S21Brand.Panel,
    onSurface = S21Brand.White,
    surfaceVariant = S21Brand.PanelSoft,
    onSurfaceVariant = S21Brand.Muted,
    error = Color(0xFFFF6B6B),
    onError = Color.White
)

@Composable
fun SelfOrderTheme(content: @Composable () -> Unit) {
    // Only the color scheme is set, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = S21DarkColorScheme,
        content = content
    )
}
