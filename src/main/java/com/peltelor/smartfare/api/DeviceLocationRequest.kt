/*
 * Request body for reportLocation: latitude and longitude are required, and the other readings are
 * optional and sent under the lower-case keys shown.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

/**
 * Address and timestamp are plain strings, so no format is checked here.
 */
data class DeviceLocationRequest(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("speed") val speed: Float? = null,
    @SerializedName("accuracy") val accuracy: Float? = null,
    @SerializedName("altitude") val altitude: Double? = null,
    @SerializedName("heading") val heading: Float? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("timestamp") val timestamp: String? = null
)
