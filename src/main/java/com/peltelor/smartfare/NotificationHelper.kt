/*
 * Posts and removes a persistent, high-priority alert that counts card deductions still waiting to
 * sync with the server. showMissedSyncNotification makes sure the channel exists and builds a
 * notification that reopens MainActivity. It posts that notification under a fixed ID, so each
 * call replaces the previous one instead of stacking. A count of zero or less goes to
 * cancelMissedSyncNotification, which removes the alert by the same ID. Failures are logged, not
 * thrown.
 */
package com.peltelor.smartfare

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object NotificationHelper {

    private const val TAG = "NotificationHelper"
    /**
     * Posting and cancelling share these IDs, so changing one of them on only one side would leave
     * the alert unremovable.
     */
    const val SYNC_ALERT_CHANNEL_ID = "sync_alert_channel"
    const val SYNC_ALERT_NOTIFICATION_ID = 2001

    /**
     * Registering an existing channel ID again only updates its name and description and keeps the
     * user's settings, so calling this before every post is harmless.
     */
    fun createSyncAlertChannel(context: Context) {
        val channel = NotificationChannel(
            SYNC_ALERT_CHANNEL_ID,
            "Missed Sync Alerts",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "Alerts when offline card deductions fail to synchronize with server"
        channel.enableVibration(true)
        channel.setShowBadge(true)

        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    fun showMissedSyncNotification(context: Context, missedCount: Int) {
        // A count of zero or less means nothing is pending, so any alert already shown is cleared
        // instead of posting "Missed Sync Alert (0)".
        if (missedCount <= 0) {
            cancelMissedSyncNotification(context)
            return
        }

        try {
            createSyncAlertChannel(context)

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            // FLAG_IMMUTABLE is required when targeting Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val contentText = "$missedCount card deduction(s) pending sync with server."
            val bigText = "There are $missedCount card deduction(s) that failed to sync with the server. " +
                    "They will be retried automatically when internet connection is restored."

            val builder = NotificationCompat.Builder(context, SYNC_ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("⚠️ Missed Sync Alert ($missedCount)")
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true) // Prevents swiping away
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)

            val manager = ContextCompat.getSystemService(context, NotificationManager::class.java)

            // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without
            // it the method logs and returns, and no alert appears. Older versions skip this
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "POST_NOTIFICATIONS permission not granted; cannot display notification.")
                    return
                }
            }

            // The fixed ID updates the alert in place; going from 3 to 5 pending changes the title
            // to "(5)" without adding a second notification.
            manager?.notify(SYNC_ALERT_NOTIFICATION_ID, builder.build())
            Log.i(TAG, "Posted missed sync notification for $missedCount items.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to display missed sync notification: ${e.message}", e)
        }
    }

    fun cancelMissedSyncNotification(context: Context) {
        try {
            val manager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            manager?.cancel(SYNC_ALERT_NOTIFICATION_ID)
            Log.d(TAG, "Cancelled missed sync notification.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel missed sync notification: ${e.message}", e)
        }
    }
}
