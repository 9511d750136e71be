/*
 * Shows a Cancel button for the end-trip confirmation. Tapping it only clears showEndTripConfirm.
 */
package com.peltelor.smartfare

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EndTripCancelButton(
    private val isEndingTrip: MutableState<Boolean>,
    private val showEndTripConfirm: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // The button is left out entirely while a trip is ending, so the confirmation cannot be
        // dismissed in the middle of a sync.
        if (!isEndingTrip.value) {
                                OutlinedButton(
                                    onClick = remember {
                                        {
                                            showEndTripConfirm.value = false
                                        }
                                    }
                                ) {
                                    Text("Cancel")
                                }
                            }
    }
}
