/*
 * Shows the device setup dialog. Its fields are seeded from the activity's current DeviceConfig,
 * or, when there is none, the id comes from the device serial and the other fields start blank.
 * Fetch runs setupFormFetchConfig in the activity's lifecycleScope and hands it the field states,
 * the error text and the busy flag to update. Save writes a new DeviceConfig through
 * saveDeviceConfig and closes the dialog by clearing showSetup.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.peltelor.smartfare.network.SmartFareRepository
import kotlinx.coroutines.launch

/**
 * Device setup: fetch the bus and device details for a device id from the server, or type them,
 * and save them to device_config.json.
 */
@Composable
fun DeviceSetupForm(activity: MainActivity) {
    val config = activity.deviceConfig
    // remember has no keys here, so these fields read the config only on first composition. A
    // config that changes elsewhere while the dialog is open does not refresh them.
    val deviceId = remember { mutableStateOf(config?.deviceId ?: SmartFareRepository.getDeviceSerial(activity)) }
    val busNumber = remember { mutableStateOf(config?.busNumber ?: "") }
    val deviceNumber = remember { mutableStateOf(config?.deviceNumber ?: "") }
    val deviceName = remember { mutableStateOf(config?.deviceName ?: "") }
    val fetchError = remember { mutableStateOf("") }
    val isFetching = remember { mutableStateOf(false) }
    val scope = activity.lifecycleScope

    AlertDialog(
        onDismissRequest = { if (activity.deviceConfig != null) activity.showSetup.value = false },
        title = { Text("Device setup") },
        text = {
            Column {
                SetupField("Device ID", deviceId)
                OutlinedButton(
                    onClick = {
                        isFetching.value = true
                        fetchError.value = ""
                        scope.launch { setupFormFetchConfig(activity, deviceId, busNumber, deviceNumber, deviceName, fetchError, isFetching) }
                    },
                    enabled = !isFetching.value
                ) { Text(if (isFetching.value) "Fetching..." else "Fetch") }
                // The error is cleared before each fetch, so this line shows only the latest
                // fetch's message.
                if (fetchError.value.isNotEmpty()) Text(fetchError.value, color = Color(0xFFC62828))
                SetupField("Bus Number", busNumber)
                SetupField("Device Number", deviceNumber)
                SetupField("Device Name", deviceName)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    activity.saveDeviceConfig(MainActivity.DeviceConfig(busNumber.value, deviceNumber.value, deviceName.value, deviceId.value))
                    activity.showSetup.value = false
                },
                enabled = deviceId.value.isNotBlank() && busNumber.value.isNotBlank()
            ) { Text("Save") }
        }
    )
}

/**
 * A single-line field bound directly to a MutableState, so typing writes straight into the state
 * that Save reads.
 */
@Composable
private fun SetupField(label: String, state: MutableState<String>) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
