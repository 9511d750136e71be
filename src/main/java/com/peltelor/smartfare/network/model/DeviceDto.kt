package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

/**
 * Device as the V2 server knows it; bearerToken comes with registration.
 */
data class DeviceDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("bearer_token") val bearerToken: String? = null
)
