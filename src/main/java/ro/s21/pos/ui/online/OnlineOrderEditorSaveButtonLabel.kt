/*
 * Fills the editor's save button row: a spinner while the shared editor state reports a save in
 * progress, otherwise a save icon, then a fixed label that shows in both cases.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OnlineOrderEditorSaveButtonLabel(private val state: OnlineOrderEditorState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (state.isSaving) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // Null description because the text label beside it already names the action.
            Icon(Icons.Default.Save, null, Modifier.size(18.dp))
        }
        Spacer(Modifier.width(5.dp))
        Text("SALVEAZĂ")
    }
}
