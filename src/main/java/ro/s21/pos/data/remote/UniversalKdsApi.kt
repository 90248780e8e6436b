/*
 * Declares two suspend Retrofit calls to the same path, a GET and a POST with a KdsStatusRequest
 * body, both decoded into UniversalKdsResponse.
 */
package ro.s21.pos.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface UniversalKdsApi {

    /**
     * The auth value goes out unchanged as the Authorization header.
     */
    @GET("universal_kds.php")
    suspend fun fetch(
        @Header("Authorization") auth: String
    ): UniversalKdsResponse

    @POST("universal_kds.php")
    suspend fun setStatus(
        @Header("Authorization") auth: String,
        @Body request: KdsStatusRequest
    ): UniversalKdsResponse
}
