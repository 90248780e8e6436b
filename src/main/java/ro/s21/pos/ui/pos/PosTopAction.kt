/*
 * Draws one top bar tile as a rounded surface with a fixed icon slot above a one-line label. The
 * caller supplies busy and active, so the tile only reflects them.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One action of the POS top bar: the icon over its label. While busy a spinner replaces the icon
 * and taps are ignored; active tints the action cyan.
 */
@Composable
internal fun PosTopAction(
    icon: ImageVector,
    label: String,
    busy: Boolean,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    // Clipping comes before clickable, so the ripple stays inside the rounded corners; while busy
    // the tile ignores taps, so repeated taps during a sync do nothing.
    Surface(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = !busy, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (active) posCyan.copy(alpha = 0.22f) else posNavyCard,
    ) {
        // The 62 dp minimum width keeps tiles with short labels the same size, while longer labels
        // widen the tile.
        Column(
            modifier = Modifier.widthIn(min = 62.dp).padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 22 dp slot keeps the tile's height unchanged when the 18 dp spinner
            // replaces the icon.
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = posCyan)
                } else {
                    Icon(icon, contentDescription = label, tint = if (active) posCyan else Color.White)
                }
            }
            // The label stays white even when active; only the icon tint and the background
            // change.
            Text(label, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
