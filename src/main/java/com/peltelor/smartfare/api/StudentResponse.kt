/*
 * Holds a student's roll, pin and name, each of which may be null.
 */
package com.peltelor.smartfare.api

import com.google.gson.annotations.SerializedName

data class StudentResponse(
    @SerializedName("roll") val roll: String? = null,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("name") val name: String? = null
)
