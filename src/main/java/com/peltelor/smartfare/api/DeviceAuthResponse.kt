/*
 * Device login reply combining a success flag, optional message, a token with its type, and the
 * device's DeviceData record.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceAuthResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("token_type")
    val tokenType: String? = null,
    @SerializedName("data")
    val data: DeviceData? = null
)
