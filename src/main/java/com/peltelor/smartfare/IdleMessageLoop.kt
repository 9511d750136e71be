/*
 * Once a second, forever until its coroutine is cancelled, checks how long it has been since
 * lastActiveTime and, after a minute of inactivity, swaps the shown message for an idle prompt
 * that depends on whether a trip is active.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class IdleMessageLoop(
    private val lastActiveTime: MutableState<Long>,
    private val tripActive: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val messageType: MutableState<MessageType>,
    private val cardInfo: MutableState<String>,
    private val currentBalance: MutableState<Float?>
) {
    suspend operator fun invoke() {
        delay(1000)
        do {
            val elapsed = System.currentTimeMillis() - lastActiveTime.value
            // Strictly greater than a minute: with activity at 10,000 ms, now at 70,000 ms does
            // not trigger, but 70,001 ms does.
            if (elapsed > 60_000) {
                val idleMsg = if (tripActive.value)
                    "💳 Tap a student card to begin..."
                else
                    "⏸️ Tap 'Start' to begin receiving cards"
                // Writing only on change keeps the states from being rewritten every second while
                // idle.
                if (message.value != idleMsg) {
                    message.value = idleMsg
                    messageType.value =
                        if (tripActive.value) MessageType.SUCCESS else MessageType.INFO
                    cardInfo.value = ""
                    currentBalance.value = null
                }
            }
            delay(1000)
        } while (true)
    }
}
