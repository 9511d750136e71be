/*
 * Renders the green button that confirms starting a trip. On click, it clears
 * showStartTripConfirm, reads the start time, and launches startTrip on the IO dispatcher in the
 * activity's lifecycle scope. The shared state holders are passed through so that startTrip can
 * update them after the record is written.
 */
package com.peltelor.smartfare

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun StartTripButton(
    activity: MainActivity,
    showStartTripConfirm: MutableState<Boolean>,
    tripActive: MutableState<Boolean>,
    tripStartedAt: MutableState<Long>,
    activeTripDbId: MutableState<Long>,
    tripPunchesCount: MutableState<Int>,
    message: MutableState<String>,
    messageType: MutableState<MessageType>,
    cardInfo: MutableState<String>,
    currentBalance: MutableState<Float?>,
) {
    Button(
        onClick = {
            showStartTripConfirm.value = false
            val now = System.currentTimeMillis()
            activity.lifecycleScope.launch(Dispatchers.IO) {

                // The timestamp is taken before the launch, so the trip starts at the tap time
                // rather than when the coroutine runs. The launched work is cancelled along with
                // the activity's lifecycle scope.
                startTrip(
                    activity = activity,
                    now = now,
                    tripActive = tripActive,
                    tripStartedAt = tripStartedAt,
                    activeTripDbId = activeTripDbId,
                    tripPunchesCount = tripPunchesCount,
                    message = message,
                    messageType = messageType,
                    cardInfo = cardInfo,
                    currentBalance = currentBalance
                )
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF2E7D32)
        )
    ) {
        Text("YES, START")
    }

}
