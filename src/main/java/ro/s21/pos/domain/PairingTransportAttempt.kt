/*
 * Passes the fixed action start and the request's five fields, one by one, to pairingTransport,
 * returning the raw response body unparsed.
 */
package ro.s21.pos.domain

import okhttp3.ResponseBody
import retrofit2.Response
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.StartPairingRequest

suspend fun pairingTransportAttempt(request: StartPairingRequest): Response<ResponseBody> =
    ApiClient.api.pairingTransport(
        "start",
        request.code,
        request.device_uid,
        request.device_name,
        request.device_type,
        request.app_version
    )
