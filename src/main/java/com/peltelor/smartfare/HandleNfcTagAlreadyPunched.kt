/*
 * Warns the card was punched at lastTime, asks for a wait, plays failSound, shows a popup, clears
 * readingCard.
 */
package com.peltelor.smartfare

// 🔹 Already punched
internal suspend fun MainActivity.handleNfcTagAlreadyPunched(lastTime: String) {
    updateStatus("⚠️ Card already punched recently at $lastTime", MessageType.WARNING, false)
    updateCardInfo("⏳ Please wait before reusing the card.")
    failSound?.start()
    showPopup(MessageType.WARNING)
    readingCard = false
}
