/*
 * Lays out the debug log panel as a stateless composable. Every value it shows comes from the
 * caller: the lines, the selected filter, the keyword, both switches and the retrieving flag.
 * Every change goes back through a callback, so the caller owns filtering and reloading. Only Copy
 * and Clear call DebugLogHelper directly; Clear then calls onRetrieve so the caller reloads after
 * the clear. The lines are drawn last in a LazyColumn driven by the caller's listState, which lets
 * the caller control scrolling.
 */
package com.peltelor.smartfare

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Body of the debug log dialog: filters, actions and the log lines, newest last.
 */
@Composable
fun DebugLogDialogContent(
    logs: List<String>,
    onDismissRequest: () -> Unit,
    selectedFilterType: String,
    onFilterTypeChange: (String) -> Unit,
    filterKeyword: String,
    onFilterKeywordChange: (String) -> Unit,
    onRetrieve: () -> Unit,
    listState: LazyListState,
    context: Context,
    isRetrieving: Boolean,
    autoRefresh: Boolean,
    onAutoRefreshChange: (Boolean) -> Unit,
    showOverlay: Boolean,
    onToggleOverlay: (Boolean) -> Unit
) {
    // This scope belongs to the composition and is used only by Clear. A clear still running is
    // cancelled if the panel leaves the composition.
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The count is the size of the list passed in, so it reflects whatever the caller
            // chose to pass.
            Text("Debug Logs (${logs.size})", fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismissRequest) { Text("Close") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each label is passed verbatim to onFilterTypeChange, so the caller must match these
            // exact strings. The highlighted chip is whichever label equals selectedFilterType.
            listOf("All", "NFC", "API", "Location", "Errors").forEach { type ->
                FilterChip(
                    selected = selectedFilterType == type,
                    onClick = { onFilterTypeChange(type) },
                    label = { Text(type, fontSize = 10.sp) }
                )
            }
        }
        OutlinedTextField(
            value = filterKeyword,
            onValueChange = onFilterKeywordChange,
            label = { Text("Keyword") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while a retrieval runs, so repeated taps cannot start
            // overlapping retrieves from here.
            Button(onClick = onRetrieve, enabled = !isRetrieving) { Text(if (isRetrieving) "..." else "Retrieve", fontSize = 10.sp) }
            // Copies the lines as passed to this panel, so a filtered list copies only the shown
            // lines.
            OutlinedButton(onClick = { DebugLogHelper.copyToClipboard(context, logs) }) { Text("Copy", fontSize = 10.sp) }
            // clearLogs runs before onRetrieve within the same coroutine, so the reload comes
            // after the clear.
            OutlinedButton(onClick = { scope.launch { DebugLogHelper.clearLogs(); onRetrieve() } }) { Text("Clear", fontSize = 10.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto refresh", fontSize = 11.sp)
            Switch(checked = autoRefresh, onCheckedChange = onAutoRefreshChange)
            Text("  Overlay", fontSize = 11.sp)
            Switch(checked = showOverlay, onCheckedChange = onToggleOverlay)
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
            // Draws one monospace Text per entry, in list order. No key is given, so items are
            // identified by position.
            items(logs) { line ->
                Text(line, fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp)
            }
        }
    }
}
