/*
 * Reply for location reports and logout: a success flag plus an optional message.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class GenericApiResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null
)
