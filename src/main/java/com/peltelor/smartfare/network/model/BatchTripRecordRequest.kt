/*
 * Gson body that sends several trip records in one request, tagged with the app version.
 */
package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

data class BatchTripRecordRequest(
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("trips") val trips: List<TripRecordRequest>
)
