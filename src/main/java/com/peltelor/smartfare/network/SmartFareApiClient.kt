/*
 * Process-wide holder for the device token and the shared HTTP stack. The token sits in a volatile
 * in-memory cache backed by private shared preferences, and init, getStoredToken and
 * saveStoredToken keep the two in step. The lazily built OkHttpClient asks for the token on every
 * request through AuthInterceptor, so a token saved later is used without rebuilding the client.
 * apiService is created on that same client on first use.
 */
package com.peltelor.smartfare.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SmartFareApiClient {
    private const val TAG = "SmartFareApiClient"
    /**
     * A JVM system property can override the base URL; it is read once when the object
     * initializes.
     */
    private val DEFAULT_BASE_URL = System.getProperty("smartfare.v2.url") ?: "https://backend.example/"
    private const val PREFS_NAME = "directory_v2_prefs"
    private const val KEY_DEVICE_TOKEN = "device_token"

    @Volatile
    private var cachedToken: String? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * Each field is set only while still null, so calling init again never overwrites a token
     * already cached in memory.
     */
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        if (cachedToken == null) {
            cachedToken =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_DEVICE_TOKEN, null)
        }
    }

    fun getStoredToken(context: Context? = null): String? {
        // An empty cached token counts as missing and falls through to a preferences read.
        if (!cachedToken.isNullOrEmpty()) return cachedToken

        // With no context passed and no earlier init there is nothing to read, so the result is
        // null.
        val ctx = context ?: appContext ?: return null
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        cachedToken = prefs.getString(KEY_DEVICE_TOKEN, null)
        return cachedToken
    }

    fun saveStoredToken(context: Context, token: String?) {
        // Running init first records the application context, so later getStoredToken calls
        // without a context can reload from preferences.
        init(context)
        cachedToken = token
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null token removes the key, so the token is also absent after a restart.
        if (token != null) {
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
        } else {
            prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
        }
    }

    val httpClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor { message ->
            Log.d("SmartFareHttp", message)
        }.apply {
            // Headers only: the registration response body carries the device token
            level = HttpLoggingInterceptor.Level.HEADERS
            // Keep the bearer token out of the log output
            redactHeader("Authorization")
        }

        // The lambda runs per request, not when the client is built.
        val authInterceptor = AuthInterceptor {
            getStoredToken()
        }

        // Auth comes before logging, so logged requests already carry both headers, with
        // Authorization redacted.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(authInterceptor) // Add auth header
            .addInterceptor(loggingInterceptor)
            .build()
    }

    val apiService: SmartFareApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(DEFAULT_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(SmartFareApiService::class.java)
    }
}
