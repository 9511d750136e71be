/*
 * Shows an API token error, calls handleFail, then clears readingCard.
 */
package com.peltelor.smartfare

// 🔹 Token error
internal fun MainActivity.fetchFromApiAndProcessTokenError() {
    updateStatus("❌ API token error", MessageType.ERROR, false)
    handleFail()
    readingCard = false
}
