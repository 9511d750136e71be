/*
 * Room entity for one api_sync_logs row: roll, amount, time, status and optional error.
 */
package com.peltelor.smartfare.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "api_sync_logs")
data class ApiSyncLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val roll: String,
    val amount: Float,
    val timestamp: Long,
    val status: String,
    val errorMessage: String? = null
)
