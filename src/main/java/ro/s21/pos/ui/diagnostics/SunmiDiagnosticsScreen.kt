/*
 * Shows a two-column printer diagnostics page. The left column shows the printer state taken from
 * AdminViewModel, a test-print button and fixed device details. The right column holds only a back
 * button, pushed to the bottom. Printing goes to printSunmiTest, and leaving the screen goes
 * through the caller's onBack callback. Each label/value line is drawn by DiagnosticItem.
 */
package ro.s21.pos.ui.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.ui.admin.AdminViewModel

@Composable
fun SunmiDiagnosticsScreen(
    adminViewModel: AdminViewModel,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            Surface(shadowElevation = 4.dp) {
                // The title is the same on every use and takes no input from the view model.
                Text(
                    text = "KASHFRA",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(16.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    ) { padding ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF9F9F9))
                .padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // LEFT SIDE: Diagnostics
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Imprimantă", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(16.dp))
                
                // isSunmiConnected is called twice, once for the text and once for the colour, so
                // "Pregătit" shows in green and "Deconectat" in red. It is read during
                // composition, so the line shows the value from the most recent composition.
                DiagnosticItem("Stare", if (adminViewModel.isSunmiConnected()) "Pregătit" else "Deconectat", adminViewModel.isSunmiConnected())
                
                Spacer(modifier = Modifier.height(32.dp))
                
                // The click only starts the test print. This screen shows no result or error from
                // it.
                Button(
                    onClick = { adminViewModel.printSunmiTest() },
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Printează test", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }

                // The blank space sets this group apart from the printer controls above.
                Spacer(modifier = Modifier.height(48.dp))

                Text("Status dispozitiv", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(16.dp))
                
                // The model and connection values are fixed text. They pass no ok flag, so they
                // keep the neutral colour.
                DiagnosticItem("Model", "Sunmi K2 Mini")
                DiagnosticItem("Conexiune", "AIDL Internal")
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // This status line is fixed text and does not come from any check.
                Text("Status: OK", color = Color.Gray)
            }

            // The gap plus the fixed 280dp right column is taken out first, and the left column's
            // weight(1f) fills whatever width is left.
            Spacer(modifier = Modifier.width(48.dp))
            
            // RIGHT SIDE: fixed-width column with the back button at the bottom
            Column(
                modifier = Modifier.width(280.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The weighted spacer takes all spare height in the column, so the back button
                // sits at the bottom. Without it, the button would sit at the top.
                Spacer(modifier = Modifier.weight(1f))
                
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Înapoi") }
            }
        }
    }
}

/**
 * One label/value line; with ok given, the value is green when true and red when false.
 */
@Composable
private fun DiagnosticItem(label: String, value: String, ok: Boolean? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed label width lines up every value across rows, as long as no label needs more
        // than 140dp.
        Text(label, modifier = Modifier.width(140.dp), color = Color.Gray, fontSize = 16.sp)
        Text(
            value,
            color = when (ok) {
                true -> Color(0xFF168A45)
                false -> Color(0xFFC62828)
                // When ok is omitted it is null, and the value gets a dark neutral colour instead
                // of green or red.
                null -> Color(0xFF0F172A)
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
