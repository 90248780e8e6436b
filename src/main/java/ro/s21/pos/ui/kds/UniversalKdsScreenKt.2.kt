package ro.s21.pos.ui.kds

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.ui.theme.S21Brand

/**
 * Error panel shown when the kitchen display cannot synchronise,
 * with the error message and a retry button.
 */
@Composable
private fun ErrorPanel(message: String, retry: () -> Unit) {
    // The box fills the whole screen and centres the card, so the panel stays in the middle at any
    // screen size.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The border is the brand red at 40% alpha, so the card reads as an error while keeping
        // the normal panel background.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = S21Brand.panel,
            border = BorderStroke(1.dp, S21Brand.red.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier.padding(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("KDS nu poate sincroniza", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))
                // The caller's message appears as given, centred under the fixed heading, so long
                // text wraps into a centred block.
                Text(
                    text = message,
                    color = S21Brand.muted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // Each tap calls retry directly.
                Button(
                    onClick = retry,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = S21Brand.cyan,
                        contentColor = S21Brand.ink,
                    )
                ) { Text("Mai încearcă") }
            }
        }
    }
}
