/*
 * Shows a clickable "✕" that empties the shared search query, and shows nothing while the query is
 * already empty.
 */
package com.peltelor.smartfare

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SearchClearButton(private val searchQuery: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        if (searchQuery.value.isNotEmpty()) {
            Text(
                text = "✕",
                modifier = Modifier
                    .clickable(onClick = remember { { searchQuery.value = "" } })
                    .padding(8.dp),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
