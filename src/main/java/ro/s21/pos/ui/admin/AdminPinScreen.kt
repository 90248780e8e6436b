/*
 * Shows a full-screen numeric keypad that gates admin access behind a PIN read from local
 * settings. It calls onValidated when the typed digits match and otherwise clears the entry and
 * shows an error. The expected PIN comes from the settings flow, falling back to the build default
 * before the flow emits or when it holds a blank value. Its length, clamped to 4..6, sets how many
 * indicator dots appear and when a guess is checked. All entry state lives in the remembered pin
 * and invalid values, and KeypadButton only draws a key and forwards its tap.
 */
package ro.s21.pos.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ro.s21.pos.BuildConfig
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.ui.pos.posBackground
import ro.s21.pos.ui.pos.posCyan
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

@Composable
fun AdminPinScreen(
    localSettings: LocalSettings,
    onValidated: () -> Unit,
    onBack: () -> Unit
) {
    var pin by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    val configuredPin by localSettings.adminPin.collectAsStateWithLifecycle(initialValue = BuildConfig.DEFAULT_ADMIN_PIN)
    // A blank stored value counts as unset, so the build default applies both before the first
    // emission and after a blank one.
    val correctPin = configuredPin.ifBlank { BuildConfig.DEFAULT_ADMIN_PIN }
    // A 5-character PIN gives five dots and is checked on the fifth digit.
    val pinLength = correctPin.length.coerceIn(4, 6)

    BoxWithConstraints(Modifier.fillMaxSize().background(posBackground)) {
        // Either small dimension switches to the compact sizes. For example, a 400dp-wide window
        // is compact even when it is tall, so keys shrink from 78dp to 58dp.
        val compactHeight = maxHeight < 720.dp
        val compactWidth = maxWidth < 430.dp
        val compact = compactHeight || compactWidth
        val padding = if (compact) 12.dp else 28.dp
        val keySize = if (compact) 58.dp else 78.dp
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = posCyan, modifier = Modifier.size(if (compact) 40.dp else 54.dp))
            Spacer(Modifier.height(8.dp))
            Text("Acces administrator", color = posNavy, fontSize = if (compact) 23.sp else 30.sp, fontWeight = FontWeight.Black)
            Text("Introdu codul PIN configurat pentru acest POS", color = Color(0xFF6A7E8B), fontSize = if (compact) 12.sp else 15.sp)
            Spacer(Modifier.height(if (compact) 12.dp else 22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A dot fills for each typed digit, and every dot border turns red while the last
                // attempt is marked invalid.
                repeat(pinLength) { index ->
                    Surface(Modifier.size(if (compact) 16.dp else 20.dp), shape = CircleShape, color = if (index < pin.length) posGreen else Color(0xFFD4E0E5), border = BorderStroke(1.dp, if (invalid) Color(0xFFB3261E) else posGreen)) {}
                }
            }
            if (invalid) {
                Text("PIN incorect. Încearcă din nou.", color = Color(0xFFB3261E), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(if (compact) 10.dp else 18.dp))
            // The keys are read row by row through index row * 3 + col, so row 3, column 2 is
            // index 11, the backspace key.
            val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")
            Column(verticalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 10.dp), horizontalAlignment = Alignment.Start) {
                repeat(4) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 10.dp), verticalAlignment = Alignment.Top) {
                        repeat(3) { col ->
                            val key = keys[row * 3 + col]
                            // The handler is rebuilt when its key, the expected PIN or the
                            // callback changes. It reads pin and invalid through their state
                            // delegates at click time, so it always sees the current entry.
                            val onKeyClick = remember(key, pinLength, correctPin, onValidated) {
                                {
                                    // Any key press clears the error state, so the red message
                                    // disappears as soon as typing resumes.
                                    invalid = false
                                    when (key) {
                                        "C" -> pin = ""
                                        "⌫" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                        else -> {
                                            // Digits are appended only while the entry is shorter
                                            // than the PIN.
                                            if (pin.length < pinLength) {
                                                val candidate = pin + key
                                                // The check runs on the digit that completes the
                                                // length. A matching candidate is never stored in
                                                // pin and goes straight to onValidated. For example,
                                                // with PIN 1234, typing 1, 2, 3, 5 gives the
                                                // candidate 1235, which empties the dots and sets
                                                // invalid.
                                                if (candidate.length == pinLength) {
                                                    if (candidate == correctPin) onValidated() else { pin = ""; invalid = true }
                                                } else pin = candidate
                                            }
                                        }
                                    }
                                }
                            }
                            KeypadButton(key, keySize, onKeyClick)
                        }
                    }
                }
            }
            Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
            // Back leaves without validating, and the typed digits are not passed to onBack.
            TextButton(onClick = onBack) { Text("Înapoi", color = posNavy) }
        }
    }
}

/**
 * Draws one round key that only renders and forwards taps. Its label drops to 21sp below 70dp, so
 * compact 58dp keys get the smaller text, and the clear key "C" is drawn red.
 */
@Composable
private fun KeypadButton(text: String, size: Dp, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text,
                color = if (text == "C") Color(0xFFB3261E) else posNavy,
                fontSize = if (size < 70.dp) 21.sp else 26.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
