package ro.s21.pos.ui.kds

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.emptySet
import ro.s21.pos.R
import ro.s21.pos.data.remote.DisplayOrderData
import ro.s21.pos.ui.theme.S21Brand

// Customer-facing display: a heading with the brand logo, then the preparing and ready order columns.
@Composable
private fun CustomerDisplay(preparing: List<DisplayOrderData>, ready: List<DisplayOrderData>, highlightedReady: Set<Int>) {
    Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Weight 1f gives the heading text all width not taken by the fixed 72dp logo, which
            // keeps the logo at the right edge.
            Column(Modifier.weight(1f)) {
                Text("Comenzile tale", color = Color.White, fontSize = 31.sp, fontWeight = FontWeight.Black)
                Text("Urmărește numărul primit la finalizarea comenzii.", color = S21Brand.muted, fontSize = 14.sp)
            }
            Image(
                painter = painterResource(R.drawable.s21_all_in_one_brand),
                contentDescription = null,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)),
            )
        }
        Spacer(Modifier.height(18.dp))
        // Both columns take weight 1f, so they split the remaining width equally after the 22dp
        // gap and fill the height left below the heading.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // The preparing column always gets an empty highlight set, so only ready orders listed
            // in highlightedReady can be highlighted.
            DisplayColumn("ÎN PREPARARE", preparing, S21Brand.amber, emptySet(), Modifier.weight(1f))
            DisplayColumn("GATA DE RIDICARE", ready, S21Brand.mint, highlightedReady, Modifier.weight(1f))
        }
    }
}
