/*
 * Records every pointer event as a user interaction and never returns until the pointer-input
 * coroutine is cancelled.
 */
package ro.s21.pos

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import ro.s21.pos.runtime.PosRuntimeState

internal suspend fun PointerInputScope.trackPointerInteractions() {
    awaitPointerEventScope {
        while (true) {
            // The Final pass delivers each event after child handlers have seen it.
            awaitPointerEvent(PointerEventPass.Final)
            PosRuntimeState.markInteraction()
        }
    }
}
