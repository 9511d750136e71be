/*
 * Shows a server user-not-found error, calls handleFail, then clears readingCard.
 */
package com.peltelor.smartfare

// 🔹 User not found
internal fun MainActivity.fetchFromApiAndProcessUserNotFound() {
    updateStatus("❌ User not found on server", MessageType.ERROR, false)
    handleFail()
    readingCard = false
}
