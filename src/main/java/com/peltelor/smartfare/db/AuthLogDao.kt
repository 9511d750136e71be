/*
 * Room access to auth_logs for inserting, listing newest first, and matching or counting SUCCESS
 * entries.
 */
package com.peltelor.smartfare.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AuthLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAuthLog(authLog: AuthLog)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAuthLogs(logs: List<AuthLog>)

    @Query("SELECT * FROM auth_logs ORDER BY dateTime DESC")
    suspend fun getAllAuthLogs(): List<AuthLog>

    /**
     * Matches a SUCCESS row whose dateTime is less than 120000 from timestamp either way; e.g.
     * timestamp 1000000 accepts 880001 to 1119999. With several matches, LIMIT 1 returns one in no
     * set order.
     */
    @Query("SELECT * FROM auth_logs WHERE roll = :roll AND status = 'SUCCESS' AND ABS(dateTime - :timestamp) < 120000 LIMIT 1")
    suspend fun getAuthLogNearTimestamp(roll: String, timestamp: Long): AuthLog?

    @Query("DELETE FROM auth_logs")
    suspend fun deleteAllAuthLogs()

    @Query("SELECT COUNT(*) FROM auth_logs WHERE status = 'SUCCESS' AND dateTime >= :sinceTimestamp")
    suspend fun getSuccessCountSince(sinceTimestamp: Long): Int
}
