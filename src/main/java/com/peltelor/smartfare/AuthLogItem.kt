/*
 * Renders one auth log entry as a full-width card in a lazy list, and colors the card by whether
 * the entry's status reports success.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.peltelor.smartfare.db.AuthLog

import java.text.SimpleDateFormat

class AuthLogItem(
    private val items: List<AuthLog>,
    private val dateFormat: SimpleDateFormat
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must fall within items.
        val log = items[index]
        // This is a case-insensitive substring match, so "LOGIN_SUCCESS" and "success" both count.
        // Any other status, including an empty one, gets the light red card.
        val isSuccess = log.status.contains("SUCCESS", ignoreCase = true)

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (isSuccess) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                else Color(0xFFFFEBEE)
            )
        ) {
            AuthLogCardContent(log, isSuccess, dateFormat)
        }
    }
}
