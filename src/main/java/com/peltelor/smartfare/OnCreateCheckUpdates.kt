package com.peltelor.smartfare

import com.peltelor.smartfare.update.AppUpdater
import kotlinx.coroutines.delay

// ---------- update checks ----------
internal suspend fun onCreateCheckUpdates(updater: AppUpdater) {
    // 1) startup check after a 15s delay
    delay(15_000)
    // Runs once after startup delay, with no toast, so background checks stay silent.
    updater.checkForUpdates(isManual = false)
}
