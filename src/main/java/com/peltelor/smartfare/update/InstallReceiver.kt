/*
 * Handles the broadcast a PackageInstaller session sends with its status. When user action is
 * pending, it starts the system's confirmation screen carried in the intent. Success goes to
 * AppUpdater.setSuccess. Every other status goes to setFailed with the installer's message, or
 * with a fallback text that names the status number.
 */
package com.peltelor.smartfare.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the PackageInstaller session result that AppUpdater commits with.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status falls back to STATUS_FAILURE and so ends in the failure
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i("InstallReceiver", "Install status $status: $message")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 the typed overload is used; older versions need the
                    // deprecated untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // NEW_TASK is required because a receiver's Context is not an Activity. Nothing
                // happens when the intent carries no confirmation intent.
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> AppUpdater.setSuccess()
            else -> AppUpdater.setFailed(message ?: "Installation failed (status $status)")
        }
    }
}
