/*
 * Shows a card read failure, calls handleFail, then clears readingCard.
 */
package com.peltelor.smartfare

// 🔹 Failed read
internal fun MainActivity.handleNfcTagReadFailed() {
    updateStatus("❌ Failed to read card", MessageType.ERROR, false)
    handleFail()
    readingCard = false
}
