/*
 * Fetches all auth logs through the DAO; any Exception yields an empty list.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog

// --- Data Loading Functions ---
internal suspend fun loadAuthLogs(db: AppDatabase): List<AuthLog> = try {
    db.authLogDao().getAllAuthLogs()
} catch (e: Exception) {
    emptyList()
}
