/*
 * Draws a full-screen, centred column with a title, two equal-size buttons and a back text button.
 * Each button only forwards its click to the matching caller lambda (onMirivo, onSunmi or onBack).
 * The screen keeps no state of its own, so which tests run and where navigation goes is decided by
 * the caller.
 */
package ro.s21.pos.ui.diagnostics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ecran de diagnostic: lansează testele pentru imprimanta Mirivo sau Sunmi.
 */
@Composable
fun DiagnosticsScreen(
    onMirivo: () -> Unit,
    onSunmi: () -> Unit,
    onBack: () -> Unit
) {
    // fillMaxSize gives the column a bounded height, which the weighted spacer near the end needs
    // so it has leftover space to fill.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Diagnostice Dispozitiv", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(64.dp))

        Button(
            onClick = onMirivo,
            modifier = Modifier.width(400.dp).height(80.dp),
            shape = MaterialTheme.shapes.medium
        ) { Text("Imprimantă Externă 57mm (Mirivo)", fontSize = 20.sp) }

        Spacer(Modifier.height(32.dp))

        // Purple container colour sets the Sunmi button apart from the default-coloured Mirivo
        // one; both share the same fixed 400x80 dp size.
        Button(
            onClick = onSunmi,
            modifier = Modifier.width(400.dp).height(80.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF673AB7)),
            shape = MaterialTheme.shapes.medium
        ) { Text("Imprimantă Integrată (Sunmi 80mm)", fontSize = 20.sp) }

        // The weight of 1f makes this spacer take all vertical space left after the fixed content,
        // which pushes the back button to the bottom edge of the padded column.
        Spacer(Modifier.weight(1f))
        // Only invokes onBack, so leaving the screen is up to the caller.
        TextButton(onClick = onBack) { Text("Înapoi") }
    }
}
