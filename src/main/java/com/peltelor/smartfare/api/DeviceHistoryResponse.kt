/*
 * Result of getDeviceHistory: a success flag and an optional list of entries.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceHistoryResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<DeviceHistoryItem>? = null
)
