/*
 * Renders the picker that assigns this device a DeviceRole: a branded header, an animated heading
 * and an adaptive grid with one card per DeviceRole entry. Three remembered states drive it.
 * entered starts the entrance animations, selected highlights the last tapped card, and
 * confirmRole, when non-null, shows the confirmation dialog. Tapping a card sets both selected and
 * confirmRole. The dialog's confirm button clears confirmRole and then calls onRoleSelected, while
 * dismissing only clears confirmRole, so the card stays highlighted. RoleSelectorHeading and
 * RoleCard hold no state of their own and take everything from the screen.
 */
package ro.s21.pos.ui.roles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.theme.S21Brand

/**
 * Tapping a card only marks it and opens a confirmation dialog. onRoleSelected runs only from the
 * dialog's confirm button.
 */
@Composable
fun RoleSelectorScreen(onRoleSelected: (DeviceRole) -> Unit) {
    // Stays set after the dialog closes, so the last tapped card keeps its highlight until another
    // card is tapped.
    var selected by remember { mutableStateOf<DeviceRole?>(null) }
    // Kept apart from selected so that closing the dialog hides it without removing the card's
    // highlight; null means no dialog.
    var confirmRole by remember { mutableStateOf<DeviceRole?>(null) }
    // False on first composition so the hero image and the heading start from their initial
    // values; only the effect below sets it to true.
    var entered by remember { mutableStateOf(false) }
    val sound = rememberS21SoundManager()

    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition; the 80 ms delay after the play call lets the first frame draw at the start
    // values before the animations begin.
    LaunchedEffect(Unit) {
        sound.play(S21Sound.STARTUP, 0.78f)
        delay(80)
        entered = true
    }
    // Both start moving when entered turns true: scale goes from 0.78 to 1 over 650 ms and alpha
    // from 0 to 1 over 520 ms, so the fade ends before the growth.
    val heroScale by animateFloatAsState(if (entered) 1f else 0.78f, tween(650), label = "heroScale")
    val heroAlpha by animateFloatAsState(if (entered) 1f else 0f, tween(520), label = "heroAlpha")

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF17254B), S21Brand.Ink), radius = 1700f))
    ) {
        // A width breakpoint read from the constraints: a 600 dp window is compact and gets the
        // smaller logo, text, paddings and 270 dp minimum grid columns, while a 1024 dp window
        // gets the wide values.
        val compact = maxWidth < 760.dp
        // Composed first in the box, so the Column below is drawn over it from the top edge rather
        // than placed under it.
        Box(Modifier.fillMaxWidth().height(6.dp).background(S21Brand.SpectrumBrush))
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = if (compact) 18.dp else 34.dp, vertical = 17.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.s21_all_in_one_brand),
                    contentDescription = "S21 Ro All-In-One",
                    modifier = Modifier.size(if (compact) 74.dp else 94.dp).graphicsLayer {
                        // The animated values are read inside the graphicsLayer block, so each
                        // animation frame updates the layer at draw time without recomposing the
                        // Image.
                        scaleX = heroScale; scaleY = heroScale; alpha = heroAlpha
                    }.clip(RoundedCornerShape(24.dp))
                )
                Spacer(Modifier.width(18.dp))
                // weight(1f) takes the leftover width, which keeps the tag at the right end of the
                // row.
                Column(Modifier.weight(1f)) {
                    Text("S21 Ro All-In-One", color = Color.White, fontSize = if (compact) 27.sp else 38.sp, fontWeight = FontWeight.Black)
                    Text(
                        "Un singur sistem. Toată locația conectată.",
                        color = S21Brand.Muted,
                        fontSize = if (compact) 13.sp else 17.sp
                    )
                }
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.07f),
                    border = androidx.compose.foundation.BorderStroke(1.dp, S21Brand.Cyan.copy(alpha = 0.25f))
                ) {
                    Text(
                        "v2.1".uppercase(),
                        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        color = S21Brand.Cyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Takes no space until entered is true, so the grid starts directly under the header
            // and moves down once the heading appears.
            AnimatedVisibility(entered, enter = fadeIn(tween(450)) + scaleIn(tween(500), initialScale = 0.94f)) {
                RoleSelectorHeading(compact = compact)
            }

            // Adaptive fits as many columns of at least the given width as the space allows. For
            // example, 1200 dp minus 60 dp of padding leaves 1140 dp, and (1140 + 18) / (350 + 18)
            // gives three columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (compact) 270.dp else 350.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = if (compact) 14.dp else 30.dp, top = 14.dp, end = if (compact) 14.dp else 30.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Keyed by enum name so that each card keeps its own animation state across
                // recompositions.
                items(DeviceRole.entries, key = { it.name }) { role ->
                    RoleCard(role, selected == role) {
                        // Setting both marks the card and opens the dialog in the same tap.
                        selected = role
                        confirmRole = role
                    }
                }
            }
        }
    }

    // The role is captured from confirmRole here, so the confirm button passes the same role the
    // dialog names.
    confirmRole?.let { role ->
        val visual = role.visual()
        // Confirm clears confirmRole before calling onRoleSelected, so the dialog closes even if
        // the caller keeps this screen composed. A tap outside, the back action and the cancel
        // button only clear it.
        AlertDialog(
            onDismissRequest = { confirmRole = null },
            confirmButton = {
                Button(
                    onClick = {
                        confirmRole = null
                        onRoleSelected(role)
                    },
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = visual.accent, contentColor = S21Brand.Ink)
                ) { Text("Configurează", fontWeight = FontWeight.Black) }
            },
            dismissButton = { TextButton(onClick = { confirmRole = null }) { Text("Anulează") } },
            icon = { Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(42.dp), tint = visual.accent) },
            title = { Text("Configurezi dispozitivul ca ${role.displayName}?", fontWeight = FontWeight.Black) },
            text = {
                Text("Se generează codul de asociere pentru rolul ${role.shortName}. Locația, secția sau ecranul se aleg din Restaurant S21.")
            },
            containerColor = S21Brand.Panel,
            titleContentColor = Color.White,
            textContentColor = S21Brand.Muted
        )
    }
}

