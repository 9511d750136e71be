/*
 * Returns all users from the DAO, or an empty list on any Exception.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.User

internal suspend fun loadUsers(db: AppDatabase): List<User> = try {
    db.userDao().getAllUsers()
} catch (e: Exception) {
    emptyList()
}
