/*
 * Draws a diagnostics status card for the fiscal printer link: a round badge, a headline, the
 * model name and a one-line hint for the next step. DiagnosticsStatusContent takes every value up
 * front and lays out the row when invoked. It builds a DiagnosticsIconContent from the same allOk
 * flag, so the badge colour and its icon always agree. Only diagState is read at draw time; the
 * other values are fixed per instance, so a caller must build a new instance to change them.
 */
package ro.s21.pos.ui.diagnostics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the status card's values; invoke() draws it, called from a composable lambda as the icon
 * content is called inside Surface below.
 */
private class DiagnosticsStatusContent(
    private val allOk: Boolean,
    private val model: String,
    private val deviceFound: Boolean,
    private val hasPermission: Boolean,
    private val diagState: State<Map<String, Any?>>,
) {
    @Composable
    operator fun invoke() {
        // The row fills whatever size the caller gives it, and all children are centred
        // vertically.
        Row(modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge is green when allOk and light grey otherwise, and the icon tint in
            // DiagnosticsIconContent is picked to contrast with it.
            Surface(
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                color = if (allOk) Color(0xFF168A45) else Color(0xFFE2E8F0),
                content = { DiagnosticsIconContent(allOk)() },
            )
            Spacer(modifier = Modifier.width(22.dp))
            // weight(1f) gives the text column the width left after the 72dp badge and 22dp
            // spacer, so long hints wrap instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(if (allOk) "CONECTAT ȘI PREGĂTIT" else "CONECTARE NECESARĂ", color = Color(if (allOk) 0xFF168A45 else 0xFF334155), fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(model, color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Hint for the first missing step: cable, USB permission, connection, then ready
                Text(
                    text = when {
                        !deviceFound -> "Conectează cablul USB al casei fiscale."
                        !hasPermission -> "Confirmă autorizarea USB afișată de SUNMI."
                        // Reading diagState.value here recomposes the card when the map changes. A
                        // null or missing error_message becomes "" through orEmpty, and ifBlank
                        // then shows the connect prompt. A whitespace-only message gets the same
                        // prompt, and a non-string value is shown through its toString.
                        !allOk -> diagState.value["error_message"]?.toString().orEmpty().ifBlank { "Apasă Conectează Mirivo." }
                        else -> "Protocol V2 activ. Fiscalizarea și AMEF sunt disponibile."
                    },
                    color = Color(0xFF64748B),
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * The badge's icon: a white check when everything is ready, a grey USB plug otherwise.
 */
private class DiagnosticsIconContent(private val allOk: Boolean) {
    @Composable
    operator fun invoke() {
        // The box fills the 72dp badge and centres the 40dp icon, leaving 16dp on each side.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // contentDescription is null, so accessibility services skip the icon, and the
            // headline text carries the status instead.
            Icon(
                if (allOk) Icons.Default.CheckCircle else Icons.Default.Usb,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = if (allOk) Color.White else Color(0xFF64748B),
            )
        }
    }
}
