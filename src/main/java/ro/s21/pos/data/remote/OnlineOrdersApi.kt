/*
 * Retrofit endpoints for fetching and editing online orders; every call suspends and sends the
 * caller's string verbatim as the Authorization header.
 */
package ro.s21.pos.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface OnlineOrdersApi {
    /**
     * The date is sent as a plain query string and is not checked here.
     */
    @GET("online_orders.php")
    suspend fun getOrders(
        @Header("Authorization") auth: String,
        @Query("date") date: String
    ): OnlineOrderResponse

    /**
     * The order id goes in the query string and the edit in the request body, as updateStatus also
     * does.
     */
    @POST("online_order_update.php")
    suspend fun updateOrder(
        @Header("Authorization") auth: String,
        @Query("id") orderId: Int,
        @Body request: OnlineOrderUpdateRequest
    ): OrderResponse

    @POST("online_order_status.php")
    suspend fun updateStatus(
        @Header("Authorization") auth: String,
        @Query("id") orderId: Int,
        @Body request: OnlineOrderStatusRequest
    ): OrderResponse
}
