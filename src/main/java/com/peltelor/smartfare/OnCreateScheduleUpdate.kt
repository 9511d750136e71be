/*
 * Passes the updater to scheduleDailyUpdate; onCreateCheckUpdates does the delayed startup check.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.update.AppUpdater

internal suspend fun MainActivity.onCreateScheduleUpdate(updater: AppUpdater) {
    // 2) daily periodic check
    scheduleDailyUpdate(updater)
}
