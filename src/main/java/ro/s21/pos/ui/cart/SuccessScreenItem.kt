/*
 * Builds the sale-confirmation content of a lazy list item: a green check circle, the headline,
 * the order number, two print status cards, a countdown line and a "new sale" button. The compact
 * flag shrinks sizes and spacing, and the wide flag picks the card layout. The countdown state is
 * only read here, in two places. Whatever changes it elsewhere makes both the countdown line and
 * the button label recompose.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy
import ro.s21.pos.ui.pos.posCyan

/**
 * Emits its pieces directly, with no wrapping layout of its own, so how they are arranged depends
 * on the caller's item content.
 */
@Composable
private fun LazyItemScope.SuccessScreenItem(
    compact: Boolean,
    orderNumber: String,
    wide: Boolean,
    onHome: () -> Unit,
    finalSunmi: String,
    finalFiscal: String,
    countdown: MutableIntState,
) {
    // The circle is 72 dp when compact and 100 dp otherwise, and the check icon inside is sized to
    // match.
    Surface(
        modifier = Modifier.size(if (compact) 72.dp else 100.dp),
        shape = CircleShape,
        color = posGreen,
    ) { SuccessCheckmark(compact) }

    Spacer(Modifier.height(if (compact) 12.dp else 20.dp))

    Text(
        "Vânzare înregistrată!",
        color = posNavy,
        fontSize = if (compact) 26.sp else 36.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )

    Text(
        "Comanda #$orderNumber",
        color = posCyan,
        fontSize = if (compact) 24.sp else 38.sp,
        fontWeight = FontWeight.Black,
    )

    Spacer(Modifier.height(if (compact) 14.dp else 24.dp))
    // Wide screens show both print status cards side by side; otherwise they are stacked.
    if (wide) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each card gets the raw status string plus a subtitle derived from it. At a fixed 300
            // dp each, the row is 300 + 12 + 300 = 612 dp wide.
            PrintStatusCard("Bon comandă", sunmiSubtitle(finalSunmi), finalSunmi, Modifier.width(300.dp))
            PrintStatusCard("Fiscal Mirivo", fiscalSubtitle(finalFiscal), finalFiscal, Modifier.width(300.dp))
        }
    } else {
        // widthIn comes before fillMaxWidth, so the column fills the available width but is capped
        // at 520 dp. On a 400 dp parent it is 400 dp wide, and on an 800 dp parent it is 520 dp.
        Column(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PrintStatusCard("Bon comandă", sunmiSubtitle(finalSunmi), finalSunmi, Modifier.fillMaxWidth())
            PrintStatusCard("Fiscal Mirivo", fiscalSubtitle(finalFiscal), finalFiscal, Modifier.fillMaxWidth())
        }
    }

    Spacer(Modifier.height(if (compact) 16.dp else 28.dp))

    // Reads intValue during composition, so the text updates whenever the countdown state changes.
    Text("Revenire automată în ${countdown.intValue} secunde", color = Color(0xFF6A7E8B), textAlign = TextAlign.Center)

    Spacer(Modifier.height(10.dp))

    // onHome runs here only on a tap, since nothing in this code calls it when the countdown runs
    // out.
    Button(
        onClick = onHome,
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = posNavy),
    ) { SuccessButtonLabel(countdown) }
}

/** White check mark centred in the green circle. */
@Composable
private fun SuccessCheckmark(compact: Boolean) {
    // fillMaxSize stretches the box over the whole circle, so Center places the icon in its
    // middle. The null content description leaves the icon silent for accessibility, and the
    // headline text carries the meaning.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(if (compact) 44.dp else 62.dp))
    }
}

/** The button's label with the seconds left. */
@Composable
private fun SuccessButtonLabel(countdown: MutableIntState) {
    // Shows the same countdown value as the line above the button, so both numbers always match.
    Text("Vânzare nouă (${countdown.intValue})", fontSize = 16.sp, fontWeight = FontWeight.Black)
}
