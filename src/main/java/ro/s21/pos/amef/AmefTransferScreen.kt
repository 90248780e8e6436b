/*
 * Renders a full-screen status card for a transfer in progress, driven entirely by the
 * AmefTransferUiState the caller passes in. The composable keeps no state of its own beyond an
 * endless fade animation, so each new state simply recomposes the card. A non-null error changes
 * the icon tint and the message colour and takes the place of the message text. Progress is
 * clamped to 0..100 and used for both the bar and the percentage label.
 */
package ro.s21.pos.amef

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AmefTransferScreen(state: AmefTransferUiState) {
    val transition = rememberInfiniteTransition(label = "amef-pulse")
    // Fades from 0.45 to 1 over 900 ms and back again, so one full pulse lasts 1800 ms. The fade
    // runs whether or not an error is set.
    val pulse by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // The gradient background fills the whole screen, and the 44 dp padding keeps the card off the
    // edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF07111F),
                        Color(0xFF0F2742),
                        Color(0xFF0F5132),
                    ),
                ),
            )
            .padding(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 72% of the width left inside the Box padding.
        Surface(
            modifier = Modifier.fillMaxWidth(0.72f),
            shape = RoundedCornerShape(30.dp),
            color = Color.White.copy(alpha = 0.96f),
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.CloudSync,
                    contentDescription = null,
                    modifier = Modifier
                        .height(74.dp)
                        .alpha(pulse),
                    tint = if (state.error == null) Color(0xFF087A4B) else Color(0xFFB91C1C),
                )
                Spacer(Modifier.height(20.dp))
                // A blank or whitespace-only title falls back to the built-in default text.
                Text(
                    state.title.ifBlank { "Sincronizare fiscală securizată" },
                    color = Color(0xFF0F172A),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // The error takes precedence. The message is shown only while the error is null,
                // so setting an error hides the message completely.
                Text(
                    state.error ?: state.message,
                    color = if (state.error == null) Color(0xFF475569) else Color(0xFFB91C1C),
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                // The progress is passed as a lambda, and keying remember on the whole state
                // rebuilds it whenever any field changes. Clamping keeps the fraction valid: 42
                // gives 0.42, 150 gives 1.0, and -5 gives 0.
                val progress = remember(state) { { state.progress.coerceIn(0, 100) / 100f } }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp),
                    color = Color(0xFF087A4B),
                    trackColor = Color(0xFFE2E8F0),
                )
                Spacer(Modifier.height(14.dp))
                // The same clamp is applied here so the label matches the bar; for example, a
                // progress of 150 reads "100%".
                Text(
                    "${state.progress.coerceIn(0, 100)}%  •  portal.example",
                    color = Color(0xFF334155),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(22.dp))
                // This footer is static and is shown regardless of progress or error.
                Text(
                    "POS-ul revine automat la vânzare după finalizare.",
                    color = Color(0xFF64748B),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
