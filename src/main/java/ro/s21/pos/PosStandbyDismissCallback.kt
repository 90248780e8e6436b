/*
 * A no-argument callback that records a user interaction when invoked.
 */
package ro.s21.pos

import ro.s21.pos.runtime.PosRuntimeState

private class PosStandbyDismissCallback : () -> Unit {
    override fun invoke() = PosRuntimeState.markInteraction()
}
