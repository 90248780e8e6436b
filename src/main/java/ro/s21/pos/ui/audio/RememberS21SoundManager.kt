/*
 * Gives a composition one S21SoundManager built on the application context, and releases it when
 * the composable leaves the composition.
 */
package ro.s21.pos.ui.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberS21SoundManager(): S21SoundManager {
    val context = LocalContext.current.applicationContext
    val manager = remember(context) { S21SoundManager(context) }
    DisposableEffect(manager) {
        onDispose {
            manager.release()
        }
    }
    return manager
}
