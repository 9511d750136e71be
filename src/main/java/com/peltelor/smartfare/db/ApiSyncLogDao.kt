/*
 * Room access for api_sync_logs: rows are inserted, later rewritten by id through status updates,
 * and read back as lists or counts. Only rows whose status is FAILED or RETRYING count as pending
 * in the queries below.
 */
package com.peltelor.smartfare.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ApiSyncLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncLog(log: ApiSyncLog)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncLogs(logs: List<ApiSyncLog>)

    /**
     * Oldest first, so pending rows come back in the order they were logged.
     */
    @Query("SELECT * FROM api_sync_logs WHERE status = 'FAILED' OR status = 'RETRYING' ORDER BY timestamp ASC")
    suspend fun getFailedSyncLogs(): List<ApiSyncLog>

    @Query("SELECT * FROM api_sync_logs ORDER BY timestamp DESC")
    suspend fun getAllSyncLogs(): List<ApiSyncLog>

    /**
     * Leaving errorMessage out sets the column to null, clearing any earlier error.
     */
    @Query("UPDATE api_sync_logs SET status = :status, errorMessage = :errorMessage WHERE id = :id")
    suspend fun updateSyncLogStatus(id: Int, status: String, errorMessage: String? = null)

    @Query("DELETE FROM api_sync_logs")
    suspend fun deleteAllSyncLogs()

    @Query("SELECT COUNT(*) FROM api_sync_logs WHERE status = 'FAILED' OR status = 'RETRYING'")
    suspend fun getFailedSyncCount(): Int

    @Query("SELECT COUNT(*) FROM api_sync_logs WHERE (status = 'FAILED' OR status = 'RETRYING') AND timestamp >= :sinceTimestamp")
    suspend fun getFailedSyncCountSince(sinceTimestamp: Long): Int

    /**
     * Not suspend: Room emits a new count after each change to the table.
     */
    @Query("SELECT COUNT(*) FROM api_sync_logs WHERE status = 'FAILED' OR status = 'RETRYING'")
    fun observeFailedSyncCount(): Flow<Int>
}
