/*
 * Gson body for one location report. Only latitude and longitude are required. Null optional
 * fields are left out of the JSON under Gson's default settings. The timestamp is a plain string,
 * so callers choose its format.
 */
package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

data class DeviceLocationRequest(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("accuracy") val accuracy: Float? = null,
    @SerializedName("speed") val speed: Float? = null,
    @SerializedName("bearing") val bearing: Float? = null,
    @SerializedName("altitude") val altitude: Double? = null,
    @SerializedName("bus_id") val busId: Long? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("timestamp") val timestamp: String? = null
)
