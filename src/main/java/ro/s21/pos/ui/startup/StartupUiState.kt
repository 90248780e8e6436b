/*
 * Holds the immutable state the startup screen renders: a progress fraction, the current step
 * label, completion, error, warning, pairing status and chosen device role.
 */
package ro.s21.pos.ui.startup

import ro.s21.pos.data.local.DeviceRole

data class StartupUiState(
    val progress: Float = 0f,
    val currentStep: String = "Inițializare...",
    val isFinished: Boolean = false,
    val error: String? = null,
    val warning: String? = null,
    val isPaired: Boolean = false,
    val selectedRole: DeviceRole? = null
)
