package ro.s21.pos.ui.kds

import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Order-number badge; a highlighted badge pulses in scale and gets a stronger tint and border.
@Composable
private fun ReadyNumber(number: String, accent: Color, highlighted: Boolean) {
    // The transition keeps running even when the badge is not highlighted. Its value is simply
    // ignored then.
    val infinite = rememberInfiniteTransition(label = "readyPulse")
    // Reverse repeat goes 0.96 → 1.08 → 0.96, 650 ms each way, so one full pulse takes 1.3 s.
    val scale by infinite.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 650), repeatMode = RepeatMode.Reverse),
        label = "readyScale",
    )
    // Scaling in graphicsLayer changes only drawing, not layout size, so the pulse never moves
    // neighbouring badges. Non-highlighted badges stay at scale 1.
    Surface(
        modifier = Modifier.fillMaxWidth().graphicsLayer { scaleX = if (highlighted) scale else 1f; scaleY = if (highlighted) scale else 1f },
        shape = RoundedCornerShape(18.dp),
        color = if (highlighted) accent.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.045f),
        border = BorderStroke(if (highlighted) 3.dp else 1.dp, accent.copy(alpha = if (highlighted) 0.95f else 0.25f)),
    ) { Text("#$number", modifier = Modifier.fillMaxWidth().padding(vertical = 13.dp), color = Color.White, fontSize = 45.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center) }
}

/**
 * Whole quantities drop the decimals, so 2.0 gives "2×" and 1.5 gives "1.50×". The two-decimal
 * branch uses the default locale, so the separator may be a comma.
 */
private fun formatQty(qty: Double): String = if (qty % 1.0 == 0.0) "${qty.toInt()}×" else "${"%.2f".format(qty)}×"
