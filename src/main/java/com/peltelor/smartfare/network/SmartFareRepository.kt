/*
 * Wraps the SmartFare HTTP API for one device. Each suspend method builds a request and calls the
 * service from SmartFareApiClient on the IO dispatcher. It then turns the ApiResponse envelope
 * into a Result, which succeeds only when the status is 2xx, success is true and, for calls that
 * return data, data is non-null. A 401 on getDeviceMe, updateAppVersion, the trip calls or
 * sendLocation triggers one re-registration through ensureAuthenticated, which saves a fresh
 * bearer token, followed by a single retry. Trips can be queued in a JSON file under filesDir, and
 * syncPendingTrips drains that queue as one batch, or trip by trip if the batch fails.
 */
package com.peltelor.smartfare.network

import android.content.Context
import android.os.Build
import android.util.Log
import com.peltelor.smartfare.network.model.ApiResponse
import com.peltelor.smartfare.network.model.DeviceDto
import com.peltelor.smartfare.network.model.DeviceLocationRequest
import com.peltelor.smartfare.network.model.DeviceRegisterRequest
import com.peltelor.smartfare.network.model.PaginatedData
import com.peltelor.smartfare.network.model.BatchTripRecordRequest
import com.peltelor.smartfare.network.model.TripRecordDto
import com.peltelor.smartfare.network.model.TripRecordRequest
import com.peltelor.smartfare.network.model.UpdateAppVersionRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Centralized repository for all SmartFare HTTP API operations.
 *
 * Handles:
 * - Device registration with auto 401 → re-login retry
 * - Trip record submission (single + batch)
 * - Paginated trip record retrieval
 * - Location updates
 * - Device logout
 * - App version and device serial helpers
 *
 * All network calls run on [Dispatchers.IO].
 * All network functions return [Result] so callers can handle errors without try/catch.
 */
class SmartFareRepository(internal val context: Context) {

    /**
     * Offline trip queue stored as a JSON array. This File object is also the monitor that every
     * queue read and write in this instance synchronizes on.
     */
    private val pendingTripsFile = File(context.filesDir, "pending_v2_trips.json")

    /**
     * Runs on every construction, so the API client is initialized even when the class is built
     * directly instead of through getInstance.
     */
    init {
        // Ensure API client is initialized with context
        SmartFareApiClient.init(context)
    }

    /**
     * Helper to safely get the active API service instance.
     */
    internal val api: SmartFareApiService
        get() = SmartFareApiClient.apiService

    companion object {
        private const val TAG = "SmartFareRepo"
        @Volatile private var instance: SmartFareRepository? = null

        fun getInstance(context: Context): SmartFareRepository =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity. Later
                // calls return this same instance whatever context they pass.
                instance ?: SmartFareRepository(context.applicationContext).also {
                    instance = it
                    // Runs after the constructor's own init, which used the application context,
                    // and repeats it with the caller's context.
                    SmartFareApiClient.init(context)
                }
            }

