/*
 * Warns the trip hasn't started, notes scanning is paused, plays failSound, shows a popup, clears
 * readingCard.
 */
package com.peltelor.smartfare

// 🔹 Trip not started by bus_helper
internal suspend fun MainActivity.handleNfcTagNotStarted() {
    updateStatus("⚠️ Trip not started! Tap 'Start' first.", MessageType.WARNING, false)
    updateCardInfo("🚫 Card scanning is paused until bus helper starts trip.")
    failSound?.start()
    showPopup(MessageType.WARNING)
    readingCard = false
}
