/*
 * Draws the summary dialog's OK button, which clears the stored trip summary.
 */
package com.peltelor.smartfare

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TripSummaryOkButton(
    private val showTripSummaryDialog: MutableState<MainActivity.TripSummaryData?>
) {

    @Composable
    operator fun invoke() {
        Button(
                        onClick = remember {
                            {
                                // Setting the state to null drops the TripSummaryData that
                                // endTripSummary stored.
                                showTripSummaryDialog.value = null
                            }
                        }
                    ) {
                        Text("OK")
                    }
    }
}
