/*
 * Pairing reply: a success flag plus optional message, status, code and poll delay in seconds.
 */
package ro.s21.pos.data.remote

data class StartPairingResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val code: String? = null,
    val poll_after_seconds: Int? = null
)
