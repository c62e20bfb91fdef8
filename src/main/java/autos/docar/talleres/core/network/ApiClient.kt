/*
 * Builds the app's shared Gson and two lazily created Retrofit clients for DocarApiService, both
 * against the same base URL. Both clients convert JSON through the one Gson that has
 * CustomerJsonAdapters registered, so that factory applies to every call. The history service is
 * not a third client: it returns the fiscal-provider instance.
 */
package autos.docar.talleres.core.network

import autos.docar.talleres.BuildConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(CustomerJsonAdapters())
        .create()

    /**
     * Created on first access; its OkHttp client retries failed connections and keeps the default
     * connection pool.
     */
    val service: DocarApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DocarApiService::class.java)
    }

    // Separate client with an overall call timeout, no retries, no pooled
    // connections and no redirects; every request closes its connection.
    val fiscalProviderService: DocarApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .addInterceptor(object : Interceptor {
                // Adds a Connection: close header to each outgoing request, so the server also
                // drops the connection after it responds.
                override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
                    chain.request().newBuilder().header("Connection", "close").build(),
                )
            })
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DocarApiService::class.java)
    }

    val historyService: DocarApiService
        get() = fiscalProviderService
}
