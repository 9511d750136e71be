/*
 * Wraps the remote calls an Android fare device makes: registering the device and managing its
 * token, loading device config, reporting location, reading history and logging out, plus fetching
 * a user auth token, reading and deducting balances, and looking up students by card. Every call
 * runs on Dispatchers.IO and catches exceptions, returning null or false instead of throwing. The
 * device token is shared state: an in-memory cache backed by SharedPreferences. registerDevice
 * fills it, getOrRefreshDeviceToken reads it first, and logoutDevice clears it. Balance calls need
 * a token from getAuthToken, which callers fetch first and pass in.
 */
package com.peltelor.smartfare.api

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object ApiHandler {
    private const val TAG = "ApiHandler"
    /**
     * Credentials come from JVM system properties when they are set, otherwise from the built-in
     * fallbacks.
     */
    private val USERNAME = System.getProperty("smartfare.api.username") ?: "apiuser"
    private val PASSWORD = System.getProperty("smartfare.api.password") ?: "YOUR_API_PASSWORD"
    private const val PREFS_NAME = "directory_v2_prefs"
    private const val KEY_DEVICE_TOKEN = "device_token"

    /**
     * Volatile so a token written on one IO thread is seen by readers on other threads; a null or
     * empty value sends reads on to SharedPreferences.
     */
    @Volatile
    private var cachedDeviceToken: String? = null

    /**
     * An empty cache falls through to the preference lookup, and whatever that returns, null
     * included, is copied into the cache by also.
     */
    fun getSavedDeviceToken(context: Context): String? {
        if (!cachedDeviceToken.isNullOrEmpty()) return cachedDeviceToken
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DEVICE_TOKEN, null)
            .also { cachedDeviceToken = it }
    }

    /**
     * The cache is updated before the asynchronous apply, so reads in this process see the new
     * value at once; null removes the key, so later lookups return null.
     */
    fun saveDeviceToken(context: Context, token: String?) {
        cachedDeviceToken = token
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (token != null) {
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
        } else {
            prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
        }
    }

    /**
     * Returns the server response even when success is false, so callers can read its message;
     * null means only that an exception was thrown. The token is kept only when success is true
     * and the token is non-empty.
     */
    suspend fun registerDevice(serialNumber: String, context: Context? = null): DeviceAuthResponse? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "🔑 Registering / logging in device V2: $serialNumber")
            val response = ApiClient.directoryApi.registerDevice(DeviceRegisterRequest(serialNumber))
            if (response.success && !response.token.isNullOrEmpty()) {
                Log.i(TAG, "✅ Device V2 authenticated successfully. Token: ${response.token.take(8)}...")
                // Without a context, saveDeviceToken is skipped below, so this line is the only
                // place the token is kept, in memory.
                cachedDeviceToken = response.token
                context?.let { saveDeviceToken(it, response.token) }
                response
            } else {
                Log.e(TAG, "❌ Device V2 auth failed: ${response.message}")
                response
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Device V2 auth exception: ${e.message}", e)
            null
        }
    }

    /**
     * Unless forceRefresh is true, a saved non-empty token is returned with no network call;
     * otherwise the device registers again and the response token is returned as given.
     */
    suspend fun getOrRefreshDeviceToken(context: Context, serialNumber: String, forceRefresh: Boolean = false): String? = withContext(Dispatchers.IO) {
        if (!forceRefresh) {
            getSavedDeviceToken(context)?.let { if (it.isNotEmpty()) return@withContext it }
        }
        val response = registerDevice(serialNumber, context)
        response?.token
    }

    /**
     * The returned access value is the token that getUserBalance and deductBalance expect; they
     * add the "Bearer " prefix themselves.
     */
    suspend fun getAuthToken(): String? = withContext(Dispatchers.IO) {
        try {
            val credentials = mapOf("username" to USERNAME, "password" to PASSWORD)
            Log.i(TAG, "🔐 Requesting auth token...")
            val response = ApiClient.mainApi.getAuthToken(credentials)
            if (!response.access.isNullOrEmpty()) {
                Log.i(TAG, "✅ Auth token received")
                response.access
            } else {
                Log.e(TAG, "❌ Invalid token response: $response")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Auth token request failed: ${e.message}", e)
            null
        }
    }

    /**
     * name is declared nullable, but getUserBalance always fills it, using "Unknown" when the
     * server sends none.
     */
    data class BalanceResult(
        val name: String?,
        val roll: String,
        val balance: Double
    )

    suspend fun getUserBalance(userReference: String, token: String): BalanceResult? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "💰 Fetching balance for $userReference")
            val response = ApiClient.mainApi
                .getUserBalance(userReference, "Bearer $token")
            // Missing fields get defaults: a response with null roll, balance and name becomes
            // BalanceResult("Unknown", userReference, 0.0), so a missing balance looks the same as
            // a zero balance.
            val finalRoll = response.roll ?: userReference
            val finalBalance = response.balance ?: 0.0
            val finalName = response.name ?: "Unknown"
            Log.i(TAG, "✅ Balance response: $finalBalance for $finalRoll")
            BalanceResult(finalName, finalRoll, finalBalance)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to get balance for $userReference: ${e.message}", e)
            null
        }
    }

    /**
     * The amount is sent as a string, so 25 becomes "25", and a null note is sent as an empty
     * string. Any failure, HTTP errors included, returns null.
     */
    suspend fun deductBalance(
        userReference: String,
        amount: Int,
        token: String,
        deviceNote: String?
    ): DeductResponse? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "🟢 Deducting $amount for $userReference...")
            val response = ApiClient.mainApi.deductBalance(
                token = "Bearer $token",
                reference = userReference,
                service = "1",
                cost = amount.toString(),
                note = deviceNote ?: ""
            )
            Log.i(TAG, "✅ Deducted successfully: id=${response.id}, cost=${response.cost}, timestamp=${response.timestamp}")
            response
        } catch (e: Exception) {
            Log.e(TAG, "❌ Deduction failed for $userReference: ${e.message}", e)
            null
        }
    }

    /**
     * Fetches student info for the given card ID.
     * Returns the student's roll and pin.
     */
    suspend fun getStudentDetails(formattedCardId: String): StudentResponse? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "🎓 Fetching student info for card: $formattedCardId")
            val response = ApiClient.studentApi.getStudentByCard(formattedCardId)
            Log.i(TAG, "✅ Student info: roll=${response.roll}")
            response
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to get student info: ${e.message}", e)
            null
        }
    }

    /**
     * Registration is tried first because a successful registration carries the config in its
     * data. Only if that fails does it fall back to a GET using a token stored earlier.
     */
    suspend fun getDeviceConfig(deviceId: String, context: Context? = null): DeviceConfigResponse? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "⚙️ Fetching V2 config for device: $deviceId")
            val registerResponse = registerDevice(deviceId, context)
            if (registerResponse?.success == true && registerResponse.data != null) {
                Log.i(TAG, "✅ Device V2 config received: ${registerResponse.data.name}")
                return@withContext DeviceConfigResponse(success = true, data = registerResponse.data)
            }
            
            // With no context only the in-memory cache is checked; with a context, the cache and
            // then the preferences are checked.
            val token = context?.let { getSavedDeviceToken(it) } ?: cachedDeviceToken
            if (token.isNullOrEmpty()) {
                Log.e(TAG, "❌ Failed to fetch device config: ${registerResponse?.message}")
                return@withContext null
            }
            val response = ApiClient.directoryApi.getDeviceConfig("Bearer $token", deviceId)
            Log.i(TAG, "✅ Config received via GET: ${response.data?.name}")
            response
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch device config: ${e.message}", e)
            null
        }
    }

    /**
     * On a 401 the token is refreshed by registering again, and the report is retried exactly
     * once. Other HTTP errors, and any failure during the retry, reach the outer catch and return
     * false.
     */
    suspend fun reportDeviceLocation(
        context: Context,
        serialNumber: String,
        locationRequest: DeviceLocationRequest
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            var token = getOrRefreshDeviceToken(context, serialNumber)
            if (token == null) {
                Log.e(TAG, "❌ Cannot report location: Failed to get device token")
                return@withContext false
            }

            // Stays null when the refresh gives no token, which makes the result false below.
            var response: GenericApiResponse? = null
            try {
                response = ApiClient.directoryApi.reportLocation("Bearer $token", locationRequest)
            } catch (e: HttpException) {
                if (e.code() == 401) {
                    Log.w(TAG, "⚠️ 401 Unauthorized reporting location. Refreshing token...")
                    token = getOrRefreshDeviceToken(context, serialNumber, forceRefresh = true)
                    if (token != null) {
                        response = ApiClient.directoryApi.reportLocation("Bearer $token", locationRequest)
                    }
                } else {
                    throw e
                }
            }

            if (response?.success == true) {
                Log.i(TAG, "✅ Location reported successfully to Directory V2")
                true
            } else {
                Log.e(TAG, "❌ Location report failed: ${response?.message}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Location report exception: ${e.message}", e)
            false
        }
    }

    /**
     * Unlike reportDeviceLocation, a 401 is not retried here; it is caught and null is returned.
     * The dates are passed through unchanged and may be null.
     */
    suspend fun getDeviceHistory(
        context: Context,
        serialNumber: String,
        startDate: String? = null,
        endDate: String? = null
    ): DeviceHistoryResponse? = withContext(Dispatchers.IO) {
        try {
            val token = getOrRefreshDeviceToken(context, serialNumber)
            if (token == null) return@withContext null
            ApiClient.directoryApi.getDeviceHistory("Bearer $token", serialNumber, startDate, endDate)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch device history: ${e.message}", e)
            null
        }
    }

    /**
     * The local token is cleared on both paths, so the next call must register again. false means
     * only that the server call threw; with no saved token, no request is made and true is
     * returned.
     */
    suspend fun logoutDevice(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val token = getSavedDeviceToken(context)
            if (!token.isNullOrEmpty()) {
                ApiClient.directoryApi.logoutDevice("Bearer $token")
            }
            saveDeviceToken(context, null)
            Log.i(TAG, "✅ Device logged out from Directory V2")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to logout device: ${e.message}", e)
            saveDeviceToken(context, null)
            false
        }
    }
}
