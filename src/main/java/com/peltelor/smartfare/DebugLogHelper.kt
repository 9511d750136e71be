/*
 * Reads, clears and exports the device's logcat output for an in-app debug view. fetchLogs runs
 * logcat in dump mode on the IO dispatcher, keeps the lines that pass matchesFilter, and returns
 * only the newest maxLines of them. clearLogs wipes the log buffer, and copyToClipboard joins a
 * list into one clip and shows a toast. The helpers share no state, so they can be called in any
 * order. Both suspend functions must be called from a coroutine.
 */
package com.peltelor.smartfare

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DebugLogHelper {

    /**
     * Returns matching lines oldest first; with maxLines 300 and 450 matches, takeLast keeps
     * matches 151 to 450. On a failure the error text is appended to whatever lines were already
     * read, so callers get a list rather than an exception.
     */
    suspend fun fetchLogs(filter: String = "", tagFilter: String = "", maxLines: Int = 300): List<String> {
        return withContext(Dispatchers.IO) {
            val logs = mutableListOf<String>()
            try {
                // Read logcat buffer; "-d" dumps it and exits
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time"))
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                
                while (bufferedReader.readLine().also { line = it } != null) {
                    val lineStr = line!!
                    
                    if (matchesFilter(lineStr, filter, tagFilter)) {
                        logs.add(lineStr)
                    }
                }
                bufferedReader.close()
                process.destroy()
            } catch (e: Exception) {
                logs.add("Failed to read logcat: ${e.message}")
            }
            
            // Trimming happens after the full read, so every matching line is held in memory
            // first. maxLines must not be negative, because takeLast throws for a negative count
            // outside the try block; zero gives an empty list.
            if (logs.size > maxLines) {
                logs.takeLast(maxLines)
            } else {
                logs
            }
        }
    }

    /**
     * A line must pass the preset first and then the free-text filter. An empty or unknown
     * tagFilter passes every line. Matching is a case-insensitive substring test, so the NFC
     * preset also accepts a line containing "discard" because it contains "card".
     */
    private fun matchesFilter(lineStr: String, filter: String, tagFilter: String): Boolean {
        // Filter by custom tag selector
        val passesTagFilter = when (tagFilter) {
            "NFC" -> lineStr.contains("RCDESFire", ignoreCase = true) || 
                     lineStr.contains("IsoDep", ignoreCase = true) || 
                     lineStr.contains("NFC", ignoreCase = true) ||
                     lineStr.contains("card", ignoreCase = true)
            "API" -> lineStr.contains("ApiHandler", ignoreCase = true) || 
                     lineStr.contains("ApiResponse", ignoreCase = true) || 
                     lineStr.contains("Retrofit", ignoreCase = true) ||
                     lineStr.contains("sync", ignoreCase = true)
            "Location" -> lineStr.contains("LocationService", ignoreCase = true) || 
                          lineStr.contains("Fused Location", ignoreCase = true)
            "Errors" -> lineStr.contains(" E/", ignoreCase = true) || 
                        lineStr.contains(" E ", ignoreCase = true) ||
                        lineStr.contains("Exception", ignoreCase = true) ||
                        lineStr.contains("❌", ignoreCase = true) ||
                        lineStr.contains("failed", ignoreCase = true)
            else -> true
        }
        
        if (!passesTagFilter) {
            return false
        }
        // A blank filter, including one of only whitespace, turns the text check off.
        return filter.isBlank() || lineStr.contains(filter, ignoreCase = true)
    }

    suspend fun clearLogs(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // waitFor blocks this IO thread until logcat exits, and the exit code is not
                // checked, so true only means the command ran without throwing.
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-c"))
                process.waitFor()
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    fun copyToClipboard(context: Context, logs: List<String>) {
        try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // An empty list produces an empty clip and a toast reporting 0 lines.
            val text = logs.joinToString("\n")
            val clipData = ClipData.newPlainText("SmartFare Debug Logs", text)
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(context, "Copied ${logs.size} log lines to clipboard", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to copy: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
