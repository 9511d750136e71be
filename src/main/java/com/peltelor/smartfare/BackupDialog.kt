/*
 * Builds a two-stage backup dialog on top of DatabaseBackupHelper. In the first stage the user can
 * export the database, either through exportDatabase or to a file picked with the system document
 * creator, or can pick a JSON file to import. A picked file is read and parsed into an
 * ImportSummary, and its raw text is kept in pendingJson. A non-null summary switches the dialog
 * to the second stage, which shows the counts and the option checkboxes and offers Confirm import.
 * Back clears both values to return to the first stage. All work runs in the activity's
 * lifecycleScope.
 */
package com.peltelor.smartfare

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch

/**
 * Export the database (backups folder and Downloads, or a chosen file) and import a chosen backup
 * after showing its summary.
 */
@Composable
fun BackupDialog(activity: MainActivity, onDismiss: () -> Unit) {
    // The activity's scope is used rather than a composition scope, so an export or import started
    // here keeps running even if the dialog is dismissed meanwhile.
    val scope = activity.lifecycleScope
    // Holds the raw backup text. The confirm button offers the import only when both this and
    // summary are non-null.
    var pendingJson by remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<DatabaseBackupHelper.ImportSummary?>(null) }
    var error by remember { mutableStateOf("") }
    var clearExisting by remember { mutableStateOf(false) }
    var restoreDeviceConfig by remember { mutableStateOf(false) }
    fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    // A null uri means the picker was cancelled, so nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            DatabaseBackupHelper.exportToUri(activity, uri)
                .onSuccess { toast("Backup saved to file") }
                .onFailure { toast("Export failed: ${it.message}") }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // Clears any earlier error before reading, so a stale message does not stay beside a
            // freshly parsed summary.
            error = ""
            // A parse failure is rethrown by getOrThrow and becomes the failure of the whole
            // chain. pendingJson is set only after parsing succeeds, and before summary is set, so
            // confirm never sees a summary without its text.
            DatabaseBackupHelper.readTextFromUri(activity, uri)
                .mapCatching { text -> DatabaseBackupHelper.parseBackupJson(text).getOrThrow().also { pendingJson = text } }
                .onSuccess { summary = it }
                .onFailure { error = it.message ?: "Invalid backup file" }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Backup & restore") },
        text = {
            Column {
                val s = summary
                if (s == null) {
                    Button(onClick = { scope.launch { exportDatabase(activity) } }) { Text("Export database") }
                    OutlinedButton(onClick = { exportLauncher.launch("smartfare_backup.json") }) { Text("Export to file") }
                    OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }) { Text("Import") }
                } else {
                    Text("Exported: ${s.exportDate}")
                    Text("Users: ${s.usersCount}, auth logs: ${s.authLogsCount}, sync logs: ${s.syncLogsCount}, trips: ${s.tripsCount}")
                    Text(if (s.hasDeviceConfig) "Device config included" else "No device config")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = clearExisting, onCheckedChange = { clearExisting = it }); Text("Clear existing data")
                    }
                    // The restore checkbox appears only when the backup carries a device config.
                    // Otherwise restoreDeviceConfig keeps its earlier value, which starts as
                    // false.
                    if (s.hasDeviceConfig) Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = restoreDeviceConfig, onCheckedChange = { restoreDeviceConfig = it }); Text("Restore device config")
                    }
                }
                if (error.isNotEmpty()) Text(error, color = Color(0xFFC62828))
            }
        },
        confirmButton = {
            val json = pendingJson
            if (summary != null && json != null) {
                Button(onClick = {
                    scope.launch {
                        DatabaseBackupHelper.executeImport(activity, json, clearExisting, restoreDeviceConfig)
                            .onSuccess {
                                // After a successful import that restored the config, deviceConfig
                                // is reloaded from the file. The header and later deduction notes
                                // then use the imported values.
                                if (restoreDeviceConfig) activity.deviceConfig = activity.loadDeviceConfig()
                                toast("Imported ${it.usersCount} users, ${it.authLogsCount} auth logs, ${it.syncLogsCount} sync logs, ${it.tripsCount} trips")
                                onDismiss()
                            }
                            .onFailure { error = "Import failed: ${it.message}" }
                    }
                }) { Text("Confirm import") }
            } else {
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        },
        dismissButton = if (summary != null) ({ TextButton(onClick = { summary = null; pendingJson = null }) { Text("Back") } }) else null
    )
}
