/*
 * Draws the bold label of a retry button inside a row, using the count given at construction; a
 * count of 3 shows "Retry Failed Syncs (3)".
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class RetryButtonContent(private val failedSyncCount: Int) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        Text(
            text = "🔄 Retry Failed Syncs ($failedSyncCount)",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
