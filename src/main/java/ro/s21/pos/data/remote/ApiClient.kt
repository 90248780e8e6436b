/*
 * Builds a single Retrofit instance on a shared OkHttp client and exposes four service interfaces
 * created from it. Every request first passes through a header interceptor and then the logging
 * interceptor. The base URL can be overridden by a JVM system property.
 */
package ro.s21.pos.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ro.s21.pos.BuildConfig

object ApiClient {
  private const val BASE_URL = "https://tavola.example/api/";

  private val logging = HttpLoggingInterceptor().apply {
    // Release builds log nothing, and debug builds log only request and response lines (BASIC).
    level = if (!BuildConfig.DEBUG) HttpLoggingInterceptor.Level.NONE else HttpLoggingInterceptor.Level.BASIC
  };

  private val client: OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
      val request = chain.request().newBuilder()
        .header("Accept", "application/json, text/plain, */*")
        .header("Accept-Language", "ro-RO,ro;q=0.9,en;q=0.7")
        .header("Cache-Control", "no-cache")
        .header("Pragma", "no-cache")
        .header(
          "User-Agent",
          "Mozilla/5.0 (Linux; Android 13; Tavola All-In-One) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        )
        .build()
      // header() replaces any header of the same name already set on the request instead of adding
      // a second one.
      chain.proceed(request)
    }
    .addInterceptor(logging)
    .retryOnConnectionFailure(true)
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .build();

  private val retrofit: Retrofit = Retrofit.Builder()
    .baseUrl(System.getProperty("s21.api.base") ?: BASE_URL)
    .addConverterFactory(GsonConverterFactory.create())
    .client(client)
    .build();

  /**
   * All four services share the client, the base URL and the Gson converter.
   */
  val api: KioskApi = retrofit.create(KioskApi::class.java);
  val universalKdsApi: UniversalKdsApi = retrofit.create(UniversalKdsApi::class.java);
  val salesReportsApi: SalesReportsApi = retrofit.create(SalesReportsApi::class.java);
  val onlineOrdersApi: OnlineOrdersApi = retrofit.create(OnlineOrdersApi::class.java);
}
