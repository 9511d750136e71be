/*
 * Shows a sync log's status string as small bold text, green when the caller marks it successful
 * and red otherwise.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peltelor.smartfare.db.ApiSyncLog

@Composable
internal fun SyncLogStatusText(log: ApiSyncLog, isSuccess: Boolean) {
    // Colour follows only the isSuccess flag; log.status is shown verbatim and never inspected
    // here.
    Text(
        text = log.status,
        color = if (isSuccess) Color(0xFF2E7D32) else Color(0xFFC62828),
        fontWeight = FontWeight.Bold,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
