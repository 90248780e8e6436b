package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for Android Compose's AndroidView: builds the view once with [factory] and applies [update] after each
 * composition. Nothing is drawn (the headless host has no Android window; video playback is a renderer). Each touch on
 * its area goes to the view as a MotionEvent and is consumed there, as on Android.
 */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    Box(modifier.pointerInput(view) {
        awaitPointerEventScope {
            var downTime = 0L
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.first()
                val action = when (event.type) {
                    PointerEventType.Press -> MotionEvent.ACTION_DOWN.also { downTime = change.uptimeMillis }
                    PointerEventType.Release -> MotionEvent.ACTION_UP
                    PointerEventType.Move -> MotionEvent.ACTION_MOVE
                    else -> continue
                }
                val motion = MotionEvent.obtain(downTime, change.uptimeMillis, action, change.position.x, change.position.y, 0)
                view.dispatchTouchEvent(motion)
                motion.recycle()
                event.changes.forEach { it.consume() }
            }
        }
    })
}
