package com.peltelor.smartfare

import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.db.User
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Refreshes one user's stored balance from the server; true when the server answered.
 */
internal suspend fun syncUser(semaphore: Semaphore, user: User, token: String, activity: MainActivity): Boolean =
    semaphore.withPermit {
        // A null response returns false without touching the stored user. withPermit releases the
        // permit either way.
        val balance = ApiHandler.getUserBalance(user.roll, token) ?: return@withPermit false
        user.balance = balance.balance.toFloat()
        activity.db.userDao().updateUser(user)
        true
    }
