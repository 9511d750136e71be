/*
 * Retries failed deductions, then refills the screen's lists through loadAllData, with a toast
 * before and after. The caller supplies the count shown in the messages and the states that the
 * reload writes.
 */
package com.peltelor.smartfare

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User

import kotlinx.coroutines.CoroutineScope

suspend fun retryFailedSyncs(
    context: Context,
    failedSyncCount: Int,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    db: AppDatabase,
    tripsList: MutableState<List<TripRecord>>,
    usersList: MutableState<List<User>>,
    authLogsList: MutableState<List<AuthLog>>,
    syncLogsList: MutableState<List<ApiSyncLog>>
) {
    Toast.makeText(context, "Retrying $failedSyncCount pending deduction(s)...", Toast.LENGTH_SHORT).show()
    // This returns before loadAllData is called. Its result is the success count in the final
    // toast, so 2 of 3 reads "Synced 2 of 3".
    val success = SyncHelper.retryFailedDeductions(context)
    loadAllData(scope, isLoading, db, tripsList, usersList, authLogsList, syncLogsList)
    Toast.makeText(context, "Synced $success of $failedSyncCount deduction(s)!", Toast.LENGTH_LONG).show()
}
