/*
 * Gson maps JSON keys that contain spaces, such as "Bus Number", onto these three nullable
 * strings.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceDetails(
    @SerializedName("Bus Number") val busNumber: String?,
    @SerializedName("Device Name") val deviceName: String?,
    @SerializedName("Device Number") val deviceNumber: String?
)
