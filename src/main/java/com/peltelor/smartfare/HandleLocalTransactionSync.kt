/*
 * Forwards a local transaction to syncWithApi with the user, location, punch time and busFare as
 * Int.
 */
package com.peltelor.smartfare

import android.location.Location
import com.peltelor.smartfare.db.User

// 🔹 Local DB transaction sync
internal suspend fun MainActivity.handleLocalTransactionSync(user: User, location: Location, punchTime: Long) {
    syncWithApi(user, busFare.toInt(), location, punchTime)
}
