package com.peltelor.smartfare.update

/**
 * Progress of an update check, download and install, as AppUpdater publishes it.
 */
sealed class UpdateState {
    object Idle : UpdateState()
    /**
     * isManual travels with the check. A failed automatic check ends at Idle, not Failed.
     */
    data class Checking(val isManual: Boolean) : UpdateState()
    data class Downloading(val progress: Float, val bytes: Long, val total: Long) : UpdateState()
    data class Installing(val message: String) : UpdateState()
    data class Failed(val reason: String) : UpdateState()
    object Success : UpdateState()
    /**
     * version is the version code found on the server, e.g. 16 shows as "App is up to date (v16)".
     */
    data class UpToDate(val version: Long) : UpdateState()
}
