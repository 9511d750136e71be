/*
 * Returns every API sync log via the DAO, or an empty list if it throws.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase

internal suspend fun loadSyncLogs(db: AppDatabase): List<ApiSyncLog> = try {
    db.apiSyncLogDao().getAllSyncLogs()
} catch (e: Exception) {
    emptyList()
}
