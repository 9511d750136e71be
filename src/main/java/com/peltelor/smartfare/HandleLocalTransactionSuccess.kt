package com.peltelor.smartfare

// 🔹 Local DB transaction success
internal fun MainActivity.handleLocalTransactionSuccess() {
    // Safe call: when no success callback is registered, nothing happens.
    onPunchSuccess?.invoke()
}
