/*
 * Renders a fixed-layout status screen for a device that has been paired and given a role. Its
 * text comes from the pairing and role-assignment data, and its colors, artwork, icon and badge
 * come from the role's visual. RoleModuleScreen lays out a header, a row of three StatusChip cards
 * and two side-by-side panels. The private helpers pick role-specific titles and descriptions
 * through when expressions that fall back to generic text for any role they do not list. No state
 * is held: every value is read from the parameters on each composition, and the only actions are
 * the two caller-supplied callbacks.
 */
package ro.s21.pos.ui.roles

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.PairingInfo
import ro.s21.pos.data.local.RoleAssignment

/**
 * Full-screen status view for a paired device in a given role. The back and admin callbacks
 * default to no-ops, so the screen still renders when a caller wires neither.
 */
@Composable
fun RoleModuleScreen(
    role: DeviceRole,
    pairingInfo: PairingInfo,
    roleAssignment: RoleAssignment,
    onBackToPos: () -> Unit = {},
    onAdminAccess: () -> Unit = {},
) {
    // Resolved once per composition, so every accent, border tint, image, icon and badge below
    // comes from the same role visual.
    val visual = role.visual()

    // The vertical gradient runs dark, lighter, dark, so the top and bottom edges match and the
    // middle is slightly brighter.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF061024), Color(0xFF0B1D36), Color(0xFF061024)),
                    ),
                ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title column all the width left after the two icon buttons,
                // which pushes the buttons to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        role.displayName,
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Shown as it is: unlike the location chip below, a blank location name gets
                    // no placeholder here.
                    Text(
                        "${pairingInfo.restaurantName} • ${pairingInfo.locationName}",
                        color = Color(0xFFA8C0D1),
                        fontSize = 14.sp,
                    )
                }
                // Tapping the refresh icon calls onBackToPos. Its tint follows the role accent,
                // while the settings icon next to it stays white.
                IconButton(onClick = onBackToPos) {
                    Icon(Icons.Default.Refresh, contentDescription = "Sincronizare", tint = visual.accent)
                }
                IconButton(onClick = onAdminAccess) {
                    Icon(Icons.Default.Settings, contentDescription = "Ecran administrare", tint = Color.White)
                }
            }

            // Each of the three chips has weight 1f, so they share the width equally with 16dp
            // gaps. Top alignment keeps them level.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This chip always shows the same fixed value and is not derived from pairingInfo.
                StatusChip(
                    label = "PAIRING",
                    value = "ACTIV",
                    accent = visual.accent,
                    modifier = Modifier.weight(1f),
                )
                // ifBlank swaps in the placeholder for empty or whitespace-only names. For
                // example, a location name of "  " shows the placeholder rather than an empty
                // chip.
                StatusChip(
                    label = "LOCAȚIE",
                    value = pairingInfo.locationName.ifBlank { "NEALOCATĂ" },
                    accent = Color(0xFF00E0A4),
                    modifier = Modifier.weight(1f),
                )
                // Label and value come from two parallel when expressions that must stay in step.
                // A production KDS shows its section, signage shows its screen name, and every
                // other role gets a generic module label with a fixed online value.
                StatusChip(
                    label =
                        when (role) {
                            DeviceRole.KDS_PRODUCTION -> "SECȚIE"
                            DeviceRole.SIGNAGE -> "ECRAN"
                            else -> "MODUL"
                        },
                    value =
                        when (role) {
                            // A blank section or screen name falls back to text pointing to the
                            // backoffice, so the chip is never empty before an assignment arrives.
                            DeviceRole.KDS_PRODUCTION -> roleAssignment.sectionName.ifBlank { "DIN BACKOFFICE" }
                            DeviceRole.SIGNAGE -> roleAssignment.screenName.ifBlank { "DIN BACKOFFICE" }
                            else -> "ONLINE"
                        },
                    accent = Color(0xFFFFC928),
                    modifier = Modifier.weight(1f),
                )
            }

            // Column measures unweighted children in order, so fillMaxSize here takes only the
            // height left after the header and chip rows.
            Row(
                modifier = Modifier.fillMaxSize().padding(26.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights 1.2 and 0.8 split the row 60/40 between the artwork and the status
                // panel, after the 22dp gap.
                Surface(
                    modifier = Modifier.weight(1.2f).fillMaxHeight(),
                    shape = RoundedCornerShape(28.dp),
                    color = Color(0xFF0B1730),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f)),
                ) {
                    // Crop fills the panel while keeping the image's aspect ratio, trimming
                    // whichever edges overflow.
                    Image(
                        painter = painterResource(visual.image),
                        contentDescription = role.displayName,
                        modifier = Modifier.fillMaxSize().padding(10.dp),
                        contentScale = ContentScale.Crop,
                    )
                }

                // The border uses the role accent at 45% alpha, stronger than the 10% white border
                // of the image panel beside it.
                Surface(
                    modifier = Modifier.weight(0.8f).fillMaxHeight(),
                    shape = RoundedCornerShape(28.dp),
                    color = Color(0xFF0B1730),
                    border = BorderStroke(1.dp, visual.accent.copy(alpha = 0.45f)),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // A null contentDescription marks this icon as decorative for
                        // accessibility services. The title and text below carry the status.
                        Icon(
                            imageVector = Icons.Default.CloudDone,
                            contentDescription = null,
                            modifier = Modifier.size(58.dp),
                            tint = visual.accent,
                        )
                        Spacer(Modifier.height(18.dp))
                        Text(
                            roleReadyTitle(role),
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(10.dp))
                        // The body text can embed the assignment's section name, so it depends on
                        // roleAssignment as well as on role.
                        Text(
                            roleReadyText(role, roleAssignment),
                            color = Color(0xFFA9BFCE),
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(24.dp))
                        // A rounded pill tinted with the accent at 12% alpha, holding the role
                        // icon and the badge text side by side.
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = visual.accent.copy(alpha = 0.12f),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Icon(
                                    imageVector = visual.icon,
                                    contentDescription = null,
                                    tint = visual.accent,
                                    modifier = Modifier.size(22.dp),
                                )
                                Text(visual.badge, color = Color.White, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A card with a small spaced-out label above a bold value. The caller's modifier goes on the outer
 * Surface, which is how the weights from the chip row reach it.
 */
@Composable
private fun StatusChip(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = Color(0xFF0B1730),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.32f)),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(label, color = Color(0xFF7895AA), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            // maxLines = 1 keeps every chip one line tall, so long location or section names are
            // cut off instead of wrapping.
            Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Roles not listed fall back to the role's display name, so a new DeviceRole still gets a title
 * without a change here.
 */
private fun roleReadyTitle(role: DeviceRole): String =
    when (role) {
        DeviceRole.KDS_PRODUCTION -> "KDS pregătit pentru secția asociată"
        DeviceRole.SIGNAGE -> "Signage pregătit pentru playlist"
        DeviceRole.KDS_EXPEDITOR -> "Expeditor pregătit pentru comenzi"
        DeviceRole.CUSTOMER_DISPLAY -> "Display pregătit pentru clienți"
        else -> role.displayName
    }

/**
 * Only the production KDS branch reads the assignment: it inserts the section name or, when that
 * is blank, a phrase referring to the backoffice selection. The other listed roles get fixed
 * descriptions, and unlisted roles get a short active message.
 */
private fun roleReadyText(role: DeviceRole, assignment: RoleAssignment): String =
    when (role) {
        // The section name is interpolated mid-sentence, so a section called "Grill" reads as part
        // of the text, followed by the three order statuses this screen will show.
        DeviceRole.KDS_PRODUCTION ->
            "După ce Restaurant S21 trimite secția ${assignment.sectionName.ifBlank { "selectată în backoffice" }}, acest ecran va afișa exclusiv produsele acelei secții și statusurile Nouă, În lucru și Gata."
        DeviceRole.SIGNAGE ->
            "Va descărca local meniul, promoțiile și playlistul media atribuit acestui ecran, pentru redare fullscreen inclusiv când internetul cade."
        DeviceRole.KDS_EXPEDITOR ->
            "Va centraliza starea tuturor secțiilor, ambalarea și predarea comenzilor pentru sală, ridicare, delivery propriu și platforme."
        DeviceRole.CUSTOMER_DISPLAY ->
            "Va afișa public doar numerele de comandă În preparare și Gata de ridicare, fără date personale sau informații interne."
        else -> "Modul activ."
    }
