/*
 * Shows KioskLogger's shared list of lines in a scrolling column under a header with the line
 * count and a back button. The list is collected with the screen's lifecycle, so new lines appear
 * while the screen is visible.
 */
package ro.s21.pos.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ro.s21.pos.util.KioskLogger

/**
 * The lines KioskLogger kept, newest first, so the latest event is visible without scrolling.
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting when the lifecycle drops below STARTED and
    // picks up the latest list when it returns.
    val lines by KioskLogger.lines.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            Surface(shadowElevation = 4.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the full list size, so it matches the number of rows below.
                    Text("Jurnale (${lines.size})", modifier = Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Button(
                        onClick = onBack,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F172A))
                    ) { Text("Înapoi") }
                }
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color(0xFFF7F9FB))
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // For an empty list only the placeholder row is emitted; items over an empty list adds
            // nothing after it.
            if (lines.isEmpty()) {
                item { Text("Niciun eveniment înregistrat.", color = Color.Gray) }
            }
            // asReversed is a reversed view, not a copy: for lines a, b, c the rows read c, b, a.
            // Items carry no keys, so each new line shifts every row's position.
            items(lines.asReversed()) { line ->
                Text(
                    line,
                    modifier = Modifier.padding(vertical = 3.dp),
                    color = Color(0xFF0F172A),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
