package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

// ─── Device Authentication / Management ───

data class DeviceRegisterRequest(
    @SerializedName("serial_number") val serialNumber: String
)
