/*
 * Returns all trip records from the DAO, or an empty list when it throws.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.TripRecord

internal suspend fun loadTripRecords(db: AppDatabase): List<TripRecord> = try {
    db.tripRecordDao().getAllTripRecords()
} catch (e: Exception) {
    emptyList()
}
