package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

/**
 * Model dữ liệu để gửi bản ghi chuyến đi mới lên API.
 */
data class TripRecordRequest(
    @SerializedName("trip_start_date_time") val tripStartDateTime: String,
    @SerializedName("trip_end_date_time") val tripEndDateTime: String,
    @SerializedName("total_punches") val totalPunches: Int,
    @SerializedName("successful_sync_count") val successfulSyncCount: Int,
    @SerializedName("failed_sync_count") val failedSyncCount: Int,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("details") val details: Map<String, Any>? = null
)
