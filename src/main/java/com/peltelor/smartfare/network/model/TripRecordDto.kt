package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

/**
 * Model dữ liệu cho một bản ghi chuyến đi từ API.
 */
data class TripRecordDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("device_id") val deviceId: Long? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("trip_start_date_time") val tripStartDateTime: String? = null,
    @SerializedName("trip_end_date_time") val tripEndDateTime: String? = null,
    @SerializedName("total_punches") val totalPunches: Int = 0,
    @SerializedName("successful_sync_count") val successfulSyncCount: Int = 0,
    @SerializedName("failed_sync_count") val failedSyncCount: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
