/*
 * Gson body that registers a device by its serial number. Model, manufacturer, Android version and
 * app version are optional and default to null.
 */
package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

data class DeviceRegisterRequest(
    @SerializedName("serial_number") val serialNumber: String,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("manufacturer") val manufacturer: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
