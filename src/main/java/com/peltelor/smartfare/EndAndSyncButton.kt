/*
 * Draws the red end-trip button that starts ending and syncing the current trip. It holds the
 * screen's shared MutableState objects and passes all of them, unchanged, to the activity's
 * endTripCoroutine. That call runs in a coroutine on the activity's lifecycleScope on
 * Dispatchers.IO. The isEndingTrip flag drives both the button's enabled state and its label.
 * Something has to clear the flag when the work ends, and endTripSummary is one place that does
 * so.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EndAndSyncButton(
    private val activity: MainActivity,
    private val isEndingTrip: MutableState<Boolean>,
    private val tripStartedAt: MutableState<Long>,
    private val activeTripDbId: MutableState<Long>,
    private val tripActive: MutableState<Boolean>,
    private val tripPunchesCount: MutableState<Int>,
    private val showEndTripConfirm: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val messageType: MutableState<MessageType>,
    private val cardInfo: MutableState<String>,
    private val currentBalance: MutableState<Float?>,
    private val showTripSummaryDialog: MutableState<MainActivity.TripSummaryData?>
) {

    @Composable
    operator fun invoke() {
        // The click lambda is remembered with activity as its key, so it is rebuilt only when the
        // activity instance changes. The states it captures are the constructor fields, so they
        // stay the same for the object's lifetime.
        Button(
                                    onClick = remember(activity) {
                                        {
                                            // This is set on the calling thread before the
                                            // coroutine starts, so the next recomposition disables
                                            // the button and shows the spinner at once. Without
                                            // it, a second tap during the IO work could launch
                                            // another endTripCoroutine.
                                            isEndingTrip.value = true
                                            // The work is tied to the activity's lifecycleScope,
                                            // so it is cancelled when the activity's lifecycle is
                                            // destroyed. Dispatchers.IO keeps the end-trip work
                                            // off the main thread.
                                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                                activity.endTripCoroutine(
                                                    tripStartedAt = tripStartedAt,
                                                    activeTripDbId = activeTripDbId,
                                                    tripActive = tripActive,
                                                    tripPunchesCount = tripPunchesCount,
                                                    isEndingTrip = isEndingTrip,
                                                    showEndTripConfirm = showEndTripConfirm,
                                                    message = message,
                                                    messageType = messageType,
                                                    cardInfo = cardInfo,
                                                    currentBalance = currentBalance,
                                                    showTripSummaryDialog = showTripSummaryDialog
                                                )
                                            }
                                        }
                                    },
                                    enabled = !isEndingTrip.value,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFFC62828)
                                    )
                                ) {
                                    // The spinner branch stays on screen until isEndingTrip goes
                                    // back to false. With isEndingTrip true, the label reads
                                    // "Syncing..." and the button is disabled.
                                    if (isEndingTrip.value) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = Color.White,
                                            strokeWidth = 2.dp
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text("Syncing...")
                                    } else {
                                        Text("End & Sync")
                                    }
                                }
    }
}
