/*
 * Three seconds after showing msg, puts back the default message and clears the card details and
 * balance, but only if no newer message has replaced msg meanwhile.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class MessageReset(
    private val msg: String,
    private val defaultMessage: String,
    private val message: MutableState<String>,
    private val messageType: MutableState<MessageType>,
    private val cardInfo: MutableState<String>,
    private val currentBalance: MutableState<Float?>
) {
    suspend operator fun invoke() {
        delay(3000)
        // Only reset if the message hasn't changed
        if (message.value == msg) {
            message.value = defaultMessage
            // The restored default is always styled as SUCCESS.
            messageType.value = MessageType.SUCCESS
            cardInfo.value = ""
            currentBalance.value = null
        }
    }
}
