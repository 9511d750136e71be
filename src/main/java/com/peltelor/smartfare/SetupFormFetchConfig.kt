/*
 * Looks up a device's configuration by the entered ID and copies the bus number, device number and
 * device name into the form's Compose state. Missing details become empty strings. A null or
 * unsuccessful response sets fetchError instead and leaves the fields untouched.
 */
package com.peltelor.smartfare

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltelor.smartfare.api.ApiHandler

/**
 * Fetch device configuration from server and fill the setup form fields
 */
suspend fun setupFormFetchConfig(
    context: Context,
    deviceIdInput: MutableState<String>,
    busNumber: MutableState<String>,
    deviceNumber: MutableState<String>,
    deviceName: MutableState<String>,
    fetchError: MutableState<String>,
    isFetching: MutableState<Boolean>
) {
    val response = ApiHandler.getDeviceConfig(deviceIdInput.value, context)
    if (response != null && response.success && response.data != null) {
        busNumber.value = response.data.details?.busNumber ?: ""
        deviceNumber.value = response.data.details?.deviceNumber ?: ""
        deviceName.value = response.data.details?.deviceName ?: ""
    } else {
        fetchError.value = "Failed to fetch config"
    }
    // This runs on both outcomes; fetchError is never cleared here.
    isFetching.value = false
}
