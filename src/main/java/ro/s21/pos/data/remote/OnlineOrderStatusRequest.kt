/*
 * Pairs a status string with an optional reason, which is null unless given.
 */
package ro.s21.pos.data.remote

data class OnlineOrderStatusRequest(
    val status: String,
    val reason: String? = null
)
