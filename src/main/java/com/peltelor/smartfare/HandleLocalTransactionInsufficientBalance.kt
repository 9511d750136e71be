/*
 * Warns of insufficient balance, shows the user's balance, plays failSound when non-null, then
 * opens a warning popup.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.db.User

// 🔹 Insufficient balance
internal suspend fun MainActivity.handleLocalTransactionInsufficientBalance(user: User) {
    updateStatus("⚠️ Insufficient balance", MessageType.WARNING, false)
    updateBalance(user.balance)
    failSound?.start()
    showPopup(MessageType.WARNING)
}
