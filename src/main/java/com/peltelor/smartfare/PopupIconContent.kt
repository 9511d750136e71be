/*
 * Renders a popup's status icon as animated-visibility content, choosing the drawable from the
 * shared popup type, so changing that type changes the icon.
 */
package com.peltelor.smartfare

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class PopupIconContent(
    private val popupType: MutableState<MessageType>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(top = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // popupType.value is read during composition, so a new type recomposes this and shows
            // the matching drawable.
            val iconRes = popupIconRes(popupType)
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(140.dp)
            )
        }
    }

    /**
     * The when has no else branch, so it must cover every MessageType value, and a new value fails
     * compilation until it is mapped here; for example, WARNING maps to ic_warning.
     */
    private fun popupIconRes(popupType: MutableState<MessageType>): Int {
        return when (popupType.value) {
            MessageType.SUCCESS -> R.drawable.ic_success
            MessageType.ERROR -> R.drawable.ic_fail
            MessageType.WARNING -> R.drawable.ic_warning
            MessageType.INFO -> R.drawable.ic_info
        }
    }
}
