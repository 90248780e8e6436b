/*
 * Sends the whole pairing request object to startPairing and returns the raw response without
 * parsing it.
 */
package ro.s21.pos.domain

import okhttp3.ResponseBody
import retrofit2.Response
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.StartPairingRequest

suspend fun startPairingAttempt(request: StartPairingRequest): Response<ResponseBody> =
    ApiClient.api.startPairing(request)
