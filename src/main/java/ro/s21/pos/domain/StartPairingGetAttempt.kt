/*
 * Unpacks the pairing request into the same five fields and passes them to startPairingGet,
 * leaving the raw response for the caller to interpret.
 */
package ro.s21.pos.domain

import okhttp3.ResponseBody
import retrofit2.Response
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.StartPairingRequest

suspend fun startPairingGetAttempt(request: StartPairingRequest): Response<ResponseBody> =
    ApiClient.api.startPairingGet(
        request.code,
        request.device_uid,
        request.device_name,
        request.device_type,
        request.app_version
    )
