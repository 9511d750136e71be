package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

// Model dữ liệu để gửi app_version lên API
data class UpdateAppVersionRequest(
    @SerializedName("app_version") val appVersion: String
)
