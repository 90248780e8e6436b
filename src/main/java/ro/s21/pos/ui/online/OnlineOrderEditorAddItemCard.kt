/*
 * Wraps the online order editor's add-item form in a rounded, bordered surface so it can sit as
 * one item of a lazy list. The four text states belong to the caller and pass straight through, so
 * typed values outlive this card.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ro.s21.pos.ui.pos.posBackground

/**
 * The callback is typed String, Int, Double, Double, so text must be converted before it is
 * called.
 */
internal class OnlineOrderEditorAddItemCard(private val onAddItem: (String, Int, Double, Double) -> Unit, private val newName: MutableState<String>, private val newQty: MutableState<String>, private val newPrice: MutableState<String>, private val newVat: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = posBackground,
            border = BorderStroke(1.dp, Color(0xFFD5E3E8))
        ) {
            // The form object is built on each composition and invoked at once.
            OnlineOrderEditorAddItemForm(onAddItem, newName, newQty, newPrice, newVat)()
        }
    }
}
