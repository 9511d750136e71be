/*
 * Counts successful auth log entries since the active trip began, querying the database on the IO
 * dispatcher and writing the count back on Main; with no active trip, it resets the count to zero.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TripPunchesLoader(
    private val tripActive: MutableState<Boolean>,
    private val tripStartedAt: MutableState<Long>,
    private val activity: MainActivity,
    private val activeTripDbId: MutableState<Long>,
    private val tripPunchesCount: MutableState<Int>
) {
    suspend operator fun invoke() {
        if (tripActive.value && tripStartedAt.value > 0) {
            withContext(Dispatchers.IO) {
                val count = activity.db.authLogDao().getSuccessCountSince(tripStartedAt.value)
                // Zero means the trip's database id is not yet known, so it is looked up from the
                // active trip record and stored in both the state and the activity.
                if (activeTripDbId.value == 0L) {
                    val trip = activity.db.tripRecordDao().getActiveTripRecord()
                    if (trip != null) {
                        activeTripDbId.value = trip.id
                        activity.currentTripId = trip.id
                    }
                }
                withContext(Dispatchers.Main) { tripPunchesCount.value = count }
            }
        } else {
            tripPunchesCount.value = 0
        }
    }
}
