/*
 * Draws the terminal's main screen directly from MainActivity's state objects. It shows a header
 * with device identity and a menu, a status card coloured by message type, trip controls, update
 * text and an optional live debug overlay, with a centred popup layered over them. Two
 * long-running effects start with the screen: IdleMessageLoop once, and TripPunchesLoader again
 * whenever tripActive changes. Trip confirmations, the trip summary and the setup, records, backup
 * and debug-log screens appear below whenever their flags are set. Some flags live in the
 * activity, the rest only in this composable.
 */
package com.peltelor.smartfare

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltelor.smartfare.update.AppUpdater
import com.peltelor.smartfare.update.UpdateState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Colour of the status card for each message type. */
fun messageColor(type: MessageType): Color = when (type) {
    MessageType.SUCCESS -> Color(0xFF2E7D32)
    MessageType.ERROR -> Color(0xFFC62828)
    MessageType.WARNING -> Color(0xFFEF6C00)
    MessageType.INFO -> Color(0xFF1565C0)
}

/** What the user sees of an update check. */
fun updateStateText(state: UpdateState): String = when (state) {
    is UpdateState.Idle -> ""
    is UpdateState.Checking -> "Checking for updates..."
    is UpdateState.Downloading ->
        if (state.progress >= 0f) "Downloading update: ${(state.progress * 100).toInt()}% (${state.bytes}/${state.total} bytes)"
        else "Downloading update: ${state.bytes} bytes"
    is UpdateState.Installing -> "Installing: ${state.message}"
    is UpdateState.Failed -> "Update failed: ${state.reason}"
    is UpdateState.Success -> "Update installed"
    is UpdateState.UpToDate -> "App is up to date (v${state.version})"
}

