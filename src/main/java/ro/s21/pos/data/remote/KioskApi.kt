/*
 * Declares the Retrofit HTTP endpoints a device uses to pair with the server, fetch its
 * configuration, submit orders and report fiscal results. Pairing sends a claim code plus device
 * UID over one of several transports: JSON POST, plain GET, form POST, the pos_link.php action
 * endpoint or the short-field p.php form. Configuration, order and fiscal calls carry an
 * Authorization header supplied by the caller, and POS and kiosk use separate scripts. Methods
 * returning Response<ResponseBody> leave status checks and body parsing to the caller.
 */
package ro.s21.pos.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface KioskApi {

    @GET("pairing_health.php")
    suspend fun pairingHealth(): Response<ResponseBody>

    /**
     * device_type defaults to "pos", so a kiosk status check must pass its type explicitly.
     */
    @GET("device_claim_status.php")
    suspend fun checkPairingStatus(
        @Query("code") code: String,
        @Query("device_uid") deviceUid: String,
        @Query("device_type") deviceType: String = "pos"
    ): Response<ResponseBody>

    /**
     * Same script as startPairingGet and startPairingForm; this variant sends the request object
     * as the body.
     */
    @POST("device_claim_start.php")
    suspend fun startPairing(
        @Body request: StartPairingRequest
    ): Response<ResponseBody>

    @GET("device_claim_start.php")
    suspend fun startPairingGet(
        @Query("code") code: String,
        @Query("device_uid") deviceUid: String,
        @Query("device_name") deviceName: String,
        @Query("device_type") deviceType: String,
        @Query("app_version") appVersion: String
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("device_claim_start.php")
    suspend fun startPairingForm(
        @Field("code") code: String,
        @Field("device_uid") deviceUid: String,
        @Field("device_name") deviceName: String,
        @Field("device_type") deviceType: String,
        @Field("app_version") appVersion: String
    ): Response<ResponseBody>

    // The "_ts" parameter is a cache buster so intermediaries don't serve stale status replies
    @GET("pos_link.php")
    suspend fun checkPairingStatusLink(
        @Query("action") action: String = "status",
        @Query("code") code: String,
        @Query("device_uid") deviceUid: String,
        @Query("device_type") deviceType: String = "pos",
        @Query("_ts") cacheBuster: Long
    ): Response<ResponseBody>

    /**
     * The caller must pass a new cacheBuster on each call, for example the current time, so each
     * request has a distinct URL.
     */
    @GET("pos_link.php")
    suspend fun startPairingLink(
        @Query("action") action: String = "start",
        @Query("code") code: String,
        @Query("device_uid") deviceUid: String,
        @Query("device_name") deviceName: String,
        @Query("device_type") deviceType: String,
        @Query("app_version") appVersion: String,
        @Query("_ts") cacheBuster: Long
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("p.php")
    suspend fun pairingTransport(
        @Field("a") action: String,
        @Field("c") code: String,
        @Field("u") deviceUid: String,
        @Field("n") deviceName: String = "Sample Terminal",
        @Field("t") deviceType: String = "pos",
        @Field("v") appVersion: String = ""
    ): Response<ResponseBody>

    /**
     * Returns the parsed SyncResponse directly, so a non-2xx reply surfaces as an exception
     * instead of a Response; syncRaw calls the same script and returns the body unparsed.
     */
    @GET("pos_config.php")
    suspend fun sync(
        @Header("Authorization") auth: String
    ): SyncResponse

    @GET("pos_config.php")
    suspend fun syncRaw(
        @Header("Authorization") auth: String
    ): Response<ResponseBody>

    @GET("kiosk_config.php")
    suspend fun syncKioskRaw(
        @Header("Authorization") auth: String
    ): Response<ResponseBody>

    @POST("pos_order.php")
    suspend fun submitOrder(
        @Header("Authorization") auth: String,
        @Body request: OrderRequest
    ): OrderResponse

    @POST("kiosk_order.php")
    suspend fun submitKioskOrder(
        @Header("Authorization") auth: String,
        @Body request: OrderRequest
    ): OrderResponse

    /**
     * The order id travels as a query parameter, while the fiscal outcome goes in the body.
     */
    @POST("pos_fiscal_result.php")
    suspend fun submitFiscalResult(
        @Header("Authorization") auth: String,
        @Query("order_id") orderId: Int,
        @Body request: FiscalResultRequest
    ): OrderResponse

    @POST("kiosk_fiscal_result.php")
    suspend fun submitKioskFiscalResult(
        @Header("Authorization") auth: String,
        @Query("order_id") orderId: Int,
        @Body request: FiscalResultRequest
    ): OrderResponse
}
