/*
 * Holds the access and refresh tokens parsed from the token endpoint's JSON.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class AuthTokenResponse(
    @SerializedName("access") val access: String?,
    @SerializedName("refresh") val refresh: String? = null
)
