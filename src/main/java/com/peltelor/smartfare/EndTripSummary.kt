/*
 * Puts the screen back into its no-trip state after a trip ends. It resets the trip counters and
 * flags, picks a warning or info message by the number of missed syncs, and clears the card
 * display. It then publishes a TripSummaryData for the summary dialog.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState

internal fun endTripSummary(
        startTimeStr: String?,
        endTimeStr: String?,
        finalCount: Int,
        finalFare: Float,
        syncedCount: Int,
        missedSyncCount: Int,
        tripActive: MutableState<Boolean>,
        tripStartedAt: MutableState<Long>,
        activeTripDbId: MutableState<Long>,
        tripPunchesCount: MutableState<Int>,
        isEndingTrip: MutableState<Boolean>,
        showEndTripConfirm: MutableState<Boolean>,
        message: MutableState<String>,
        messageType: MutableState<MessageType>,
        cardInfo: MutableState<String>,
        currentBalance: MutableState<Float?>,
        showTripSummaryDialog: MutableState<MainActivity.TripSummaryData?>
    ) {
        // Zero and false are the idle values for these fields. Clearing isEndingTrip here also
        // re-enables EndAndSyncButton.
        tripActive.value = false
        tripStartedAt.value = 0L
        activeTripDbId.value = 0L
        tripPunchesCount.value = 0
        isEndingTrip.value = false
        showEndTripConfirm.value = false

        // For example, missedSyncCount 2 gives a WARNING message naming 2 unsynced deductions. A
        // count of 0 or any negative value falls through to INFO.
        if (missedSyncCount > 0) {
            message.value = "⚠️ Trip ended with $missedSyncCount unsynced deduction(s). SMS alert sent to 01700000000."
            messageType.value = MessageType.WARNING
        } else {
            message.value = "⏸️ Trip ended. Tap 'Start' to begin a new trip."
            messageType.value = MessageType.INFO
        }

        cardInfo.value = ""
        currentBalance.value = null
        // Both time strings must be non-null here, because !! throws NullPointerException on null.
        showTripSummaryDialog.value =
            MainActivity.TripSummaryData(
                startTimeStr!!,
                endTimeStr!!,
                finalCount,
                finalFare,
                syncedCount,
                missedSyncCount
            )
    }
