/*
 * Retries balance deductions whose earlier sync failed and returns how many now succeeded.
 * retryFailedDeductions is the single entry point: it takes a non-blocking mutex lock, then checks
 * for pending logs, connectivity and an auth token before sending anything. It then starts one
 * coroutine per log, with at most five running at once. A successful retry marks its log SUCCESS
 * and copies the server balance into the local user row; a failed one leaves the log for a later
 * run. Finally it updates the missed-sync notification with the remaining failed count.
 */
package com.peltelor.smartfare

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.peltelor.smartfare.MainActivity.DeviceConfig
import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.db.AppDatabase
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Utility for syncing pending balance deductions to the backend.
 * Uses Mutex to prevent concurrent sync runs and checks connectivity
 * before attempting API calls.
 */
object SyncHelper {

    private const val TAG = "SyncHelper"

    // Prevent multiple syncs from running at the same time
    private val syncMutex = Mutex()

    /**
     * Checks whether the device currently has an active internet connection.
     */
    private fun isOnline(context: Context): Boolean {
        // Returns false when the connectivity service, the active network or its capabilities are
        // missing, and otherwise reports only whether the network claims the INTERNET capability.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true // If check fails, assume online and let API fail naturally
        }
    }

    /**
     * Runs on the IO dispatcher and resolves to the number of logs marked SUCCESS in this run, or
     * 0 when it skips early or fails before counting.
     */
    suspend fun retryFailedDeductions(context: Context): Int = withContext(Dispatchers.IO) {
        // ── CONCURRENCY LOCK ───────────────────────────────────────────────
        // If a sync is already running, skip this run
        if (!syncMutex.tryLock()) {
            Log.d(TAG, "Sync already in progress, skipping concurrent run.")
            // This return comes before the try block, so the finally never unlocks a mutex this
            // run does not hold.
            return@withContext 0
        }

        // Stays 0 if an exception escapes before the count is read at the end of the try.
        var totalSynced = 0

        try {
            val db = AppDatabase.getDatabase(context)
            val pendingLogs = db.apiSyncLogDao().getFailedSyncLogs()

            // The early returns inside the try still release the mutex through finally, but they
            // exit withContext before the notification update below.
            if (pendingLogs.isEmpty()) return@withContext 0

            // ── CONNECTIVITY CHECK ──────────────────────────────────────────
            if (!isOnline(context)) {
                Log.i(TAG, "⚠️ Device is offline. Skipping ${pendingLogs.size} pending deduction retries.")
                return@withContext 0
            }

            Log.i(TAG, "🔄 Found ${pendingLogs.size} failed deduction(s) to retry in parallel...")

            // A single token is fetched up front and shared by every retry in this run.
            val token = ApiHandler.getAuthToken()
            if (token == null) {
                Log.w(TAG, "⚠️ Cannot retry deductions: unable to obtain auth token (no internet or server unreachable)")
                return@withContext 0
            }

            // Device config is read once and shared by all retries
            val deviceConfig: DeviceConfig? = File(context.filesDir, "device_config.json")
                .takeIf { it.exists() }
                ?.runCatching {
                    // Any read or JSON error is caught by runCatching and becomes null, and
                    // missing keys become "N/A", so bad config never stops the retries.
                    val j = JSONObject(readText())
                    DeviceConfig(
                        busNumber    = j.optString("busNumber",    "N/A"),
                        deviceNumber = j.optString("deviceNumber", "N/A"),
                        deviceName   = j.optString("deviceName",   "N/A"),
                        deviceId     = j.optString("deviceId",     "N/A")
                    )
                }?.getOrNull()

            // An atomic counter is used because the async blocks run on the IO dispatcher's
            // threads and may increment at the same time.
            val syncedCount  = AtomicInteger(0)
            val semaphore    = Semaphore(5) // At most 5 retries at once

            coroutineScope {
                pendingLogs.map { syncLog ->
                    async {
                        // All coroutines start at once but wait here for one of five permits, and
                        // the permit is returned in finally even when the retry throws.
                        semaphore.acquire()
                        try {
                            // Look up the location of the original transaction
                            val authLog = db.authLogDao().getAuthLogNearTimestamp(syncLog.roll, syncLog.timestamp)
                            // This is null when no auth log is found near the sync log's
                            // timestamp, and then no coordinates are sent.
                            val locationString = authLog?.location

                            val requestBody = JSONObject().apply {
                                put("busNumber",    deviceConfig?.busNumber    ?: "N/A")
                                put("deviceNumber", deviceConfig?.deviceNumber ?: "N/A")
                                put("deviceName",   deviceConfig?.deviceName   ?: "N/A")
                                put("deviceId",     deviceConfig?.deviceId     ?: "N/A")
                                put("retry", true)
                                put("originalTimestamp", syncLog.timestamp)

                                // For "12.97, 77.59" the split gives two parts, which are trimmed
                                // and parsed to 12.97 and 77.59. Any other number of commas, or a
                                // part that does not parse, leaves latitude and longitude out.
                                if (!locationString.isNullOrBlank() && locationString != "N/A") {
                                    val parts = locationString.split(",")
                                    if (parts.size == 2) {
                                        val lat = parts[0].trim().toDoubleOrNull()
                                        val lng = parts[1].trim().toDoubleOrNull()
                                        if (lat != null && lng != null) {
                                            put("latitude",  lat)
                                            put("longitude", lng)
                                        }
                                    }
                                }
                            }.toString()

                            val result = ApiHandler.deductBalance(
                                userReference    = syncLog.roll,
                                amount           = syncLog.amount.toInt(),
                                token            = token,
                                deviceNote       = requestBody
                            )

                            // Success is judged only by a non-null id in the response, so a null
                            // result counts as a failure and the log's status is left unchanged.
                            if (result?.id != null) {
                                // Mark as SUCCESS
                                db.apiSyncLogDao().updateSyncLogStatus(syncLog.id, "SUCCESS", null)
                                syncedCount.incrementAndGet()
                                Log.i(TAG, "✅ Retry SUCCESS for roll=${syncLog.roll}, logId=${syncLog.id}")

                                // Refresh local balance from server
                                ApiHandler.getUserBalance(syncLog.roll, token)?.let { resp ->
                                    db.userDao().getUserByRoll(syncLog.roll)?.let { user ->
                                        user.balance = resp.balance.toFloat()
                                        // The local balance is overwritten with the server value,
                                        // and the refresh is silently skipped if either the
                                        // balance call or the local user lookup returns null.
                                        db.userDao().updateUser(user)
                                    }
                                }
                            } else {
                                Log.w(TAG, "❌ Retry FAILED for roll=${syncLog.roll}, logId=${syncLog.id}")
                            }
                        } catch (e: Exception) {
                            // Catching inside each async keeps one failing log from cancelling its
                            // siblings through the enclosing coroutineScope.
                            Log.e(TAG, "❌ Exception while retrying logId=${syncLog.id}: ${e.message}")
                        } finally {
                            semaphore.release()
                        }
                    }
                }.awaitAll()
            }

            totalSynced = syncedCount.get()

        } catch (e: Exception) {
            Log.e(TAG, "❌ Unexpected error during retryFailedDeductions: ${e.message}")
        } finally {
            // Releases the lock on every path after a successful tryLock, including the early
            // returns and caught errors.
            syncMutex.unlock()
        }

        Log.i(TAG, "🏁 Finished retry run. Successfully synced $totalSynced deduction(s).")

        // Update the notification with the current count of pending logs
        try {
            // Runs after the lock is released and is reached only when the run got past the early
            // returns.
            val db = AppDatabase.getDatabase(context)
            val remaining = db.apiSyncLogDao().getFailedSyncCount()
            NotificationHelper.showMissedSyncNotification(context, remaining)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating sync notification: ${e.message}")
        }

        totalSynced
    }
}
