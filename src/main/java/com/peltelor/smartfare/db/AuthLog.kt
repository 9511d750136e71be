/*
 * Room entity for one auth_logs row: a roll's check time, balance, location and status.
 */
package com.peltelor.smartfare.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "auth_logs")
data class AuthLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val roll: String,
    val dateTime: Long,
    val currentBalance: Float,
    val location: String,
    val status: String
)
