/*
 * Draws the print control of a compact order card: a small spinner while the constructor flag says
 * work is running, otherwise the printer icon, with sizes kept close so the card does not jump.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CompactOrderCardPrintIcon(private val working: Boolean) {
    @Composable
    operator fun invoke() {
        if (working) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // The string is the icon's accessibility description.
            Icon(Icons.Default.Print, "Tipărește", Modifier.size(19.dp))
        }
    }
}
