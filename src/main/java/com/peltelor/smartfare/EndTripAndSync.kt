/*
 * Ends the running trip and reconciles its data. It stamps the end time and location, retries
 * failed deductions, and counts failed syncs and successful punches since the trip start. It then
 * sends an SMS alert if any failures remain and submits the trip to the server, queuing it locally
 * if the submission fails. After that it updates or inserts the local TripRecord, clears the saved
 * trip state and shows the summary on the Main dispatcher. Last, it starts deferred-trip retries
 * in the background. The retry runs before the failure counts, so those counts reflect what is
 * still failing after the retry.
 */
package com.peltelor.smartfare

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.network.SmartFareRepository
import com.peltelor.smartfare.network.model.TripRecordRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The UI states are passed in so that endTripSummary can reset them. Database and network work
 * runs on the caller's dispatcher; only the summary step switches to Main.
 */
internal suspend fun MainActivity.endTripAndSync(
    tripStartedAt: MutableState<Long>,
    activeTripDbId: MutableState<Long>,
    tripActive: MutableState<Boolean>,
    tripPunchesCount: MutableState<Int>,
    isEndingTrip: MutableState<Boolean>,
    showEndTripConfirm: MutableState<Boolean>,
    message: MutableState<String>,
    messageType: MutableState<MessageType>,
    cardInfo: MutableState<String>,
    currentBalance: MutableState<Float?>,
    showTripSummaryDialog: MutableState<MainActivity.TripSummaryData?>,
) {
    val endTripTime = System.currentTimeMillis()
    val startTripTime = tripStartedAt.value
    // This is a 12-hour clock with an AM/PM marker, so the summary shows a start such as 02:05 PM.
    val startTimeText = SimpleDateFormat("hh:mm aa", Locale.US).format(Date(startTripTime))
    val endTimeText = SimpleDateFormat("hh:mm aa", Locale.US).format(Date(endTripTime))

    // Capture current geographical coordinates for the End Location
    val endLoc = getCurrentLocation()
    // The end point is stored as "lat,lng" text, for example "23.8,90.4". It becomes "N/A" when no
    // location can be read.
    val endLocationCoords = if (endLoc != null) "${endLoc.latitude},${endLoc.longitude}" else "N/A"

    // Retry failed deductions before computing the trip stats
    val retriedCount = SyncHelper.retryFailedDeductions(this)
    
    // Failed syncs since the trip started, falling back to the total failed count
    val failedSince = db.apiSyncLogDao().getFailedSyncCountSince(startTripTime)
    val totalFailed = db.apiSyncLogDao().getFailedSyncCount()
    // If no failures are logged since the trip start, the all-time count is used instead. For
    // example, failedSince 0 and totalFailed 3 give failed 3, so older failures still trigger the
    // alert and the report.
    val failed = if (failedSince > 0) failedSince else totalFailed
    
    // If there are any failed syncs, send the sync-failure alert SMS
    if (failed > 0) {
        // This is the trip length in milliseconds, passed to the SMS text.
        val durationMs = endTripTime - startTripTime
        val debugNumber = "01700000000"
        val busNumber = deviceConfig?.busNumber ?: ""
        SmsHelper.sendTripSyncFailedAlert(this, busNumber, durationMs, failed, totalFailed, debugNumber)
    }
    val punchesDuringTrip = db.authLogDao().getSuccessCountSince(startTripTime)
    // Fare times successful punches gives the collection: a fare of 20 with 15 punches gives 300.
    val collectionDuringTrip = busFare * punchesDuringTrip

    // Fetch the active trip to get its start location
    val tripId = if (activeTripDbId.value > 0L) activeTripDbId.value else currentTripId
    val activeTrip = if (tripId > 0L) {
        db.tripRecordDao().getTripRecordById(tripId)
    } else {
        db.tripRecordDao().getActiveTripRecord()
    }

    // Submit the trip record to the server; queue it locally if that fails
    try {
        val repository = SmartFareRepository.getInstance(this)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val tripRequest = TripRecordRequest(
            tripStartDateTime = dateFormat.format(Date(startTripTime)),
            tripEndDateTime = dateFormat.format(Date(endTripTime)),
            totalPunches = punchesDuringTrip,
            successfulSyncCount = maxOf(0, punchesDuringTrip - failed),
            failedSyncCount = failed,
            appVersion = SmartFareRepository.getAppVersion(this),
            details = mapOf(
                "bus_number" to (deviceConfig?.busNumber ?: ""),
                "device_name" to (deviceConfig?.deviceName ?: ""),
                "device_number" to (deviceConfig?.deviceNumber ?: ""),
                "start_location" to (activeTrip?.startLocation ?: "N/A"),
                "end_location" to endLocationCoords
            )
        )
        val result = repository.submitTripRecord(tripRequest)
        // A failed result is queued for later sending. A thrown exception is only logged, so that
        // request is neither sent nor queued.
        if (result.isFailure) {
            Log.w("MainActivity", "⚠️ Trip submission offline/failed, queuing locally: ${result.exceptionOrNull()?.message}")
            repository.queuePendingTrip(tripRequest)
        } else {
            Log.i("MainActivity", "✅ Trip synced to V2 server: ID=${result.getOrNull()?.id}")
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "❌ Error during V2 trip sync: ${e.message}")
    }

    // Insert or update single trip record
    val tripRecord = if (activeTrip != null) {
        activeTrip.copy(
            endTime = endTripTime,
            endLocation = endLocationCoords,
            totalPunches = punchesDuringTrip,
            totalFare = collectionDuringTrip,
            syncedCount = retriedCount,
            status = "COMPLETED"
        )
    } else {
        TripRecord(
            startTime = startTripTime,
            endTime = endTripTime,
            startLocation = "N/A",
            endLocation = endLocationCoords,
            totalPunches = punchesDuringTrip,
            totalFare = collectionDuringTrip,
            syncedCount = retriedCount,
            status = "COMPLETED",
            busNumber = deviceConfig?.busNumber ?: "",
            deviceName = deviceConfig?.deviceName ?: ""
        )
    }
    if (activeTrip != null) {
        db.tripRecordDao().updateTripRecord(tripRecord)
    } else {
        db.tripRecordDao().insertTripRecord(tripRecord)
    }

    // End trip state and cleanup
    saveTripState(false, 0L, 0L)

    // Update UI on Main thread
    withContext(Dispatchers.Main) {
        endTripSummary(
            startTimeText,
            endTimeText,
            punchesDuringTrip,
            collectionDuringTrip,
            retriedCount,
            failed,
            tripActive,
            tripStartedAt,
            activeTripDbId,
            tripPunchesCount,
            isEndingTrip,
            showEndTripConfirm,
            message,
            messageType,
            cardInfo,
            currentBalance,
            showTripSummaryDialog
        )
    }

    // Run follow-up retries on the IO dispatcher
    lifecycleScope.launch(Dispatchers.IO) {
        retryDeferredTrips(this@endTripAndSync)
    }
}
