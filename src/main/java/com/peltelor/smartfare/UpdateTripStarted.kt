/*
 * Applies a newly started trip to the shared Compose state. It marks the trip active with its
 * start time and database id, resets punches to zero, plays the success sound when one is loaded,
 * shows a success prompt, and clears the card info and balance.
 */
package com.peltelor.smartfare

import androidx.compose.runtime.MutableState

suspend fun updateTripStarted(
    now: Long,
    newTripId: Long,
    activity: MainActivity,
    tripActive: MutableState<Boolean>,
    tripStartedAt: MutableState<Long>,
    activeTripDbId: MutableState<Long>,
    tripPunchesCount: MutableState<Int>,
    message: MutableState<String>,
    messageType: MutableState<MessageType>,
    cardInfo: MutableState<String>,
    currentBalance: MutableState<Float?>,
) {

    tripActive.value = true

    tripStartedAt.value = now

    activeTripDbId.value = newTripId

    tripPunchesCount.value = 0

    activity.successSound?.start()

    message.value = "💳 Trip started! Tap student card to begin..."

    messageType.value = MessageType.SUCCESS

    cardInfo.value = ""

    currentBalance.value = null
}
