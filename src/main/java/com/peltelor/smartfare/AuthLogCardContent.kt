/*
 * Renders one authentication log entry as a compact column of four small text lines. The date is
 * formatted with whatever SimpleDateFormat the caller passes in.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltelor.smartfare.db.AuthLog
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun AuthLogCardContent(log: AuthLog, isSuccess: Boolean, dateFormat: SimpleDateFormat) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text("Roll: ${log.roll}", fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Text(dateFormat.format(Date(log.dateTime)), fontSize = 11.sp)
        Text("Balance: ${log.currentBalance}  •  ${log.location}", fontSize = 11.sp)
        // The colour follows the caller's isSuccess flag, not this status text, so the two can
        // disagree if the caller derives them differently.
        Text(log.status, color = if (isSuccess) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 11.sp)
    }
}
