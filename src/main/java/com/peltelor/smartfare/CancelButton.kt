/*
 * Renders a small outlined Cancel button whose only action is setting the shared
 * showStartTripConfirm state to false.
 */
package com.peltelor.smartfare

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun CancelButton(showStartTripConfirm: MutableState<Boolean>) {
	OutlinedButton(
		onClick = { showStartTripConfirm.value = false }) { Text("Cancel", fontSize = 10.sp) }
}
