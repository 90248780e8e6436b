package ro.s21.pos

import ro.s21.pos.runtime.PosRuntimeState

/**
 * Same action as PosStandbyDismissCallback, as a separate callback instance.
 */
private class ScreensaverDismissCallback : () -> Unit {
    override fun invoke() = PosRuntimeState.markInteraction()
}
