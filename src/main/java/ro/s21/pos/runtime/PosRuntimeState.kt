/*
 * Tracks whether the app is idle and when the user last interacted; markInteraction and
 * setIdle(false) both clear the idle flag and reset the timestamp.
 */
package ro.s21.pos.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PosRuntimeState {
    private val _isIdle = MutableStateFlow(false)
    val isIdle: StateFlow<Boolean> = _isIdle

    @Volatile
    private var lastInteractionAt = System.currentTimeMillis()

    fun markInteraction() {
        lastInteractionAt = System.currentTimeMillis()
        _isIdle.value = false
    }

    fun setIdle(idle: Boolean) {
        _isIdle.value = idle
        if (!idle) {
            lastInteractionAt = System.currentTimeMillis()
        }
    }

    fun inactivityMillis(now: Long = System.currentTimeMillis()): Long {
        // Clamped so that a clock step backwards gives 0 rather than a negative duration.
        return (now - lastInteractionAt).coerceAtLeast(0L)
    }
}
