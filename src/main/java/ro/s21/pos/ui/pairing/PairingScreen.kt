/*
 * Runs the pairing screen. PairingScreen collects the view model's state, asks for a code once on
 * entry if pairing has not started, and derives the compact flag and the success animation values.
 * It hands these to PairingContent inside a one-item LazyColumn. PairingCodePanel draws the middle
 * panel for each PairingUiState, and roleAssignmentSuffix completes the sentence shown under the
 * title. When the state becomes Paired, the success sound plays and onBack fires 1600ms later; the
 * Back button leaves through the same onBack at any time.
 */
package ro.s21.pos.ui.pairing

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.roles.RoleVisual
import ro.s21.pos.ui.roles.visual
import ro.s21.pos.ui.theme.S21Brand

/**
 * Shows the pairing code for the chosen role and waits for the back office to approve it. Once
 * paired, it plays the success sound and leaves through onBack, which opens the role's home.
 */
@Composable
fun PairingScreen(
    viewModel: PairingViewModel,
    role: DeviceRole,
    onBack: () -> Unit,
    onChangeTerminal: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val visual = role.visual()
    val sound = rememberS21SoundManager()
    // paired is recomputed on each state change and drives both animations and the success effect.
    val paired = uiState is PairingUiState.Paired

    // A code is requested when the screen opens; a code already shown (the view model outlives
    // recomposition) is kept.
    LaunchedEffect(Unit) {
        // Only Idle starts a request; any other state, including Error, is left as it is, so an
        // error stays on screen until Reîncearcă is tapped.
        if (viewModel.uiState.value is PairingUiState.Idle) viewModel.startPairing()
    }
    // The logo and the code panel grow in and fade in once the device is paired.
    val successScale by animateFloatAsState(if (paired) 1f else 0.7f, tween(520), label = "successScale")
    val successAlpha by animateFloatAsState(if (paired) 1f else 0f, tween(420), label = "successAlpha")
    // Keyed on paired, so the sequence runs once each time paired turns true. If paired turns
    // false, or the screen leaves composition, within the 1600ms, the coroutine is cancelled and
    // onBack is not called from here.
    LaunchedEffect(paired) {
        if (paired) {
            sound.play(S21Sound.PAIRING_SUCCESS)
            delay(1600)
            onBack()
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF17254B), S21Brand.Ink), radius = 1700f))
    ) {
        // Below 760dp of width, the compact sizes apply here and throughout PairingContent and
        // PairingCodePanel.
        val compact = maxWidth < 760.dp
        // The 6dp spectrum strip is drawn first in the Box, so the Column's content is laid over
        // it.
        Box(Modifier.fillMaxWidth().height(6.dp).background(S21Brand.SpectrumBrush))
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = if (compact) 12.dp else 26.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back uses the same onBack that the success effect calls, so a manual exit and a
                // paired exit lead to the same place.
                TextButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Înapoi", color = Color.White)
                }
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = onChangeTerminal, border = BorderStroke(1.dp, visual.accent.copy(alpha = 0.5f))) {
                    Icon(Icons.Default.SwapHoriz, null, tint = visual.accent)
                    Spacer(Modifier.width(6.dp))
                    Text("Schimbă terminal", color = Color.White)
                }
            }
            // A single item lets the whole content scroll on short screens; PairingContent is a
            // LazyItemScope extension, so it has to be called inside item.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = if (compact) 14.dp else 30.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    PairingContent(compact, uiState, successScale, successAlpha, role, visual, viewModel)
                }
            }
        }
    }
}

/**
 * The part of the assignment Restaurant S21 adds after the location: a section for production
 * KDS, a screen for signage, nothing for the other roles.
 */
internal fun roleAssignmentSuffix(role: DeviceRole): String = when (role) {
    // For example, KDS_PRODUCTION completes the unpaired text as "…îi va atribui locația și
    // secția."; any role not listed adds nothing.
    DeviceRole.KDS_PRODUCTION -> " și secția"
    DeviceRole.SIGNAGE -> " și ecranul"
    else -> ""
}

/**
 * The code, its progress and its actions for each pairing state.
 */
@Composable
internal fun PairingCodePanel(
    compact: Boolean,
    visual: RoleVisual,
    viewModel: PairingViewModel,
    uiState: PairingUiState,
    successScale: Float,
    successAlpha: Float
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = if (compact) 18.dp else 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The when covers each state; Idle and RequestingCode share the spinner, so the panel
        // looks the same before and during the request.
        when (uiState) {
            PairingUiState.Idle, PairingUiState.RequestingCode -> {
                CircularProgressIndicator(color = visual.accent)
                Text("Se generează codul de asociere...", color = S21Brand.Muted, fontSize = 15.sp)
            }
            is PairingUiState.WaitingForApproval -> {
                Text("COD DE ASOCIERE", color = S21Brand.Muted, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
                Text(
                    uiState.code,
                    color = Color.White,
                    fontSize = if (compact) 52.sp else 68.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 10.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = visual.accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Se așteaptă aprobarea din Restaurant S21...", color = S21Brand.Muted, fontSize = 14.sp)
                }
                // From the waiting state, this button calls startPairing again, the same call the
                // entry effect makes from Idle.
                TextButton(onClick = viewModel::startPairing) {
                    Icon(Icons.Default.Refresh, null, tint = visual.accent)
                    Spacer(Modifier.width(6.dp))
                    Text("Generează cod nou", color = visual.accent)
                }
            }
            PairingUiState.Paired -> {
                // graphicsLayer scales inside the 64dp box without changing its layout, so growing
                // from 0.7 does not move the texts below it.
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    Modifier.size(64.dp).graphicsLayer { scaleX = successScale; scaleY = successScale; alpha = successAlpha },
                    tint = S21Brand.Mint
                )
                Text("Asociere reușită", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("Se deschide interfața dispozitivului...", color = S21Brand.Muted, fontSize = 14.sp)
            }
            is PairingUiState.Error -> {
                Text(uiState.message, color = Color(0xFFFF817A), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Retry calls startPairing, which is the only way out of Error shown here apart
                // from Back.
                Button(
                    onClick = viewModel::startPairing,
                    colors = ButtonDefaults.buttonColors(containerColor = visual.accent, contentColor = S21Brand.Ink)
                ) {
                    Icon(Icons.Default.Refresh, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Reîncearcă", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
