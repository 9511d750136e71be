/*
 * Shows the locally stored trips, users, auth logs and sync logs in a full-screen dialog with four
 * tabs. On first composition it calls loadAllData once, handing it the four list state holders and
 * the isLoading flag, which the title reads. The trimmed search text then filters the open tab's
 * list by a few text fields per record type. While any sync log is FAILED or RETRYING, a button
 * calls retryFailedSyncs on the activity's lifecycle scope with the same state holders. RecordCard
 * draws the three-line cards used for trips and users.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Trips, users, auth logs and sync logs in tabs, filtered by the search text, with a retry of
 * failed syncs while any exist.
 */
@Composable
fun RecordsScreen(activity: MainActivity, onDismiss: () -> Unit) {
    // lifecycleScope belongs to the activity, not to this composition, so work launched through it
    // keeps running after the dialog closes and stops only when the activity is destroyed.
    val scope = activity.lifecycleScope
    val isLoading = remember { mutableStateOf(false) }
    val tripsList = remember { mutableStateOf(emptyList<TripRecord>()) }
    val usersList = remember { mutableStateOf(emptyList<User>()) }
    val authLogsList = remember { mutableStateOf(emptyList<AuthLog>()) }
    val syncLogsList = remember { mutableStateOf(emptyList<ApiSyncLog>()) }
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    // The pattern gives a 12-hour clock with an AM/PM marker. Locale.US keeps the month names and
    // the marker in English whatever the device locale is. It is remembered so one formatter
    // serves every row.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.US) }
    // The order must match the indices in the when below: 0 trips, 1 users, 2 auth logs, and any
    // other index sync logs.
    val tabTitles = listOf("Trips", "Users", "Auth logs", "Sync logs")

    // The Unit key makes the load run once, when the dialog enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { loadAllData(scope, isLoading, activity.db, tripsList, usersList, authLogsList, syncLogsList) }

    // Turning off the platform default width lets the Surface below fill the whole screen instead
    // of a narrow dialog.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isLoading.value) "Records (loading...)" else "Records", fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                TabRow(selectedTabIndex = selectedTabIndex.intValue) {
                    // TabsContent returns a composable lambda that is invoked at once. It gets the
                    // selectedTabIndex holder, and the TabRow and the list both read that holder.
                    TabsContent(tabTitles, tripsList, usersList, authLogsList, syncLogsList, selectedTabIndex)()
                }
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    label = { Text("Search") },
                    singleLine = true,
                    trailingIcon = { SearchClearButton(searchQuery)() },
                    modifier = Modifier.fillMaxWidth()
                )
                // The count is recomputed from syncLogsList on each recomposition. For example,
                // logs with status SUCCESS, FAILED and RETRYING give 2, so the button appears; a
                // list of only SUCCESS logs hides it.
                val failedSyncCount = syncLogsList.value.count { it.status == "FAILED" || it.status == "RETRYING" }
                if (failedSyncCount > 0) {
                    Button(onClick = {
                        scope.launch {
                            // failedSyncCount is the value captured when the button was composed,
                            // not a fresh count at click time.
                            retryFailedSyncs(activity, failedSyncCount, scope, isLoading, activity.db, tripsList, usersList, authLogsList, syncLogsList)
                        }
                    }) { RetryButtonContent(failedSyncCount)(this) }
                }
                // Trimming means a query of only spaces counts as empty and shows every record.
                val q = searchQuery.value.trim()
                // The fields are Any and are compared by toString, so numbers match by their text.
                // For example, q "12" matches a trip whose busNumber is 12, and also any other
                // listed field containing "12", ignoring case.
                fun hit(vararg fields: Any) = q.isEmpty() || fields.any { it.toString().contains(q, ignoreCase = true) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    when (selectedTabIndex.intValue) {
                        // Only bus number, device name, status and start location are searched. An
                        // endTime of 0 or less is shown as "running" instead of a time.
                        0 -> items(tripsList.value.filter { hit(it.busNumber, it.deviceName, it.status, it.startLocation) }) { trip ->
                            RecordCard(
                                "Trip #${trip.id} • ${trip.status} • Bus ${trip.busNumber}",
                                "${dateFormat.format(Date(trip.startTime))} → ${if (trip.endTime > 0) dateFormat.format(Date(trip.endTime)) else "running"}",
                                "Punches ${trip.totalPunches} • Fare ${trip.totalFare} • Synced ${trip.syncedCount}"
                            )
                        }
                        // Users can be found by name, roll or card hex. Balance is displayed but
                        // not searched.
                        1 -> items(usersList.value.filter { hit(it.name, it.roll, it.cardHex) }) { user ->
                            RecordCard(user.name, "Roll ${user.roll} • Card ${user.cardHex}", "Balance: ${user.balance}")
                        }
                        2 -> {
                            // The filter runs once into shown, so the count and each index refer
                            // to the same filtered list.
                            val shown = authLogsList.value.filter { hit(it.roll, it.status, it.location) }
                            items(shown.size) { index -> AuthLogItem(shown, dateFormat)(this, index) }
                        }
                        else -> items(syncLogsList.value.filter { hit(it.roll, it.status, it.errorMessage ?: "") }) { log ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                // The weighted column takes the width left over after the status
                                // text on the right.
                                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("Roll: ${log.roll} • ${log.amount}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        Text(dateFormat.format(Date(log.timestamp)), fontSize = 11.sp)
                                        // The error line appears only for logs that carry a
                                        // message. The search above treats a null message as an
                                        // empty string.
                                        log.errorMessage?.let { Text(it, fontSize = 11.sp) }
                                    }
                                    // The second argument is true only for the exact status
                                    // SUCCESS.
                                    SyncLogStatusText(log, log.status == "SUCCESS")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bold 12sp title over two 11sp lines in a full-width card.
 */
@Composable
private fun RecordCard(title: String, line1: String, line2: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(line1, fontSize = 11.sp)
            Text(line2, fontSize = 11.sp)
        }
    }
}
