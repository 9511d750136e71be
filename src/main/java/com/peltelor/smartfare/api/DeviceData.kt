/*
 * Describes one device by integer id, name, type, serial number and status, with optional nested
 * DeviceDetails; the JSON key serial_number maps to serialNumber.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceData(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String?,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("serial_number")
    val serialNumber: String?,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("details")
    val details: DeviceDetails? = null,
)
