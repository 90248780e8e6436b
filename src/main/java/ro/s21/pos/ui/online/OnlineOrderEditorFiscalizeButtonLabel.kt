/*
 * Draws the content of the fiscalize button: a 19dp receipt icon or, while fiscalizing, a white
 * spinner, then a 6dp gap and the bold label.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class OnlineOrderEditorFiscalizeButtonLabel(private val state: OnlineOrderEditorState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While state.isFiscalizing is true a white spinner takes the receipt icon's place at the
        // same 19dp. The label stays visible in both states.
        if (state.isFiscalizing) {
            // White keeps the spinner visible against the orange button that this label sits in.
            CircularProgressIndicator(modifier = Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.ReceiptLong, null, Modifier.size(19.dp))
        }
        // The fixed 6dp gap keeps the label at the same distance whether the icon or the spinner
        // is shown.
        Spacer(Modifier.width(6.dp))
        Text("FISCALIZEAZĂ", fontWeight = FontWeight.Black)
    }
}
