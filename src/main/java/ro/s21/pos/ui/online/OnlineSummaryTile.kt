package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds every argument of a summary tile so its content can be called later from a composable;
 * all values go to OnlineSummaryTileContent in the same order.
 */
internal class OnlineSummaryTile(private val scope: RowScope, private val title: String, private val subtitle: String, private val icon: ImageVector, private val tint: Long, private val label: String, private val enabled: Boolean, private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        OnlineSummaryTileContent(scope, title, subtitle, icon, tint, label, enabled, onClick)
    }
}
