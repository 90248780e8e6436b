/*
 * Draws the full-screen standby display for the point-of-sale terminal: a dark radial background,
 * a pulsing glow, and a centered column holding the logo, titles, the restaurant and location
 * names and a "connecting" status pill. A single infinite transition drives two animated values.
 * One is a scale pulse, used by both the glow circle and the logo. The other is a glow alpha, used
 * only by the circle. A tap anywhere calls onDismiss, and the screen keeps no other state. It
 * starts no connection itself: the spinner and its text only display a status.
 */
package ro.s21.pos.ui.pos

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.s21.pos.R
import ro.s21.pos.ui.theme.S21Brand

@Composable
fun PosStandbyScreen(
    restaurantName: String,
    locationName: String,
    onDismiss: () -> Unit
) {
    // Both animations hang off this one transition, so they start together and run for as long as
    // the composable stays in composition. The label strings only name the animations for tooling.
    val transition = rememberInfiniteTransition(label = "posStandby")
    // The scale swings between 0.97 and 1.035 over 1800 ms. RepeatMode.Reverse makes it ease back
    // down instead of jumping, so one full breath takes 3600 ms.
    val pulse by transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Reverse),
        label = "posPulse"
    )
    // The glow runs on a 2400 ms leg, longer than the pulse's 1800 ms, so the two effects drift in
    // and out of phase rather than moving in lockstep.
    val glow by transition.animateFloat(
        initialValue = 0.28f,
        targetValue = 0.68f,
        animationSpec = infiniteRepeatable(tween(2400), RepeatMode.Reverse),
        label = "posGlow"
    )

    // The clickable sits on the outermost box, so a tap anywhere on screen, including over the
    // centered content, reaches onDismiss. None of the children add click handlers of their own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF173963), S21Brand.Navy, Color.Black),
                    radius = 1600f
                )
            )
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Declared before the Column, so it is drawn behind it. Its visible opacity is glow
        // multiplied by the gradient's own alphas. For example, at glow 0.68 the cyan center shows
        // at about 0.68 × 0.30 ≈ 0.20.
        Box(
            modifier = Modifier
                .size(400.dp)
                .scale(pulse)
                .alpha(glow)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            S21Brand.Cyan.copy(alpha = 0.30f),
                            S21Brand.Blue.copy(alpha = 0.13f),
                            Color.Transparent
                        )
                    ),
                    CircleShape
                )
        )
        Column(
            modifier = Modifier.padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo reads the same pulse value, so it grows and shrinks in step with the glow
            // circle behind it.
            Image(
                painter = painterResource(R.drawable.s21_pos_icon),
                contentDescription = "S21 POS",
                modifier = Modifier.size(205.dp).scale(pulse)
            )
            Spacer(Modifier.height(22.dp))
            Text(
                text = "S21 Ro All-In-One",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "POS",
                color = S21Brand.Cyan,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp
            )
            Spacer(Modifier.height(30.dp))
            // ifBlank also treats whitespace-only names as missing, so a name of "  " shows the
            // fallback text instead of an empty line.
            Text(
                text = restaurantName.ifBlank { "S21 POS" },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Applies the same blank fallback to the location, which keeps the two-line layout
            // filled even when no location is set.
            Text(
                text = locationName.ifBlank { "Terminal în standby" },
                color = S21Brand.Muted,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(54.dp))
            // This is the status pill. Its 1.5 dp border uses a horizontal cyan-to-purple
            // gradient, and the fill is slightly translucent at alpha 0.96.
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = S21Brand.PanelSoft.copy(alpha = 0.96f),
                shadowElevation = 18.dp,
                border = BorderStroke(
                    1.5.dp,
                    Brush.horizontalGradient(listOf(S21Brand.Cyan, S21Brand.Blue, S21Brand.Purple))
                )
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 30.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // No progress value is passed, so the indicator spins indefinitely rather than
                    // showing a percentage.
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp,
                        color = S21Brand.Cyan
                    )
                    Text(
                        text = "Se conectează la S21 POS Cloud",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            // The footer is drawn at alpha 0.42 so it reads as secondary to the status pill above
            // it.
            Text(
                text = "AMEF Agent rămâne activ în fundal",
                color = Color.White.copy(alpha = 0.42f),
                fontSize = 12.sp
            )
        }
    }
}
