/*
 * Shows a payment-success confirmation with the order number, one status card per printer, a
 * manual return button and an automatic return after a four-second countdown. Each printer status
 * is a plain string taken from the caller, unless the shared PrinterStatusTracker reports
 * something other than "IDLE". PrintStatusCard turns a status into a border and dot colour.
 * sunmiSubtitle and fiscalSubtitle turn the same status into a caption. BoxWithConstraints reads
 * the available space and scales padding, sizes and fonts. The button and the timer both leave the
 * screen the same way, by calling onDone.
 */
package ro.s21.pos.ui.cart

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ro.s21.pos.printer.PrinterStatusTracker
import ro.s21.pos.ui.pos.posBackground
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

/**
 * sunmiStatus and fiscalStatus are only fallbacks while the tracker stays "IDLE". onDone can run
 * more than once: on every button tap and again when the countdown finishes.
 */
@Composable
fun SuccessScreen(
    orderNumber: String,
    sunmiStatus: String,
    fiscalStatus: String,
    onDone: () -> Unit
) {
    // Starting at 4 gives about four seconds before onDone runs. The label shows 4, 3, 2, 1 and
    // then 0 just before the call.
    val countdown = remember { mutableIntStateOf(4) }
    // Both tracker values are collected as StateFlows, so a status change from the printers
    // recomposes the cards while the screen is shown. Collection pauses while the lifecycle is
    // below STARTED.
    val trackedSunmiStatus by PrinterStatusTracker.sunmiStatus.collectAsStateWithLifecycle()
    val trackedFiscalStatus by PrinterStatusTracker.fiscalStatus.collectAsStateWithLifecycle()

    // Live tracker state wins over the passed-in status once it leaves IDLE
    val effectiveSunmiStatus = if (trackedSunmiStatus != "IDLE") trackedSunmiStatus else sunmiStatus
    // If the tracker is "IDLE" and the caller passes "DISABLED", the fiscal card shows "DISABLED".
    // That gives a grey border and "Fiscalizarea este dezactivată". Once the tracker moves to
    // "PRINTING", the tracker value replaces the passed one.
    val effectiveFiscalStatus = if (trackedFiscalStatus != "IDLE") trackedFiscalStatus else fiscalStatus

    // Count down once per second, then return home automatically
    LaunchedEffect(Unit) {
        // Keying the effect on Unit keeps recomposition from restarting the loop. If the screen
        // leaves composition, the pending delay is cancelled and onDone is not called from here.
        while (countdown.intValue > 0) {
            // Because the wait comes before the decrement, the label shows the starting value for
            // the first full second.
            delay(1000)
            // Each write to the int state recomposes the countdown label below. Nothing else in
            // the layout reads it.
            countdown.intValue = countdown.intValue - 1
        }
        // Reached only after the count hits zero. The button below does not stop this loop, so if
        // onDone keeps the screen composed, onDone is called again here.
        onDone()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(posBackground)
    ) {
        // The two flags are independent. An 800×600 dp window is compact because its height is
        // under 650, and is also a tablet because it is at least 760 wide and landscape. It gets
        // small paddings with the wider card limit.
        val isCompact = maxWidth < 600.dp || maxHeight < 650.dp
        val isTablet = maxWidth >= 760.dp && maxWidth > maxHeight
        // A lazy list with a single item lets the card scroll on short screens, where it might not
        // fit. Center arrangement keeps it vertically centred when there is room.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = if (isCompact) 16.dp else 40.dp, vertical = if (isCompact) 16.dp else 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = if (isTablet) 760.dp else 430.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    shape = RoundedCornerShape(34.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 14.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(if (isCompact) 22.dp else 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(if (isCompact) 84.dp else 104.dp)
                                .clip(CircleShape)
                                .background(posGreen.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = posGreen,
                                modifier = Modifier.size(if (isCompact) 58.dp else 72.dp)
                            )
                        }
                        Spacer(Modifier.height(if (isCompact) 16.dp else 22.dp))
                        Text(
                            "Plată reușită!",
                            fontSize = if (isCompact) 23.sp else 26.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Comanda $orderNumber a fost procesată",
                            color = Color(0xFF667A88),
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(if (isCompact) 18.dp else 24.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Both cards take weight 1f, so they split the row's width equally
                            // after the 10 dp gap. Each card shows the effective status, never the
                            // raw parameter.
                            PrintStatusCard(
                                title = "Imprimantă comandă",
                                subtitle = sunmiSubtitle(effectiveSunmiStatus),
                                status = effectiveSunmiStatus,
                                modifier = Modifier.weight(1f)
                            )
                            PrintStatusCard(
                                title = "Imprimantă fiscală",
                                subtitle = fiscalSubtitle(effectiveFiscalStatus),
                                status = effectiveFiscalStatus,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        Spacer(Modifier.height(if (isCompact) 18.dp else 26.dp))
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                            shape = RoundedCornerShape(16.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                        ) {
                            Text(
                                "Numărul comenzii: $orderNumber",
                                color = posNavy,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)
                            )
                        }
                        Spacer(Modifier.height(if (isCompact) 18.dp else 24.dp))
                        Button(
                            onClick = onDone,
                            colors = ButtonDefaults.buttonColors(containerColor = posNavy),
                            shape = RoundedCornerShape(18.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                        ) {
                            Text("Înapoi acasă", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(12.dp))
                        // Reading countdown.intValue here is what ties this label to the
                        // LaunchedEffect loop above.
                        Text(
                            "Redirecționare automată în ${countdown.intValue}s",
                            color = Color(0xFF667A88),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one bordered tile whose border and leading dot share a colour chosen from the status
 * string. The caption comes ready-made from the caller.
 */
@Composable
internal fun PrintStatusCard(title: String, subtitle: String, status: String, modifier: Modifier) {
    // "READY" and "PRINTING" share the amber colour. "ERROR", "IDLE" and any unrecognised string
    // all fall to red. A status of "READY" therefore shows amber with whatever caption the
    // subtitle function picks for it.
    val color = when (status) {
        "SUCCESS" -> posGreen
        "PRINTING" -> Color(0xFFE28A00)
        "READY" -> Color(0xFFE28A00)
        "DISABLED" -> Color(0xFF738592)
        else -> Color(0xFFB3261E)
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.5.dp, color)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The empty content lambda leaves just an 11 dp filled circle used as a status dot.
            Surface(modifier = Modifier.size(11.dp), shape = CircleShape, color = color) {}
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, color = posNavy, fontWeight = FontWeight.Black)
                Text(subtitle, color = Color(0xFF667A88), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Only SUCCESS, PRINTING and ERROR get their own text. "DISABLED", "READY", "IDLE" and anything
 * else all read "Imprimantă neconfigurată". For example, a disabled order printer gets a grey tile
 * with this caption.
 */
internal fun sunmiSubtitle(status: String): String = when (status) {
    "SUCCESS" -> "Comanda a fost imprimată"
    "PRINTING" -> "Se imprimă..."
    "ERROR" -> "Eroare imprimantă comandă"
    else -> "Imprimantă neconfigurată"
}

/**
 * Unlike sunmiSubtitle, this one has a dedicated "DISABLED" caption. The fallback "Așteptare"
 * covers "IDLE", "READY" and unknown values. The colour for those still comes from
 * PrintStatusCard, so "IDLE" shows red with this caption.
 */
internal fun fiscalSubtitle(status: String): String = when (status) {
    "SUCCESS" -> "Bon fiscal emis cu succes"
    "PRINTING" -> "Se emite bonul fiscal..."
    "ERROR" -> "Eroare la fiscalizare"
    "DISABLED" -> "Fiscalizarea este dezactivată"
    else -> "Așteptare"
}
