/*
 * Shows device debug logs in two Compose surfaces: a large dialog with keyword and tag filters,
 * and a small live card. Both read their entries from DebugLogHelper.fetchLogs. The dialog owns
 * all filter, list and refresh state and hands it to DebugLogDialogContent as values plus setter
 * lambdas. Calling a setter recomposes the dialog, which can restart the fetch effects keyed on
 * that state. The card polls on its own and has no link to the dialog beyond the callbacks it is
 * given.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun DebugLogDialog(
    showOverlay: Boolean,
    onToggleOverlay: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var filterKeyword by remember { mutableStateOf("") }
    // "All" is a sentinel for no tag filter: each fetch turns it into an empty tagFilter instead
    // of passing it through.
    var selectedFilterType by remember { mutableStateOf("All") }
    var logs by remember { mutableStateOf<List<String>>(emptyList()) }
    var isRetrieving by remember { mutableStateOf(false) }
    var autoRefresh by remember { mutableStateOf(false) }
    // Holds the most recent fetch launched by retrieve(), so the next call can cancel it. The
    // auto-refresh loop is not tracked here.
    var fetchJob by remember { mutableStateOf<Job?>(null) }

    val listState = rememberLazyListState()

    // Reusable retrieval method
    fun retrieve() {
        // Set before cancelling so the indicator stays on across back-to-back calls; only the job
        // that survives clears it.
        isRetrieving = true
        // A newer fetch cancels the one before, so a slower stale fetch cannot overwrite its result
        fetchJob?.cancel()
        fetchJob = scope.launch {
            // Reads the filter state at launch time, so a job always fetches with the filters
            // current when it started.
            val retrieved = DebugLogHelper.fetchLogs(
                   filter = filterKeyword,
                                      tagFilter = if (selectedFilterType == "All") "" else selectedFilterType
                                  )            
            logs = retrieved
            isRetrieving = false
            
            // Auto scroll to the last item of logs retrieved if log list is not empty
            if (retrieved.isNotEmpty()) {
                // Scrolls to the newest entry: with 50 entries this is index 49. The isNotEmpty
                // guard keeps an empty result from producing index -1.
                listState.scrollToItem(retrieved.size - 1)
            }
        }
    }

    // Initial + filter change triggered fetch
    LaunchedEffect(selectedFilterType, filterKeyword) {
        // Re-keyed on both filters, so every keystroke in the keyword field starts a new fetch,
        // which cancels the previous one; the first composition also fetches once.
        retrieve()
    }

    // Auto-refresh timed polling logic (every 3 seconds when enabled)
    LaunchedEffect(autoRefresh) {
        // The effect restarts whenever autoRefresh changes. Switching it off cancels the running
        // loop at its delay, and the restarted effect then sees false and does nothing.
        if (autoRefresh) {
            while (isActive) {
                // The filter variables are read from state on every pass, so a filter change
                // applies on the next poll without restarting the loop. This fetch does not touch
                // isRetrieving or fetchJob.
                val retrieved = DebugLogHelper.fetchLogs(
                    filter = filterKeyword,
                    tagFilter = if (selectedFilterType == "All") "" else selectedFilterType
                )
                logs = retrieved
                
                // Auto scroll to the last item if the list is not empty
                if (retrieved.isNotEmpty()) {
                    listState.scrollToItem(retrieved.size - 1)
                }
                
                // The wait starts after the fetch and scroll finish, so the real period is fetch
                // time plus 3 seconds.
                delay(3000)
            }
        }
    }

    // Turning off the platform default width lets the Surface's 96% width and 92% height fractions
    // size the dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            // Every filter or toggle change made inside the content goes through these lambdas
            // into the state above. That is what re-keys the LaunchedEffects, so the content never
            // fetches on its own.
            DebugLogDialogContent(
                logs = logs,
                onDismissRequest = onDismiss,
                selectedFilterType = selectedFilterType,
                onFilterTypeChange = { selectedFilterType = it },
                filterKeyword = filterKeyword,
                onFilterKeywordChange = { filterKeyword = it },
                onRetrieve = { retrieve() },
                listState = listState,
                context = context,
                isRetrieving = isRetrieving,
                autoRefresh = autoRefresh,
                onAutoRefreshChange = { autoRefresh = it },
                showOverlay = showOverlay,
                onToggleOverlay = onToggleOverlay
            )
        }
    }
}

/**
 * Live debug log overlay.
 * Auto-polls for recent logs every 2 seconds.
 */
@Composable
fun LiveDebugOverlay(
    onDismiss: () -> Unit,
    onOpenFull: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Local to the card, so each time it enters composition it starts empty and shows the waiting
    // text until the first poll returns.
    var recentLogs by remember { mutableStateOf<List<String>>(emptyList()) }

    // Auto-poll logs every 2 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once per entry into composition and is cancelled at
        // its delay when the card leaves.
        while (isActive) {
            // Asks for four lines, but only the last three are drawn below, so the fourth line
            // fetched is never shown.
            val retrieved = DebugLogHelper.fetchLogs(maxLines = 4)
            recentLogs = retrieved
            delay(2000) // Poll every 2 seconds
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xF0181818)
        ),
        border = CardDefaults.outlinedCardBorder().copy(
            brush = SolidColor(Color(0xFF00E5FF))
        )
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // Overlay Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "● LIVE DEBUG LOGS",
                    color = Color(0xFF00E5FF),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // The two labels are clickable text with their own padding, which widens each tap
                // target beyond the glyph.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "Full View",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clickable(onClick = onOpenFull)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    Text(
                        text = "✕",
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // An empty result from any poll brings the placeholder back, even after entries have
            // been shown.
            if (recentLogs.isEmpty()) {
                Text(
                    text = "Waiting for log events...",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            } else {
                // Show latest few entries
                recentLogs.takeLast(3).forEach { logEntry ->
                    val isErr = logEntry.contains(" E/") || logEntry.contains("❌") || logEntry.contains("Exception")
                    // Matching is by substring, so a tag marker or emoji anywhere in the line
                    // counts.
                    val isWarn = logEntry.contains(" W/") || logEntry.contains("⚠️")
                    val isSuccess = logEntry.contains("✅")

                    // Order sets precedence: error beats warning, which beats success. A line
                    // holding both "⚠️" and "Exception" is red; one with only "✅" is green;
                    // anything else is grey.
                    val color = when {
                        isErr -> Color(0xFFFF6B6B)
                        isWarn -> Color(0xFFFFD166)
                        isSuccess -> Color(0xFF06D6A0)
                        else -> Color(0xFFB0BEC5)
                    }

                    // maxLines = 1 cuts every entry to a single row, so long lines are truncated,
                    // not wrapped, which keeps the card's height fixed at three rows.
                    Text(
                        text = logEntry,
                        color = color,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 12.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
