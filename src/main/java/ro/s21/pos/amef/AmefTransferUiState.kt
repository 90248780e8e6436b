/*
 * Immutable snapshot of a transfer's status; defaults describe an idle transfer with no error.
 */
package ro.s21.pos.amef

data class AmefTransferUiState(
    val running: Boolean = false,
    val progress: Int = 0,
    val title: String = "",
    val message: String = "",
    val error: String? = null,
)
