/*
 * Emits one tab per title and labels each with the size of the list its position maps to. Position
 * fixes the order: trips, users, auth logs, then sync logs. Clicking a tab writes its index into
 * the shared selected index, which both the tab and its label read.
 */
package com.peltelor.smartfare

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User

class TabsContent(
    private val tabTitles: List<String>,
    private val tripsList: MutableState<List<TripRecord>>,
    private val usersList: MutableState<List<User>>,
    private val authLogsList: MutableState<List<AuthLog>>,
    private val syncLogsList: MutableState<List<ApiSyncLog>>,
    private val selectedTabIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        tabTitles.forEachIndexed { index, title ->
            val count = when (index) {
                0 -> tripsList.value.size
                1 -> usersList.value.size
                2 -> authLogsList.value.size
                else -> syncLogsList.value.size
            }
            Tab(
                selected = selectedTabIndex.intValue == index,
                onClick = remember(index) { { selectedTabIndex.intValue = index } },
                text = { TabTitleContent(title, count, index, selectedTabIndex)() }
            )
        }
    }
}
