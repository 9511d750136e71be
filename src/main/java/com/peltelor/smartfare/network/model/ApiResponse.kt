package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

/**
 * Envelope of every V2 server reply; data is null when the server sends none, token comes with
 * registration.
 */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
    @SerializedName("token") val token: String? = null
)
