/*
 * One history entry: an untyped location map and the time it changed, either of which may be null.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeviceHistoryItem(
    @SerializedName("new_location") val newLocation: Map<String, Any>? = null,
    @SerializedName("changed_at") val changedAt: String? = null
)
