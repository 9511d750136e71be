/*
 * Holds one shared OkHttpClient and three lazily built Retrofit services, each bound to a base URL
 * read once from a JVM system property with a built-in fallback. Because every service uses the
 * same client, they share one connection pool, which flushConnections empties; v2Api just forwards
 * to another client's service.
 */
package com.peltelor.smartfare.api

import android.util.Log
import com.peltelor.smartfare.network.SmartFareApiClient
import com.peltelor.smartfare.network.SmartFareApiService
import java.security.Security
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Retrofit rejects a base URL that does not end in a slash, so any override must keep the
     * trailing one.
     */
    private val BASE_URL = System.getProperty("smartfare.main.url") ?: "https://api.campus.example/"

    private val STUDENT_URL = System.getProperty("smartfare.student.url") ?: "http://203.0.113.10:8083/"

    private val DIRECTORY_URL = System.getProperty("smartfare.directory.url") ?: "https://directory.campus.example/"

    init {
        // Keep failed DNS lookups cached only briefly so reconnects can recover quickly
        Security.setProperty("networkaddress.cache.negative.ttl", "2")
    }

    val httpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor { Log.d("HTTP", it) }.apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            // Logs headers only, never bodies, and masks the Authorization value in those logs.
            redactHeader("Authorization")
        }

        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .pingInterval(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
    }

    /**
     * Built on first access, which also forces httpClient to be built.
     */
    val mainApi: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    val studentApi: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(STUDENT_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    val directoryApi: DirectoryApiService by lazy {
        Retrofit.Builder()
            .baseUrl(DIRECTORY_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DirectoryApiService::class.java)
    }

    /**
     * A getter, so it reads the other client's service on every access.
     */
    val v2Api: SmartFareApiService
        get() = SmartFareApiClient.apiService

    /**
     * Closes idle pooled connections so the next call opens fresh ones; failures are logged, not
     * thrown.
     */
    fun flushConnections() {
        try {
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.e("ApiClient", "Error flushing connections: ${e.message}")
        }
    }
}
