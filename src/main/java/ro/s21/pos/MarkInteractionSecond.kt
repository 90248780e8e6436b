package ro.s21.pos

import ro.s21.pos.runtime.PosRuntimeState

/**
 * Same action as MarkInteractionFirst, as a separate callback instance.
 */
private class MarkInteractionSecond : () -> Unit {
    override fun invoke() = PosRuntimeState.markInteraction()
}
