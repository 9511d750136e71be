/*
 * Room access to trip_records: inserting returns the row id, which later calls use to update
 * counters and to fetch or delete one trip.
 */
package com.peltelor.smartfare.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripRecordDao {
    /**
     * REPLACE with an existing id deletes and reinserts that row; with id 0 Room generates a new
     * id and returns it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTripRecord(trip: TripRecord): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTripRecords(trips: List<TripRecord>)

    @Update
    suspend fun updateTripRecord(trip: TripRecord)

    @Query("SELECT * FROM trip_records WHERE id = :id LIMIT 1")
    suspend fun getTripRecordById(id: Long): TripRecord?

    @Query("SELECT * FROM trip_records WHERE status = 'IN_PROGRESS' ORDER BY startTime DESC LIMIT 1")
    suspend fun getActiveTripRecord(): TripRecord?

    @Query("SELECT * FROM trip_records ORDER BY startTime DESC")
    suspend fun getAllTripRecords(): List<TripRecord>

    /**
     * Rewrites only the two counters, leaving status and other columns as they are; an unknown id
     * updates nothing.
     */
    @Query("UPDATE trip_records SET totalPunches = :punches, totalFare = :fare WHERE id = :id")
    suspend fun updatePunchesAndFare(id: Long, punches: Int, fare: Float)

    @Query("DELETE FROM trip_records")
    suspend fun deleteAllTripRecords()

    @Query("DELETE FROM trip_records WHERE id = :id")
    suspend fun deleteTripRecord(id: Long)
}
