/*
 * Builds the pairing screen as a single lazy-list item: brand logo, headline, explanatory text, an
 * instructions card, the code panel and a version footer. Every branch keys off whether `uiState`
 * is `PairingUiState.Paired`. Before pairing, the text names the role and the instructions card is
 * shown. Once paired, the instructions disappear, the texts switch to a confirmation, the code
 * panel border turns mint, and the logo takes the success animation values. `compact` only picks
 * smaller sizes and spacings.
 */
package ro.s21.pos.ui.pairing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.roles.RoleVisual
import ro.s21.pos.ui.theme.S21Brand

/**
 * The caller supplies the animation values (`successScale`, `successAlpha`) and the `viewModel`;
 * they are only passed through or applied here.
 */
@Composable
internal fun LazyItemScope.PairingContent(
    compact: Boolean,
    uiState: PairingUiState,
    successScale: Float,
    successAlpha: Float,
    role: DeviceRole,
    visual: RoleVisual,
    viewModel: PairingViewModel
) {
    val logoPainter = painterResource(R.drawable.s21_all_in_one_brand)
    // For example, a compact layout gets a 92.dp logo and a regular one gets 118.dp. Text sizes
    // and spacers below use the same switch.
    val logoSize = if (compact) 92.dp else 118.dp

    Image(
        painter = logoPainter,
        contentDescription = "S21 Ro All-In-One",
        modifier = Modifier
            .size(logoSize)
            .graphicsLayer {
                // The success animation only applies once the device is paired
                if (uiState is PairingUiState.Paired) {
                    // Outside the paired state, the layer keeps its default scale of 1 and alpha
                    // of 1, so the logo draws unchanged. Applying these in `graphicsLayer` avoids
                    // a relayout on each animation frame.
                    scaleX = successScale
                    scaleY = successScale
                    alpha = successAlpha
                }
            }
    )

    Spacer(Modifier.height(if (compact) 12.dp else 18.dp))
    Text(
        if (uiState is PairingUiState.Paired) "Dispozitiv conectat" else "Asociază " + role.displayName,
        color = Color.White,
        fontSize = if (compact) 27.sp else 38.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center
    )
    // Before pairing, the text shows `role.apiValue` as the type the portal will see and appends
    // `roleAssignmentSuffix(role)`. It is capped at 720.dp wide so long lines wrap on large
    // screens.
    Text(
        if (uiState is PairingUiState.Paired) {
            "S21 Ro All-In-One a primit configurația și deschide interfața " + role.shortName + "."
        } else {
            "Restaurant S21 va vedea codul ca tip „" + role.apiValue + "” și îi va atribui locația" + roleAssignmentSuffix(role) + "."
        },
        modifier = Modifier.widthIn(max = 720.dp).padding(top = 7.dp, bottom = if (compact) 14.dp else 22.dp),
        color = S21Brand.Muted,
        fontSize = if (compact) 13.sp else 17.sp,
        textAlign = TextAlign.Center
    )

    // The instructions card and its trailing spacer both belong to the unpaired state only. Once
    // paired, the code panel sits directly under the text.
    if (uiState !is PairingUiState.Paired) {
        Surface(
            shape = RoundedCornerShape(25.dp),
            color = S21Brand.Panel,
            border = BorderStroke(1.dp, visual.accent.copy(alpha = 0.42f)),
            shadowElevation = 10.dp
        ) {
            PairingInstructionsContent(visual = visual, role = role, compact = compact)
        }
        Spacer(Modifier.height(if (compact) 14.dp else 20.dp))
    }

    // This panel is shown in both states. Its border is mint at 0.62 alpha when paired, otherwise
    // the role accent at 0.38 alpha.
    Surface(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = S21Brand.Panel,
        border = BorderStroke(1.dp, if (uiState is PairingUiState.Paired) S21Brand.Mint.copy(alpha = 0.62f) else visual.accent.copy(alpha = 0.38f)),
        shadowElevation = 9.dp
    ) {
        // The same animation values used on the logo are forwarded, so the panel can animate with
        // it.
        PairingCodePanel(compact, visual, viewModel, uiState, successScale, successAlpha)
    }

    // The version label is a fixed literal, not read from build settings.
    Text(
        "S21 Ro All-In-One v1.1.4-CUSTOM-KIOSK-VIDEO",
        modifier = Modifier.padding(top = 14.dp),
        color = Color(0xFF7E96A9),
        fontSize = 12.sp
    )
}

/**
 * Only step 1 varies, showing `role.apiValue`. The text sizes are fixed and do not change with
 * `compact`.
 */
@Composable
private fun PairingInstructionsContent(
    visual: RoleVisual,
    role: DeviceRole,
    compact: Boolean
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 17.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Instrucțiuni rapide",
            color = visual.accentSoft,
            fontWeight = FontWeight.Black,
            fontSize = 21.sp
        )
        Text("1. Pe tabletă, confirmă că tipul generat în portal este „" + role.apiValue + "”.", color = Color(0xFFE5E7EB), fontSize = 14.sp, lineHeight = 19.sp)
        Text("2. În portal, apasă \"Adaugă device\" și tastează fix acest cod.", color = Color(0xFFE5E7EB), fontSize = 14.sp, lineHeight = 19.sp)
        Text("3. Salvează device-ul, setează loyalty tier și deschide locația potrivită.", color = Color(0xFFE5E7EB), fontSize = 14.sp, lineHeight = 19.sp)
    }
}
