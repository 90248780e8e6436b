/*
 * Renders the admin home of the point-of-sale app as a Compose screen driven by the state flows of
 * AdminViewModel. AdminHomeScreen collects role, sync, pairing, fiscal and agent state, then uses
 * the role to choose which status cards and action tiles appear. The tiles are AdminAction values
 * drawn by AdminCard in an adaptive grid. Navigation is passed in as callbacks: some are called
 * directly by a tile, others are handed to view-model reset methods. The two status cards hold no
 * state and only draw the values they are given.
 */
package ro.s21.pos.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.s21.pos.data.local.DeviceRole

@Composable
fun AdminHomeScreen(
    viewModel: AdminViewModel,
    onBack: () -> Unit,
    onMirivoDiag: () -> Unit,
    onRoleSelector: () -> Unit,
    onPairing: () -> Unit,
    onDiagnostics: () -> Unit,
    onLogs: () -> Unit
) {
    // Each collectAsState subscribes this composition to a view-model flow, so any new value
    // recomposes the screen and rebuilds the action list below.
    val pairingInfo by viewModel.pairingInfo.collectAsState()
    val deviceRole by viewModel.deviceRole.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val fiscalEnabled by viewModel.fiscalEnabled.collectAsState()
    val amefAgent by viewModel.amefAgent.collectAsState()
    val actionMessage by viewModel.mirivoActionMessage.collectAsState()

    // Rebuilt on every recomposition, so the cards follow the current role. Insertion order is
    // grid order; diagnostics, logs and the two reset actions are always present.
    val actions = buildList {
        // Only POS and KIOSK roles get the manual sync tile; any other role, or a null role,
        // leaves it out.
        if (deviceRole == DeviceRole.POS || deviceRole == DeviceRole.KIOSK) {
            // The bound reference `viewModel::manualSync` runs on the current view model when the
            // tile is tapped; it is not called while the list is being built.
            add(AdminAction("Sincronizare", "Date și configurare dispozitiv", Icons.Default.Sync, viewModel::manualSync))
        }
        // With `== true`, a null role hides the Mirivo entry, the same as a role without fiscal
        // support.
        if (deviceRole?.supportsFiscal == true) {
            add(AdminAction("Casă fiscală Mirivo", "Conectare, test V2 și rapoarte", Icons.Default.Usb, onMirivoDiag))
        }
        add(AdminAction("Diagnostice", "Imprimante Mirivo și Sunmi", Icons.Default.Build, onDiagnostics))
        add(AdminAction("Jurnale", "Evenimentele salvate de aplicație", Icons.Default.Article, onLogs))
        // The navigation callback goes to the view model instead of being called here, so when the
        // screen moves on is decided inside resetPairing.
        add(AdminAction("Resetare pairing", "Păstrează rolul și generează alt cod", Icons.Default.DeleteForever, { viewModel.resetPairing(onPairing) }))
        // Same pattern as the pairing reset: resetRole gets the role-selector callback and decides
        // when to call it.
        add(AdminAction("Schimbă rolul", "Șterge asocierea și revine la selector", Icons.Default.Devices, { viewModel.resetRole(onRoleSelector) }))
    }

    Scaffold(
        topBar = {
            Surface(shadowElevation = 4.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When the role is still null, the title uses the fixed fallback label, so the
                    // top bar always shows some text.
                    Text(
                        "${deviceRole?.shortName ?: "S21"} Admin",
                        modifier = Modifier.weight(1f),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The spinner is drawn only while isSyncing is true; the message after it
                    // appears only when it is non-null, so either or both can be missing.
                    if (isSyncing) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    }
                    actionMessage?.let { Text(it, color = Color.Gray, fontSize = 13.sp) }
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color(0xFFF7F9FB))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This uses the same `supportsFiscal == true` test as the fiscal tile, so the toggle
            // card and the fiscal tile always appear together.
            if (deviceRole?.supportsFiscal == true) {
                // onToggle sends the negation of the fiscalEnabled value read in this composition.
                // The card does not change state itself; the new state comes back through the
                // flow.
                FiscalControlCard(
                    enabled = fiscalEnabled,
                    onToggle = { viewModel.setFiscalEnabled(!fiscalEnabled) }
                )
                Spacer(Modifier.height(12.dp))
            }

            // paired is true only for a token that is not blank. An empty token, or one made only
            // of whitespace, shows as unpaired even when the agent is enabled.
            if (deviceRole?.supportsAmef == true) {
                AmefAgentCard(
                    enabled = amefAgent.enabled,
                    paired = amefAgent.agentToken.isNotBlank(),
                    agentId = amefAgent.agentId
                )
                Spacer(Modifier.height(22.dp))
            }

            // Adaptive(230.dp) fits as many columns of at least 230dp as the width allows. With
            // 14dp spacing, a 500dp-wide grid gets (500+14)/(230+14) = 2 columns. weight(1f) gives
            // the grid the height left over, so the footer row stays at the bottom and the grid
            // scrolls.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(230.dp),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The tiles keep the order in which buildList added them.
                items(actions) { action -> AdminCard(action) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        "${deviceRole?.shortName ?: "S21"}: ${pairingInfo?.deviceId ?: ""} • ${pairingInfo?.locationName ?: ""}",
                        color = Color.Gray
                    )
                    // lastSyncAt is shown through string interpolation, with no formatting; a null
                    // pairing or a null value shows as empty.
                    Text("Ultimul sync: ${pairingInfo?.lastSyncAt ?: ""}", color = Color.Gray, fontSize = 12.sp)
                }
                Button(
                    onClick = onBack,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F172A))
                ) { Text("Înapoi") }
            }
        }
    }
}

