/*
 * Draws a tab label as the title with its count in parentheses, in bold only while the shared
 * selected index equals this tab's index.
 */
package com.peltelor.smartfare

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class TabTitleContent(
    private val title: String,
    private val count: Int,
    private val index: Int,
    private val selectedTabIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            text = "$title ($count)",
            fontSize = 12.sp,
            fontWeight = if (selectedTabIndex.intValue == index) FontWeight.Bold else FontWeight.Normal
        )
    }
}