/**
 * The heading above the role grid: what to choose and what follows the choice.
 */
@Composable
private fun RoleSelectorHeading(compact: Boolean) {
    // Uses the same horizontal paddings as the header row, so the heading lines up with the logo
    // in both layouts.
    Column(Modifier.fillMaxWidth().padding(horizontal = if (compact) 18.dp else 34.dp, vertical = 6.dp)) {
        Text("Alege rolul dispozitivului", color = Color.White, fontSize = if (compact) 21.sp else 26.sp, fontWeight = FontWeight.Black)
        Text(
            "După confirmare se generează codul de asociere pentru Restaurant S21.",
            color = S21Brand.Muted,
            fontSize = if (compact) 13.sp else 15.sp
        )
    }
}

/**
 * Shows one role card. Its selected flag only changes the styling: a 3 dp border in the role's
 * accent and secondary colours, a deeper shadow, a 2.5% scale-up, a check icon and the label.
 * onClick is the only way a tap is reported.
 */
@Composable
private fun RoleCard(role: DeviceRole, selected: Boolean, onClick: () -> Unit) {
    val visual = role.visual()
    // Uses the default spring, not a tween, so a card that loses selection eases back to 1.
    val scale by animateFloatAsState(if (selected) 1.025f else 1f, label = "roleScale")
    val border = BorderStroke(
        width = if (selected) 3.dp else 1.dp,
        brush = if (selected) Brush.linearGradient(listOf(visual.accent, visual.secondary))
        else Brush.linearGradient(listOf(Color.White.copy(alpha = 0.10f), Color.White.copy(alpha = 0.04f)))
    )

    // Scaling in graphicsLayer does not change the measured 286 dp size, so a selected card grows
    // into the 18 dp gaps without moving the other cells.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(286.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(elevation = if (selected) 18.dp else 5.dp, shape = RoundedCornerShape(26.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(26.dp),
        color = S21Brand.Panel,
        border = border
    ) {
        Column(Modifier.fillMaxSize()) {
            // The 8 dp padding comes before the clip, so the photo sits inset inside the card with
            // its own rounded corners.
            Box(Modifier.fillMaxWidth().height(165.dp).padding(8.dp).clip(RoundedCornerShape(20.dp))) {
                Image(painterResource(visual.image), role.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Drawn over the photo, this gradient darkens its lower part toward the panel
                // colour. The badge and check icon come later in the box and are drawn on top of
                // it.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, S21Brand.Ink.copy(alpha = 0.78f)))))
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(11.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = visual.accent
                ) { Text(visual.badge, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = S21Brand.Ink, fontSize = 11.sp, fontWeight = FontWeight.Black) }
                // The icon is absent unless the card is selected, so only one card shows it at a
                // time.
                if (selected) {
                    Icon(
                        Icons.Default.CheckCircle,
                        null,
                        Modifier.align(Alignment.TopEnd).padding(13.dp).size(30.dp),
                        tint = Color.White
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(role.displayName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    // maxLines = 2 keeps a long description within the fixed card height.
                    Text(role.description, color = S21Brand.Muted, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 2)
                }
                Surface(shape = RoundedCornerShape(14.dp), color = visual.accent.copy(alpha = 0.14f)) {
                    Text(role.shortName, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = visual.accent, fontSize = 12.sp, fontWeight = FontWeight.Black)
                }
            }
            // Right-aligned status line: faint white text as a tap hint when unselected, and text
            // in the role's accent colour when selected.
            Text(
                if (selected) "SELECTAT" else "ATINGE PENTRU A ALEGE",
                Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                color = if (selected) visual.accent else Color.White.copy(alpha = 0.32f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.8.sp,
                textAlign = TextAlign.End
            )
        }
    }
}
