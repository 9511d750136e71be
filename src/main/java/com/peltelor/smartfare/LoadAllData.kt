/*
 * Launches one coroutine that sets isLoading, runs the four loaders one after another on the IO
 * dispatcher and writes each list to its state as soon as it is loaded, then clears isLoading.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the four record lists in the given scope; isLoading is set while the queries run.
 */
fun loadAllData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    db: AppDatabase,
    tripsList: MutableState<List<TripRecord>>,
    usersList: MutableState<List<User>>,
    authLogsList: MutableState<List<AuthLog>>,
    syncLogsList: MutableState<List<ApiSyncLog>>
) {
    scope.launch {
        isLoading.value = true
        // The lists are assigned in this order, one by one. A screen reading them mid-load can
        // therefore see fresh trips next to older users or logs.
        withContext(Dispatchers.IO) {
            tripsList.value = loadTripRecords(db)
            usersList.value = loadUsers(db)
            authLogsList.value = loadAuthLogs(db)
            syncLogsList.value = loadSyncLogs(db)
        }
        isLoading.value = false
    }
}
