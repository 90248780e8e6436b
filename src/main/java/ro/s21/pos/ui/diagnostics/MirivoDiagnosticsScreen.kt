/*
 * Renders the Mirivo diagnostics screen from state collected off AdminViewModel, and sends each
 * action button tap back to that view model. Three flows feed it: a diagnostics map whose five
 * boolean flags decide the status card and which buttons work, a busy flag that locks actions and
 * shows a spinner, and an optional message from the last action. The only state the screen keeps
 * itself is whether the Z report confirmation is open. Readiness is recomputed on every
 * recomposition, so a new map from the view model updates the card, the mini-checks and the button
 * enablement together.
 */
package ro.s21.pos.ui.diagnostics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.ui.admin.AdminViewModel

/**
 * Ecranul "Diagnostic Mirivo" — verificarea hardware + rapoarte.
 *
 * GREEN CARD = "SISTEM GATA DE VÂNZARE" — toate 5 condițiile OK:
 *  1. Device prezent (device_found)
 *  2. Permission USB OK (has_permission)
 *  3. Port serial deschis (is_connected)
 *  4. Protocol handshake OK (protocol_active)
 *  5. STATUS trimis cu succes (status_ok)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MirivoDiagnosticsScreen(adminViewModel: AdminViewModel, onBack: () -> Unit) {
    // Each value is read through collectAsState with no initial argument, which works on a
    // StateFlow, so the screen recomposes whenever the view model publishes a new map, busy flag
    // or message.
    val diag by adminViewModel.mirivoDiagnostics.collectAsState()
    val busy by adminViewModel.mirivoBusy.collectAsState()
    val actionMsg by adminViewModel.mirivoActionMessage.collectAsState()

    // A flag counts as true only when its key holds a Boolean true. A missing key, a null, or a
    // value of another type such as the string "true" all read as false, so an incomplete map
    // cannot show the ready state.
    val deviceFound = diag["device_found"] as? Boolean ?: false
    val hasPermission = diag["has_permission"] as? Boolean ?: false
    val isConnected = diag["is_connected"] as? Boolean ?: false
    val protocolActive = diag["protocol_active"] as? Boolean ?: false
    val statusOk = diag["status_ok"] as? Boolean ?: false

    // All five flags must hold at once. For example, with device_found and has_permission true but
    // is_connected false, isReady is false: the card stays white with "NU SUNT OK" and the X, D
    // and Z buttons stay disabled.
    val isReady = deviceFound && hasPermission && isConnected && protocolActive && statusOk

    // Falls back in order: detected_model, then product_name, then the literal "Mirivo". A blank
    // or whitespace-only value is skipped like a missing one. For example, a detected_model of "
    // " with no product_name shows "Mirivo".
    val model = (diag["detected_model"]?.toString())
        ?.takeIf { it.isNotBlank() }
        ?: diag["product_name"]?.toString()?.takeIf { it.isNotBlank() } ?: "Mirivo"

    Scaffold(
        topBar = {
            Surface(shadowElevation = 4.dp) {
                TopAppBar(
                    title = { Text("Diagnostic Mirivo", fontWeight = FontWeight.Bold) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.White,
                        titleContentColor = Color.Black,
                        actionIconContentColor = Color.Black,
                    ),
                    actions = {
                        if (busy) {
                            // Shown only while busy is true. The same flag disables the connect,
                            // test and report buttons, so the spinner marks the time when none of
                            // them can be started.
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp).padding(end = 12.dp),
                                strokeWidth = 3.dp, color = Color(0xFF42A5F5),
                            )
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF7F9FB))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            // ═══════════════════════════════════════════════════════════
            // CARD VERDE / ALB — BIG STATUS + 5 checks
            // ═══════════════════════════════════════════════════════════
            Surface(
                color = if (isReady) Color(0xFFE9F8EF) else Color.White,
                shape = RoundedCornerShape(22.dp),
                border = BorderStroke(
                    2.dp,
                    if (isReady) Color(0xFF168A45) else Color(0xFFCBD5E1),
                ),
                modifier = Modifier.fillMaxWidth().height(150.dp),
            ) {
                // The card background, border, icon and headline all switch on isReady alone. The
                // mini-checks below still show each flag on its own, so a partly working setup
                // shows some green pills inside a white card.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 18.dp),
                ) {
                    Icon(
                        imageVector = if (isReady) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        tint = if (isReady) Color(0xFF2E7D32) else Color(0xFFB0BEC5),
                        modifier = Modifier.size(84.dp),
                    )
                    Spacer(Modifier.width(28.dp))
                    // weight(1f) gives the text column the width left after the 84dp icon and the
                    // 28dp spacer, so long text wraps inside the column instead of pushing the
                    // icon out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (isReady) "SISTEM GATA DE VÂNZARE" else "NU SUNT OK",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            color = if (isReady) Color(0xFF1B5E20) else Color(0xFF757575),
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(model, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                        Spacer(Modifier.height(8.dp))
                        // 5 mini-checks pe o linie (compact, fara cards separate)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The labels map to the flags in the same order as isReady's
                            // conditions: "Cablu USB" shows device_found, "Permisiune"
                            // has_permission, "Port OK" is_connected, "Protocol" protocol_active
                            // and "STATUS" status_ok.
                            MiniCheck("Cablu USB", deviceFound)
                            MiniCheck("Permisiune", hasPermission)
                            MiniCheck("Port OK", isConnected)
                            MiniCheck("Protocol", protocolActive)
                            MiniCheck("STATUS", statusOk)
                        }
                    }
                }
            }

            // Mesaj last action
            if (!actionMsg.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                // The elvis is needed because actionMsg is a delegated property, which Kotlin does
                // not smart-cast after the isNullOrBlank check; inside this branch it never yields
                // the empty string. The colour follows isReady, not whether the last action
                // succeeded.
                Text(
                    actionMsg ?: "",
                    color = if (isReady) Color(0xFF168A45) else Color(0xFF475569),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(24.dp))

            // ═══════════════════════════════════════════════════════════
            // BUTOANE PRINCIPALE — CONECTARE + TEST STATUS
            // ═══════════════════════════════════════════════════════════
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only busy gates this button, so connecting can be retried whatever the five
                // flags say.
                Button(
                    onClick = { adminViewModel.connectMirivo() },
                    enabled = !busy,
                    modifier = Modifier.weight(1f).height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E)),
                ) {
                    Icon(Icons.Filled.Usb, null, Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Conectează Mirivo", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                // This needs has_permission but not an open port or a handshake, so STATUS can be
                // tested while Port OK or Protocol is still red.
                Button(
                    onClick = { adminViewModel.testMirivoStatus() },
                    enabled = !busy && hasPermission,
                    modifier = Modifier.weight(1f).height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF168A45)),
                ) {
                    Icon(Icons.Filled.Info, null, Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Test STATUS", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(18.dp))

            // ═══════════════════════════════════════════════════════════
            // SECȚIUNE RAPOARTE — X / D / Z
            // ═══════════════════════════════════════════════════════════
            Text(
                "Rapoarte fiscale",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Start),
            )
            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // X, D and Z all require isReady, so they become tappable only once all five
                // mini-checks are green and no action is running.
                OutlinedButton(
                    onClick = { adminViewModel.printMirivoReportX() },
                    enabled = !busy && isReady,
                    modifier = Modifier.weight(1f).height(62.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Filled.Description, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Raport X", fontSize = 16.sp)
                }
                OutlinedButton(
                    onClick = { adminViewModel.printMirivoReportD() },
                    enabled = !busy && isReady,
                    modifier = Modifier.weight(1f).height(62.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Filled.Description, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Raport D", fontSize = 16.sp)
                }

                // remember keeps this flag across recompositions of the Row. It starts false and
                // is reset to false whenever the screen leaves composition, so the dialog does not
                // reopen on its own.
                var showZConfirm by remember { mutableStateOf(false) }

                // This button only opens the dialog. printMirivoReportZ runs solely from the
                // dialog's confirm button, so one tap cannot close the fiscal day.
                Button(
                    onClick = { showZConfirm = true },
                    enabled = !busy && isReady,
                    modifier = Modifier.weight(1f).height(62.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111827)),
                ) {
                    Icon(Icons.Filled.Print, null, Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Raport Z", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }

                if (showZConfirm) {
                    // AlertDialog draws in its own window, so placing it inside the Row does not
                    // change the button layout. Tapping outside, the cancel button and the confirm
                    // button each clear showZConfirm. Confirm clears it before calling
                    // printMirivoReportZ, so the dialog goes away on the same tap that starts the
                    // report.
                    AlertDialog(
                        onDismissRequest = { showZConfirm = false },
                        title = { Text("Confirmare Z", fontWeight = FontWeight.Bold) },
                        text = { Text("Sigur vrei închiderea de zi? Raport Z sigilează ziua fiscal.") },
                        confirmButton = {
                            Button(
                                onClick = { showZConfirm = false; adminViewModel.printMirivoReportZ() },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                            ) { Text("Da, închide") }
                        },
                        dismissButton = { TextButton(onClick = { showZConfirm = false }) { Text("Anulează") } },
                    )
                }
            }

            // Because the Column fills the screen, this weighted spacer takes all leftover height
            // and pins the back button to the bottom edge.
            Spacer(Modifier.weight(1f))

            // Back
            TextButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                Text(
                    "← Înapoi",
                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one pass/fail pill: a green background, check icon and dark green text when ok is true, or
 * a red background, cancel icon and red text when it is false. The icon has no content
 * description, so the label text is what names the check.
 */
@Composable
private fun MiniCheck(label: String, ok: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .background(if (ok) Color(0xFFC8E6C9) else Color(0xFFFFCDD2), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Icon(
            imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
            contentDescription = null,
            tint = if (ok) Color(0xFF1B5E20) else Color(0xFFC62828),
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text(
            label,
            color = if (ok) Color(0xFF1B5E20) else Color(0xFFC62828),
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
    }
}
