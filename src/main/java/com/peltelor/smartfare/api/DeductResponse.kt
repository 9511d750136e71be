/*
 * Parsed reply to a deduction; units and cost arrive as strings while id and service are integers,
 * all of them nullable.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class DeductResponse(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("service") val service: Int? = null,
    @SerializedName("units") val units: String? = null,
    @SerializedName("cost") val cost: String? = null,
    @SerializedName("timestamp") val timestamp: String? = null
)
