/*
 * Declares one suspending Retrofit GET that fetches a sales report for a date range with an
 * authorization header; Retrofit leaves null time bounds out of the query.
 */
package ro.s21.pos.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SalesReportsApi {

    @GET("sales_report.php")
    suspend fun getReport(
        @Header("Authorization") auth: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null
    ): SalesReportResponse
}
