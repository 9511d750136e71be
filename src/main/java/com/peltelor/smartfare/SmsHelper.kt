/*
 * Formats a trip duration and sends a sync-failure SMS alert through Android's SmsManager.
 * sendTripSyncFailedAlert decides whether an alert is needed and builds a four-line message from
 * the bus number, formatted duration and missed-sync counts. It hands the message to sendSms,
 * which picks the SmsManager for the API level and splits long texts. A skipped or failed send
 * comes back as false rather than an exception.
 */
package com.peltelor.smartfare

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

object SmsHelper {
    private const val TAG = "SmsHelper"
    /**
     * Used when the caller passes no phone number.
     */
    const val DEFAULT_ALERT_PHONE = "01000000000"

    /**
     * Negative durations count as 0, and only the two largest units are shown: 3,725,000 ms gives
     * "1h 2m", 65,000 ms gives "1m 5s" and 999 ms gives "0s".
     */
    fun formatDuration(durationMillis: Long): String {
        val totalSeconds = (durationMillis / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }

    fun sendTripSyncFailedAlert(
        context: Context,
        busNumber: String,
        tripDurationMillis: Long,
        missedSyncCount: Int,
        totalPendingCount: Int = missedSyncCount,
        phoneNumber: String = DEFAULT_ALERT_PHONE
    ): Boolean {
        // Skips only when both counts are zero or less, so one positive count is enough to send.
        if (missedSyncCount <= 0 && totalPendingCount <= 0) {
            Log.d(TAG, "No missed syncs, skipping SMS alert.")
            return false
        }

        val durationText = formatDuration(tripDurationMillis)
        val safeBusNumber = busNumber.trim().ifBlank { "N/A" }
        // The total is shown only when it exceeds a positive missed count: 3 and 5 give "3 (Total:
        // 5)", while 0 and 4 give just "0".
        val missedSyncText = if (totalPendingCount > missedSyncCount && missedSyncCount > 0) {
            "$missedSyncCount (Total: $totalPendingCount)"
        } else {
            missedSyncCount.toString()
        }

        val message = buildString {
            append("VU Bus Alert: Sync Failed!")
            append("\nBus: $safeBusNumber")
            append("\nDuration: $durationText")
            append("\nMissed Sync: $missedSyncText")
        }

        return sendSms(context, phoneNumber, message)
    }

    fun sendSms(context: Context, phoneNumber: String, message: String): Boolean {
        // Any exception, including a SecurityException when SEND_SMS is not granted, is logged and
        // turned into false. true only means the text was handed to SmsManager, not that it was
        // delivered.
        return try {
            // From Android S the per-context SmsManager service is used, falling back to the
            // default when it is null.
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            // Text longer than one SMS is sent as a multipart message rather than a single text.
            val parts = smsManager.divideMessage(message)

            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            }

            Log.i(TAG, "SMS alert sent to $phoneNumber: $message")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send SMS to $phoneNumber: ${e.message}", e)
            false
        }
    }
}
