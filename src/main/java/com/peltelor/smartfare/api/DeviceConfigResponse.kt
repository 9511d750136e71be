/*
 * Device configuration reply: a success flag plus nullable DeviceData.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceConfigResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: DeviceData?
)