        /**
         * Returns the current app version string.
         */
        fun getAppVersion(context: Context): String {
            // Falls back to the fixed string when versionName is null or the package lookup
            // throws, so callers always get a non-null version.
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.6"
            } catch (e: Exception) {
                "1.6"
            }
        }

        /**
         * Attempts to read the device serial number.
         * Priority:
         * 1. Read deviceId from local config file (filesDir/device_config.json) — persisted deviceId
         * 2. SystemProperties (Sunmi ro.sunmi.serial or ro.serialno)
         * 3. Fallback to "UNKNOWN"
         */
        fun getDeviceSerial(context: Context): String {
            // 1. Try to read persisted deviceId from device_config.json in filesDir
            try {
                val configFile = File(context.filesDir, "device_config.json")
                if (configFile.exists()) {
                    val json = org.json.JSONObject(configFile.readText())
                    val storedId = json.optString("deviceId", "")
                    // A persisted deviceId takes precedence over hardware values. Empty values and
                    // UNKNOWN in any letter case are skipped, so a saved placeholder does not hide
                    // a real serial. Example: {"deviceId":"unknown"} falls through to the system
                    // properties.
                    if (storedId.isNotEmpty() && !storedId.equals("UNKNOWN", ignoreCase = true)) {
                        return storedId
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or an unreadable file only logs a warning, and the lookup
                // continues with the system properties.
                Log.w(TAG, "Could not read deviceId from config: ${e.message}")
            }

            // 2. Try standard Sunmi hardware SN; on failure the last value read is kept
            var serial = "UNKNOWN"
            try {
                // SystemProperties is a hidden platform class, so it is reached by reflection. A
                // missing class, a missing method or a failed cast is caught and swallowed without
                // logging.
                val clazz = Class.forName("android.os.SystemProperties")
                val getMethod = clazz.getMethod("get", String::class.java)
                serial = getMethod.invoke(clazz, "ro.sunmi.serial") as String
                // ro.serialno is consulted only when the first property is lowercase "unknown" or
                // empty, and its value is returned as read, even if it is empty as well.
                if (serial == "unknown" || serial.isEmpty()) {
                    serial = getMethod.invoke(clazz, "ro.serialno") as String
                }
            } catch (e: Exception) {
            }
            return serial
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // DEVICE AUTHENTICATION
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Registers the device with the V2 server to obtain a bearer token.
     * The device must be registered before any authenticated request can follow.
     */
    suspend fun registerDevice(
        serialNumber: String = getDeviceSerial(context),
        appVersion: String? = null
    ): Result<DeviceDto> = withContext(Dispatchers.IO) {
        try {
            // Device metadata comes from Build, and appVersion defaults to the installed package
            // version when the caller passes null.
            val request = DeviceRegisterRequest(
                serialNumber = serialNumber,
                deviceModel = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                androidVersion = Build.VERSION.RELEASE,
                appVersion = appVersion ?: getAppVersion(context)
            )
            val response = api.registerDevice(request)
            val body = response.body()
            // The token is taken only when all three conditions hold. Otherwise the server
            // message, or a message built from the HTTP code, becomes the failure.
            if (response.isSuccessful && body?.success == true && body.data != null) {
                // Save the bearer token for future requests
                val bearerToken = body.data.bearerToken
                // The retry in each 401 handler runs after this save, which is what lets a
                // re-registered token take effect before the request is repeated.
                SmartFareApiClient.saveStoredToken(context, bearerToken)
                
                Log.i(TAG, "✅ Device registered. Bearer token saved. Server: ${body.data.id}")
                Result.success(body.data)
            } else {
                val msg = body?.message ?: "Registration failed (HTTP ${response.code()})"
                Log.e(TAG, "❌ Device registration failed: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Network and parsing exceptions become Result.failure, so callers need no try/catch.
            Log.e(TAG, "❌ Exception during device registration: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 401 + RE-LOGIN MECHANISM
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Ensures the device is successfully authenticated.
     * Performs a fresh device registration to validate or refresh the token.
     */
    internal suspend fun ensureAuthenticated(serialNumber: String? = null): Boolean {
        // Re-authentication is a full registerDevice call, and only its success flag is returned.
        // A null serial falls back to getDeviceSerial, meaning the persisted ID or else the
        // hardware serial.
        val actualSn = serialNumber ?: getDeviceSerial(context)
        return registerDevice(serialNumber = actualSn).isSuccess
    }

    /**
     * Fetches device information directly from the server to verify token and device configurations.
     */
    suspend fun getDeviceMe(
        serialNumber: String? = null
    ): Result<DeviceDto> = withContext(Dispatchers.IO) {
        try {
            var response: Response<ApiResponse<DeviceDto>> = api.getDeviceMe()

            // Only one retry is made. If re-registration fails, or the retry also returns 401,
            // that response reaches the failure branch below with its HTTP code.
            if (response.code() == 401) {
                Log.w(TAG, "⚠️ 401 on getDeviceMe, refreshing token...")
                if (ensureAuthenticated(serialNumber)) {
                    response = api.getDeviceMe()
                }
            }

            val body = response.body()
            if (response.isSuccessful && body?.success == true && body.data != null) {
                Result.success(body.data)
            } else {
                val msg = body?.message ?: "Failed to get device info (HTTP ${response.code()})"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception fetching device me: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Logs out the device by revoking the bearer token on the remote server
     * and clears the token locally.
     */
    suspend fun logoutDevice(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // No 401 retry here. The local token is cleared whatever the server answers, and every
            // outcome, exceptions included, reports success, so the Result never reveals whether
            // the remote revoke happened.
            val response = api.logoutDevice()
            
            // Regardless of the server's response success/fail,
            // we delete the locally cached bearer token.
            SmartFareApiClient.saveStoredToken(context, null)
            
            if (response.isSuccessful) {
                Log.i(TAG, "✅ Device logged out successfully")
                Result.success(Unit)
            } else {
                Result.success(Unit)
            }
        } catch (e: Exception) {
            // Even on network exception (e.g. server unreachable), clear local token
            SmartFareApiClient.saveStoredToken(context, null)
            Result.success(Unit)
        }
    }

    /**
     * Reports the current app version to the business server.
     */
    suspend fun updateAppVersion(
        appVersion: String = getAppVersion(context),
        serialNumber: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val request = UpdateAppVersionRequest(appVersion = appVersion)
            var response: Response<ApiResponse<Map<String, Any>>> = api.updateAppVersion(request = request)

            // The retry builds a new request carrying the same version, so the payload matches the
            // first attempt.
            if (response.code() == 401) {
                if (ensureAuthenticated(serialNumber)) {
                    val retryRequest = UpdateAppVersionRequest(appVersion = appVersion)
                    response = api.updateAppVersion(request = retryRequest)
                }
            }

            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                Log.i(TAG, "✅ App version $appVersion recorded on server")
                Result.success(true)
            } else {
                val msg = body?.message ?: "HTTP ${response.code()}"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception updating app version: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Auto-retries a request after re-registration if a 401 Unauthorized is received.
     */
    suspend fun submitTripRecord(
        request: TripRecordRequest,
        serialNumber: String? = null
    ): Result<TripRecordDto> = withContext(Dispatchers.IO) {
        try {
            var response: Response<ApiResponse<TripRecordDto>> = api.submitTripRecord(request = request)

            if (response.code() == 401) {
                Log.w(TAG, "⚠️ 401 on submitTripRecord, re-authenticating...")
                if (ensureAuthenticated(serialNumber)) {
                    response = api.submitTripRecord(request = request)
                }
            }

            val body = response.body()
            if (response.isSuccessful && body?.success == true && body.data != null) {
                Log.i(TAG, "✅ Trip record submitted to V2 server. Server ID: ${body.data.id}")
                Result.success(body.data)
            } else {
                // Error text is chosen in order: the envelope message, then the raw error body,
                // then the HTTP code. Of the methods here, only this one reads errorBody.
                val msg = body?.message ?: response.errorBody()?.string() ?: "HTTP ${response.code()}"
                Log.e(TAG, "❌ Failed to submit trip record: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception submitting trip record: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Submits a batch of trip records.
     */
    suspend fun submitBatchTripRecords(
        trips: List<TripRecordRequest>,
        appVersion: String? = null,
        serialNumber: String? = null
    ): Result<List<TripRecordDto>> = withContext(Dispatchers.IO) {
        try {
            // appVersion applies to the whole batch, while each trip also keeps its own appVersion
            // field.
            val batchRequest = BatchTripRecordRequest(
                appVersion = appVersion ?: getAppVersion(context),
                trips = trips
            )
            var response: Response<ApiResponse<List<TripRecordDto>>> = api.submitBatchTripRecords(request = batchRequest)

            if (response.code() == 401) {
                if (ensureAuthenticated(serialNumber)) {
                    // The same batchRequest object is resent after re-authentication.
                    response = api.submitBatchTripRecords(request = batchRequest)
                }
            }

            val body = response.body()
            if (response.isSuccessful && body?.success == true && body.data != null) {
                // The count logged is the size of the list the server returned, not the number of
                // trips sent.
                Log.i(TAG, "✅ ${body.data.size} trip records submitted in batch to V2.")
                Result.success(body.data)
            } else {
                val msg = body?.message ?: "HTTP ${response.code()}"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception in batch trip records submission: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Retrieves paginated trip records from the V2 server.
     */
    suspend fun getTripRecords(
        startDate: String? = null,
        endDate: String? = null,
        perPage: Int? = null,
        page: Int = 1,
        serialNumber: String? = null
    ): Result<PaginatedData<TripRecordDto>> = withContext(Dispatchers.IO) {
        try {
            // Null date filters and a null perPage are passed unchanged to the service, and page
            // defaults to 1.
            var response: Response<ApiResponse<PaginatedData<TripRecordDto>>> =
                api.getPaginatedTripRecords(
                    startDate = startDate,
                    endDate = endDate,
                    perPage = perPage,
                    page = page
                )

            // The retry repeats the call with the same filters and page.
            if (response.code() == 401) {
                if (ensureAuthenticated(serialNumber)) {
                    response = api.getPaginatedTripRecords(
                        startDate = startDate,
                        endDate = endDate,
                        perPage = perPage,
                        page = page
                    )
                }
            }

            val body = response.body()
            if (response.isSuccessful && body?.success == true && body.data != null) {
                Result.success(body.data)
            } else {
                val msg = body?.message ?: "HTTP ${response.code()}"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception fetching trip records: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // LOCATION UPDATE
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun sendLocation(
        request: DeviceLocationRequest,
        serialNumber: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            var response: Response<ApiResponse<Unit>> = api.sendLocation(request = request)

            if (response.code() == 401) {
                if (ensureAuthenticated(serialNumber)) {
                    response = api.sendLocation(request = request)
                }
            }

            val body = response.body()
            // Location success needs only success == true, because the envelope carries Unit and
            // there is no data to check.
            if (response.isSuccessful && body?.success == true) {
                Log.d(TAG, "✅ Location pushed successfully to V2")
                Result.success(Unit)
            } else {
                Result.failure(Exception(body?.message ?: "HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception sending location: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // OFFLINE PERSISTENCE AND BACKGROUND SYNC
    // ──────────────────────────────────────────────────────────────────────────

    fun queuePendingTrip(request: TripRecordRequest) {
        // Read-modify-write of the whole file under the lock: existing entries are parsed, the new
        // trip is appended, and the full array is rewritten. The lock is reentrant, so the nested
        // getPendingTrips call on the same thread does not deadlock.
        synchronized(pendingTripsFile) {
            try {
                // If the file exists but cannot be parsed, getPendingTrips returns an empty list,
                // so this write replaces the unreadable contents with just the new trip.
                val jsonArray = getPendingTrips().toMutableList()
                jsonArray.add(request)

                val array = JSONArray()
                for (t in jsonArray) {
                    val obj = JSONObject().apply {
                        put("trip_start_date_time", t.tripStartDateTime)
                        put("trip_end_date_time", t.tripEndDateTime)
                        put("total_punches", t.totalPunches)
                        put("successful_sync_count", t.successfulSyncCount)
                        put("failed_sync_count", t.failedSyncCount)
                        // A null appVersion is filled with the installed version at write time, so
                        // every stored entry carries one.
                        put("app_version", t.appVersion ?: getAppVersion(context))
                        // details is written only when it is non-null. An empty map is written as
                        // {} and read back as null.
                        t.details?.let { details ->
                            put("details", JSONObject(details))
                        }
                    }
                    array.put(obj)
                }
                // Uses a two-space indent. The whole file is replaced on each call, so the cost
                // grows with the length of the queue.
                pendingTripsFile.writeText(array.toString(2))
                Log.i(TAG, "💾 Queued trip for offline sync: ${request.tripStartDateTime} to ${request.tripEndDateTime}")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving pending trip to queue: ${e.message}")
            }
        }
    }

    fun getPendingTrips(): List<TripRecordRequest> {
        synchronized(pendingTripsFile) {
            // A missing file means an empty queue, which is the state left by a fully successful
            // sync.
            if (!pendingTripsFile.exists()) return emptyList()
            return try {
                val content = pendingTripsFile.readText()
                val array = JSONArray(content)
                val list = mutableListOf<TripRecordRequest>()
                // File order is preserved, and syncPendingTrips relies on it when it treats the
                // first N entries as its own snapshot.
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val detailsMap = mutableMapOf<String, Any>()
                    if (obj.has("details")) {
                        val detailsObj = obj.getJSONObject("details")
                        val keys = detailsObj.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            // opt keeps nested values as org.json types (JSONObject, JSONArray,
                            // JSONObject.NULL) instead of turning them into Kotlin maps or lists.
                            detailsMap[k] = detailsObj.opt(k)
                        }
                    }
                    // Required fields use getString and getInt. If one entry lacks a field, the
                    // exception is caught below and the entire list is discarded, not just that
                    // entry.
                    list.add(
                        TripRecordRequest(
                            tripStartDateTime = obj.getString("trip_start_date_time"),
                            tripEndDateTime = obj.getString("trip_end_date_time"),
                            totalPunches = obj.getInt("total_punches"),
                            successfulSyncCount = obj.getInt("successful_sync_count"),
                            failedSyncCount = obj.getInt("failed_sync_count"),
                            appVersion = obj.optString("app_version", getAppVersion(context)),
                            details = if (detailsMap.isEmpty()) null else detailsMap
                        )
                    )
                }
                list
            } catch (e: Exception) {
                Log.e(TAG, "Error reading pending trips: ${e.message}")
                emptyList()
            }
        }
    }

    /**
     * Iterates the offline trip queue and sync them to V2 server.
     */
    suspend fun syncPendingTrips(): Int = withContext(Dispatchers.IO) {
        // This snapshot is taken under the lock, but the network sync runs outside it; trips queued
        // meanwhile are appended after it and are kept when the file is deleted or rewritten below.
        val pendingTrips = getPendingTrips()
        // Returning 0 early avoids any network call when nothing is queued.
        if (pendingTrips.isEmpty()) return@withContext 0

        Log.i(TAG, "🔄 Attempting to sync ${pendingTrips.size} offline trip(s)...")

        // 1. Try batch sync in a single HTTP request
        if (pendingTrips.size > 1) {
            // A single queued trip skips the batch path and goes straight to the individual loop.
            val batchRes = submitBatchTripRecords(pendingTrips)
            // When the batch succeeds, the whole snapshot counts as synced. The per-trip results
            // in the response are not inspected.
            if (batchRes.isSuccess) {
                synchronized(pendingTripsFile) {
                    // Entries beyond the snapshot size were appended while the batch was in
                    // flight, and they are re-queued after the file is deleted. Example: with a
                    // snapshot of 3 and a file that now holds 5, entries 4 and 5 are written back.
                    val queuedMeanwhile = getPendingTrips().drop(pendingTrips.size)
                    pendingTripsFile.delete()
                    queuedMeanwhile.forEach { queuePendingTrip(it) }
                }
                Log.i(TAG, "✅ Successfully batch synced ${pendingTrips.size} trips to V2 server")
                return@withContext pendingTrips.size
            }
        }

        // 2. Fallback to individual sequential submissions
        var syncedCount = 0
        // A failed batch also lands here, so every trip is tried again individually, each call
        // with its own 401 handling.
        val remainingTrips = mutableListOf<TripRecordRequest>()

        for (trip in pendingTrips) {
            // Trips are sent one after another, and a failure does not stop the loop, so later
            // trips are still attempted.
            val res = submitTripRecord(trip)
            if (res.isSuccess) {
                syncedCount++
            } else {
                remainingTrips.add(trip)
            }
        }

        // Save remaining unsynced trips back to JSON queue file
        synchronized(pendingTripsFile) {
            // Failed trips stay ahead of trips queued during the sync, keeping their relative
            // order. Example: with snapshot [A,B,C], B failing and D queued meanwhile, the file
            // becomes [B,D].
            remainingTrips += getPendingTrips().drop(pendingTrips.size)
            if (remainingTrips.isEmpty()) {
                // Deleting the file instead of writing an empty array makes the next
                // getPendingTrips return early on the missing file.
                pendingTripsFile.delete()
            } else {
                // Uses the same field names and null-version fill as queuePendingTrip, so the
                // rewritten file reads back through getPendingTrips.
                val array = JSONArray()
                for (t in remainingTrips) {
                    val obj = JSONObject().apply {
                        put("trip_start_date_time", t.tripStartDateTime)
                        put("trip_end_date_time", t.tripEndDateTime)
                        put("total_punches", t.totalPunches)
                        put("successful_sync_count", t.successfulSyncCount)
                        put("failed_sync_count", t.failedSyncCount)
                        put("app_version", t.appVersion ?: getAppVersion(context))
                        t.details?.let { details ->
                            put("details", JSONObject(details))
                        }
                    }
                    array.put(obj)
                }
                pendingTripsFile.writeText(array.toString(2))
            }
        }

        // The remaining count includes trips queued during the sync, so synced plus remaining can
        // exceed the snapshot size.
        Log.i(TAG, "🏁 Finished offline trip sync. Synced $syncedCount, remaining ${remainingTrips.size}")
        // The return value counts only trips the server accepted individually in this run. The
        // batch path returns earlier with the full snapshot size.
        return@withContext syncedCount
    }
}
