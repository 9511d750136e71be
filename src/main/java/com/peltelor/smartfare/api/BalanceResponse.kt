/*
 * Parsed balance reply; every field is nullable, so callers must handle any missing value.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class BalanceResponse(

    @SerializedName("balance")
    val balance: Double? = null,

    @SerializedName("roll")
    val roll: String? = null,

    @SerializedName("name")
    val name: String? = null
)
