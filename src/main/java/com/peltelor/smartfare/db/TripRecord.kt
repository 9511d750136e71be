/*
 * Room entity for one trip; a new record starts as IN_PROGRESS with endTime 0 and counters at zero
 * until later updates fill them in.
 */
package com.peltelor.smartfare.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trip_records")
data class TripRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startTime: Long,
    val endTime: Long = 0L, // 0 while active
    val startLocation: String = "N/A",
    val endLocation: String = "N/A",
    val totalPunches: Int = 0,
    val totalFare: Float = 0.0f,
    val syncedCount: Int = 0,
    val status: String = "IN_PROGRESS",
    val busNumber: String = "",
    val deviceName: String = ""
)