@Composable
private fun FiscalControlCard(enabled: Boolean, onToggle: () -> Unit) {
    // accent colours the border, icon, status word and button alike: green when fiscalisation is
    // enabled, red when it is disabled.
    val accent = if (enabled) Color(0xFF168A45) else Color(0xFFC62828)
    Surface(
        modifier = Modifier.fillMaxWidth().height(108.dp),
        shape = RoundedCornerShape(16.dp),
        color = if (enabled) Color(0xFFE8F5E9) else Color(0xFFFFEBEE),
        border = BorderStroke(2.dp, accent)
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.AccountBalance, null, Modifier.size(42.dp), accent)
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                Text("Fiscalizare Mirivo", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text(if (enabled) "ACTIVĂ" else "DEZACTIVATĂ", color = accent, fontWeight = FontWeight.Bold)
                Text("Setarea rămâne salvată pe acest POS", color = Color.Gray, fontSize = 13.sp)
            }
            // The button label names the action a tap would take, which is the opposite of the
            // current state.
            Button(
                onClick = onToggle,
                modifier = Modifier.height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) { Text(if (enabled) "Dezactivează" else "Activează") }
        }
    }
}

@Composable
private fun AdminCard(action: AdminAction) {
    // The whole 150dp surface is clickable and calls the action's onClick, so a tap anywhere on
    // the tile triggers it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clickable { action.onClick() },
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                action.icon,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(action.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(action.subtitle, color = Color.Gray, fontSize = 13.sp)
        }
    }
}

@Composable
private fun AmefAgentCard(enabled: Boolean, paired: Boolean, agentId: Long) {
    // Both flags must hold for the green "ready" look. Enabled but unpaired gives the pending
    // text, and disabled gives the disabled text even when a token is present. For example,
    // enabled=false with paired=true shows the disabled message in grey.
    val ready = enabled && paired
    val accent = if (ready) Color(0xFF168A45) else Color(0xFF64748B)
    Surface(
        modifier = Modifier.fillMaxWidth().height(84.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, accent.copy(alpha = .45f))
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.CloudSync, null, Modifier.size(36.dp), accent)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "S21 Fiscal Agent — AMEF",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // agentId is shown only in the ready branch, so its value does not matter in the
                // other two states.
                Text(
                    if (ready) "Conectat la portal.example • Agent $agentId"
                    else if (enabled) "Activare în așteptare din Financiar S21"
                    else "Dezactivat pentru acest POS",
                    color = accent,
                    fontSize = 13.sp
                )
            }
        }
    }
}