@Composable
fun MainScreen(activity: MainActivity) {
    // These flags are local to this composable, so only this screen's menu and dialogs can open or
    // close them.
    var menuOpen by remember { mutableStateOf(false) }
    var showRecords by remember { mutableStateOf(false) }
    var showBackup by remember { mutableStateOf(false) }
    var showDebugLogs by remember { mutableStateOf(false) }
    var showOverlay by remember { mutableStateOf(false) }
    // Collected from AppUpdater's shared state, so progress appears whichever caller started the
    // check.
    val updateState by AppUpdater.updateState.collectAsState()
    // Remembered so one formatter is reused across recompositions instead of being rebuilt each
    // time.
    val timeFormat = remember { SimpleDateFormat("hh:mm aa", Locale.US) }

    // Keyed on Unit, so it starts once and is cancelled only when MainScreen leaves the
    // composition.
    LaunchedEffect(Unit) {
        IdleMessageLoop(activity.lastActiveTime, activity.tripActive, activity.message, activity.messageType, activity.cardInfo, activity.currentBalance)()
    }
    // Keyed on tripActive. Starting or ending a trip cancels the running loader and launches a new
    // one.
    LaunchedEffect(activity.tripActive.value) {
        TripPunchesLoader(activity.tripActive, activity.tripStartedAt, activity, activity.activeTripDbId, activity.tripPunchesCount)()
    }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text("SmartFare", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                            // Copied to a local because deviceConfig is a delegated property,
                            // which cannot be smart-cast after the null check.
                            val config = activity.deviceConfig
                            Text(
                                if (config != null) "Bus ${config.busNumber} • Device ${config.deviceNumber} (${config.deviceName})" else "Device not configured",
                                fontSize = 11.sp
                            )
                        }
                        Box {
                            TextButton(onClick = { menuOpen = true }) { Text("Menu") }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(text = { Text("Device setup") }, onClick = { menuOpen = false; activity.showSetup.value = true })
                                DropdownMenuItem(text = { Text("Records") }, onClick = { menuOpen = false; showRecords = true })
                                DropdownMenuItem(text = { Text("Backup") }, onClick = { menuOpen = false; showBackup = true })
                                DropdownMenuItem(text = { Text("Debug logs") }, onClick = { menuOpen = false; showDebugLogs = true })
                                DropdownMenuItem(text = { Text("Check for updates") }, onClick = { menuOpen = false; activity.updater.checkForUpdates(isManual = true) })
                            }
                        }
                    }

                    Card(colors = CardDefaults.cardColors(containerColor = messageColor(activity.messageType.value)), modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(activity.message.value, color = Color.White, fontWeight = FontWeight.Bold)
                            if (activity.cardInfo.value.isNotEmpty()) Text(activity.cardInfo.value, color = Color.White, fontSize = 12.sp)
                            // The balance line appears only after updateBalance has set a value;
                            // null hides it.
                            activity.currentBalance.value?.let { Text("Balance: $it", color = Color.White, fontSize = 12.sp) }
                        }
                    }

                    if (activity.tripActive.value) {
                        Text("Trip active since ${timeFormat.format(Date(activity.tripStartedAt.value))}", fontWeight = FontWeight.SemiBold)
                        Text("Punches: ${activity.tripPunchesCount.value}")
                        Button(
                            onClick = { activity.showEndTripConfirm.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
                        ) { Text("End") }
                    } else {
                        Text("No active trip", fontWeight = FontWeight.SemiBold)
                        Button(
                            onClick = { activity.showStartTripConfirm.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                        ) { Text("Start") }
                    }

                    // Idle maps to empty text, which is filtered out so no blank line is drawn.
                    updateStateText(updateState).takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 11.sp) }

                    if (showOverlay) {
                        LiveDebugOverlay(onDismiss = { showOverlay = false }, onOpenFull = { showDebugLogs = true })
                    }
                }

                // Drawn after the column inside the Box, so it sits on top, centred. Visibility
                // follows popupVisible, which showPopup holds for 1.5 s.
                AnimatedVisibility(visible = activity.popupVisible.value, modifier = Modifier.align(Alignment.Center)) {
                    // The content is built from popupType and invoked with this AnimatedVisibility
                    // scope as receiver.
                    Box(modifier = Modifier.background(Color(0x66000000))) { PopupIconContent(activity.popupType)(this@AnimatedVisibility) }
                }
            }
        }

        if (activity.showStartTripConfirm.value) {
            AlertDialog(
                onDismissRequest = { activity.showStartTripConfirm.value = false },
                title = { Text("Start a new trip?") },
                text = { Text("Students can tap their cards once the trip has started.") },
                confirmButton = {
                    StartTripButton(
                        activity, activity.showStartTripConfirm, activity.tripActive, activity.tripStartedAt, activity.activeTripDbId,
                        activity.tripPunchesCount, activity.message, activity.messageType, activity.cardInfo, activity.currentBalance
                    )
                },
                dismissButton = { CancelButton(activity.showStartTripConfirm) }
            )
        }
        if (activity.showEndTripConfirm.value) {
            AlertDialog(
                onDismissRequest = { if (!activity.isEndingTrip.value) activity.showEndTripConfirm.value = false },
                title = { Text("End this trip?") },
                text = { Text("Failed deductions are retried and the trip record is sent to the server.") },
                confirmButton = {
                    EndAndSyncButton(
                        activity, activity.isEndingTrip, activity.tripStartedAt, activity.activeTripDbId, activity.tripActive,
                        activity.tripPunchesCount, activity.showEndTripConfirm, activity.message, activity.messageType,
                        activity.cardInfo, activity.currentBalance, activity.showTripSummaryDialog
                    )()
                },
                dismissButton = { EndTripCancelButton(activity.isEndingTrip, activity.showEndTripConfirm)() }
            )
        }
        // Shown whenever the activity holds summary data; setting it back to null hides the
        // dialog.
        activity.showTripSummaryDialog.value?.let { summary ->
            AlertDialog(
                onDismissRequest = { activity.showTripSummaryDialog.value = null },
                title = { Text("Trip summary") },
                text = {
                    Column {
                        Text("Started: ${summary.startTimeStr}")
                        Text("Ended: ${summary.endTimeStr}")
                        Text("Punches: ${summary.finalCount}")
                        Text("Fare collected: ${summary.finalFare}")
                        Text("Synced on retry: ${summary.syncedCount}")
                        Text("Missed syncs: ${summary.missedSyncCount}")
                    }
                },
                confirmButton = { TripSummaryOkButton(activity.showTripSummaryDialog)() }
            )
        }
        // Driven by activity state, so onCreate can force setup open when no config exists.
        if (activity.showSetup.value) DeviceSetupForm(activity)
        if (showRecords) RecordsScreen(activity) { showRecords = false }
        if (showBackup) BackupDialog(activity) { showBackup = false }
        // The overlay switch in the debug dialog sets showOverlay here, which adds
        // LiveDebugOverlay to the main column. Its onOpenFull callback reopens this dialog.
        if (showDebugLogs) {
            DebugLogDialog(showOverlay = showOverlay, onToggleOverlay = { showOverlay = it }, onDismiss = { showDebugLogs = false })
        }
    }
}
