package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds every argument so the content can run later as a (Composer, Int) function; all nine values
 * go to onlineOrdersScreenLambda in the same order.
 */
class OnlineOrdersScreenExternalSyntheticLambda3(private val scope: RowScope, private val title: String, private val subtitle: String, private val icon: ImageVector, private val tint: Long, private val label: String, private val enabled: Boolean, private val onClick: Function1<Boolean, Unit>, private val index: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        onlineOrdersScreenLambda(scope, title, subtitle, icon, tint, label, enabled, onClick, index, composer, changed)
    }
}
