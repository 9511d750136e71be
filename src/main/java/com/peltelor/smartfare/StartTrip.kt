/*
 * Starts a trip by reading the current location and device config, inserting an IN_PROGRESS
 * TripRecord, saving the trip state through the activity, and then switching to the main
 * dispatcher to update the shared Compose state. The insert and the state save run on the caller's
 * dispatcher. Only the UI update is forced onto Main.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState
import com.peltelor.smartfare.db.TripRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startTrip(
    activity: MainActivity,
    now: Long,
    tripActive: MutableState<Boolean>,
    tripStartedAt: MutableState<Long>,
    activeTripDbId: MutableState<Long>,
    tripPunchesCount: MutableState<Int>,
    message: MutableState<String>,
    messageType: MutableState<MessageType>,
    cardInfo: MutableState<String>,
    currentBalance: MutableState<Float?>,
) {

    val loc = activity.getCurrentLocation()

    // The location is stored as "latitude,longitude" text, or as "N/A" when getCurrentLocation
    // returns null.
    val locStr = loc?.let { "${it.latitude},${it.longitude}" } ?: "N/A"

    val busNum = activity.deviceConfig?.busNumber ?: ""

    val devName = activity.deviceConfig?.deviceName ?: ""

    val tripRecord = TripRecord(
        startTime = now,
        endTime = 0,
        startLocation = locStr,
        endLocation = "N/A",
        syncedCount = 0,
        totalFare = 0.0f,
        totalPunches = 0,
        status = "IN_PROGRESS",
        busNumber = busNum,
        deviceName = devName
    )

    val newTripId = activity.db.tripRecordDao()
        .insertTripRecord(tripRecord)

    // The id passed here is the row id returned by the insert. This ties the saved trip state to
    // that record.
    activity.saveTripState(true, now, newTripId)

    withContext(Dispatchers.Main) {
        updateTripStarted(
            now,
            newTripId,
            activity,
            tripActive,
            tripStartedAt,
            activeTripDbId,
            tripPunchesCount,
            message,
            messageType,
            cardInfo,
            currentBalance
        )
    }
}
