/*
 * Starts one coroutine per user in this scope, each calling syncUser with the shared semaphore,
 * token and activity, and returns all their results.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.awaitUserSyncs(
    users: List<User>,
    concurrencyLimit: Semaphore,
    token: String,
    activity: MainActivity
): List<Any> {
    val deferredList = users.map { user ->
        async {
            syncUser(concurrencyLimit, user, token, activity)
        }
    }
    // Results follow the order of users; awaitAll fails as soon as any sync throws.
    return deferredList.awaitAll() // Wait for all to finish
}
