/*
 * Copies the four Room tables (users, auth logs, sync logs, trip records) and the optional
 * device_config.json from internal files into one JSON document, and loads such a document back.
 * createBackupJson builds the payload and its counts. exportDatabase and exportToUri both call it
 * and differ only in where the bytes are written. Import has two steps: readTextFromUri fetches
 * the text and parseBackupJson previews its counts without touching the database, then
 * executeImport writes everything inside one Room transaction. All database and file work is moved
 * onto Dispatchers.IO.
 */
package com.peltelor.smartfare

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.room.withTransaction
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backup & Restore for the SmartFare database (JSON format).
 *
 * SUPPORTED TABLES:
 *  - User (cards + balances)
 *  - AuthLog (scan history)
 *  - ApiSyncLog (sync status)
 *  - TripRecord (trip session records)
 */
object DatabaseBackupHelper {

    private const val TAG = "DatabaseBackupHelper"

    /**
     * Shared by the preview, export and import paths. Counts are array lengths or list sizes.
     * hasDeviceConfig only says whether the backup carried a deviceConfig object, not whether it
     * was restored. A missing date becomes "" here but "Unknown" in parseBackupJson.
     */
    data class ImportSummary(
        val usersCount: Int,
        val authLogsCount: Int,
        val syncLogsCount: Int,
        val tripsCount: Int = 0,
        val hasDeviceConfig: Boolean,
        val exportDate: String = ""
    )

    /**
     * file is always the app-folder copy. publicUriPath is shown to the user and has three forms:
     * an absolute path below Android 10, the relative string "Downloads/SmartFare/<name>" on 10
     * and above, or the app file's path when no public copy was recorded.
     */
    data class ExportResult(
        val file: File,
        val publicUriPath: String,
        val usersCount: Int,
        val authLogsCount: Int,
        val syncLogsCount: Int,
        val tripsCount: Int = 0
    )

    /**
     * Shared helper to build the backup JSON string from all 4 tables.
     */
    suspend fun createBackupJson(context: Context): Pair<String, ImportSummary> = withContext(Dispatchers.IO) {
        /**
         * Each table is read in full into memory by a separate query, with no surrounding
         * transaction.
         */
        val db = AppDatabase.getDatabase(context)
        val users = db.userDao().getAllUsers()
        val authLogs = db.authLogDao().getAllAuthLogs()
        val syncLogs = db.apiSyncLogDao().getAllSyncLogs()
        val tripRecords = db.tripRecordDao().getAllTripRecords()

        /**
         * The same file name is written back by executeImport, so the two must stay in step.
         */
        val deviceConfigFile = File(context.filesDir, "device_config.json")
        var deviceConfigJson: JSONObject? = null
        if (deviceConfigFile.exists()) {
            // A config file that cannot be read or is not valid JSON is dropped quietly. The
            // backup then goes ahead without it, and hasDeviceConfig reports false.
            deviceConfigJson = runCatching {
                JSONObject(deviceConfigFile.readText())
            }.getOrNull()
        }

        val exportRoot = JSONObject()
        exportRoot.put("app", "SmartFare VU")
        /**
         * The version is written as 1, and neither parseBackupJson nor executeImport reads it.
         */
        exportRoot.put("version", 1)
        exportRoot.put("exportedAt", System.currentTimeMillis())
        /**
         * exportedDate uses the device's default locale and time zone and is only for display.
         * exportedAt holds the epoch milliseconds.
         */
        exportRoot.put("exportedDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        
        if (deviceConfigJson != null) {
            exportRoot.put("deviceConfig", deviceConfigJson)
        }

        val usersArray = JSONArray()
        for (user in users) {
            val userObj = JSONObject()
            userObj.put("cardHex", user.cardHex)
            userObj.put("roll", user.roll)
            userObj.put("name", user.name)
            userObj.put("pin", user.pin)
            userObj.put("balance", user.balance)
            usersArray.put(userObj)
        }
        exportRoot.put("users", usersArray)

        val authLogsArray = JSONArray()
        for (log in authLogs) {
            val logObj = JSONObject()
            logObj.put("roll", log.roll)
            logObj.put("dateTime", log.dateTime)
            logObj.put("currentBalance", log.currentBalance)
            logObj.put("location", log.location)
            logObj.put("status", log.status)
            authLogsArray.put(logObj)
        }
        exportRoot.put("authLogs", authLogsArray)

        val syncLogsArray = JSONArray()
        for (log in syncLogs) {
            val logObj = JSONObject()
            logObj.put("roll", log.roll)
            logObj.put("amount", log.amount)
            logObj.put("timestamp", log.timestamp)
            logObj.put("status", log.status)
            // JSONObject.NULL keeps the key present where putting a Kotlin null would drop it. On
            // import, isNull turns it back into null rather than text.
            logObj.put("errorMessage", log.errorMessage ?: JSONObject.NULL)
            syncLogsArray.put(logObj)
        }
        exportRoot.put("apiSyncLogs", syncLogsArray)

        // ── Trip Records ─────────────────────────────────────────────────────
        val tripRecordsArray = JSONArray()
        for (trip in tripRecords) {
            val tripObj = JSONObject()
            // Trip ids are exported and restored as they are. Rows from the other tables carry no
            // id in the JSON. What happens when a restored id matches an existing row is decided
            // by insertTripRecords.
            tripObj.put("id", trip.id)
            tripObj.put("startTime", trip.startTime)
            tripObj.put("endTime", trip.endTime)
            tripObj.put("startLocation", trip.startLocation)
            tripObj.put("endLocation", trip.endLocation)
            tripObj.put("totalPunches", trip.totalPunches)
            tripObj.put("totalFare", trip.totalFare)
            tripObj.put("syncedCount", trip.syncedCount)
            tripObj.put("status", trip.status)
            tripObj.put("busNumber", trip.busNumber)
            tripObj.put("deviceName", trip.deviceName)
            tripRecordsArray.put(tripObj)
        }
        exportRoot.put("tripRecords", tripRecordsArray)

        /**
         * The output is indented two spaces. The summary's date is read back from the root so it
         * matches the written text exactly.
         */
        val jsonPayload = exportRoot.toString(2)
        Pair(
            jsonPayload,
            ImportSummary(
                users.size, authLogs.size, syncLogs.size, tripRecords.size,
                deviceConfigJson != null,
                exportRoot.optString("exportedDate")
            )
        )
    }

    /**
     * Writes the backup JSON to the app's backups folder and, if possible, to public downloads.
     */
    suspend fun exportDatabase(context: Context): Result<ExportResult> = withContext(Dispatchers.IO) {
        // Any failure in building or writing the app copy turns into a failed Result. Only the
        // public copy below has its own catch, so failing there does not fail the export.
        runCatching {
            val (jsonPayload, summary) = createBackupJson(context)

            // The name has one-second resolution. Two exports in the same second get the same
            // name, and writeText overwrites the earlier app copy.
            val fileName = "smartfare_backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.json"
            
            // Write standard internal format
            val appExternalDir = context.getExternalFilesDir("backups") ?: context.filesDir
            // getExternalFilesDir("backups") already names a folder called backups, so the file
            // lands in backups/backups. When external storage is unavailable it lands in
            // filesDir/backups instead.
            val backupsDir = File(appExternalDir, "backups")
            // The result of mkdirs is ignored. If the folder is still missing, writeText throws
            // and the whole export fails.
            if (!backupsDir.exists()) backupsDir.mkdirs()
            val appFile = File(backupsDir, fileName)
            appFile.writeText(jsonPayload)

            // Try writing to public downloads folder
            var publicUriString = appFile.absolutePath
            try {
                // Below Android 10 the file is written straight to the public Downloads path,
                // which depends on legacy storage access. Any refusal is caught at the fallback
                // below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val publicDir = File(downloadsDir, "SmartFare")
                    if (!publicDir.exists()) publicDir.mkdirs()
                    val publicFile = File(publicDir, fileName)
                    publicFile.writeText(jsonPayload)
                    publicUriString = publicFile.absolutePath
                } else {
                    // From Android 10 the copy goes through the MediaStore Downloads collection,
                    // with the SmartFare subfolder given as RELATIVE_PATH.
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SmartFare")
                    }
                    val resolver = context.contentResolver
                    val collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    val uri = resolver.insert(collectionUri, contentValues)
                    // If insert returns null, publicUriString keeps the app file's path.
                    uri?.let {
                        resolver.openOutputStream(it)?.use { out ->
                            out.write(jsonPayload.toByteArray())
                        }
                        publicUriString = "Downloads/SmartFare/$fileName"
                    }
                }
            } catch (e: Exception) {
                // Both branches set publicUriString only after a successful write. An exception
                // therefore leaves it pointing at the app copy, and the export still reports
                // success.
                Log.w(TAG, "Public downloads export fallback: ${e.message}")
            }

            Log.i(TAG, "✅ Database exported: $publicUriString")
            ExportResult(
                appFile, publicUriString, summary.usersCount, summary.authLogsCount, summary.syncLogsCount, summary.tripsCount
            )
        }
    }

    /**
     * Writes the database backup directly to the given content URI.
     */
    suspend fun exportToUri(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The URI comes from the caller, such as a document chosen by the user. The summary is
            // not needed here and is discarded.
            val (jsonPayload, _) = createBackupJson(context)
            // A null stream is turned into an exception, so the Result fails instead of reporting
            // success with nothing written.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(jsonPayload.toByteArray())
            } ?: throw IllegalStateException("Could not open output stream for URI")
        }
    }

    /**
     * Reads raw JSON text from the given content URI.
     */
    suspend fun readTextFromUri(context: Context, uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            // The whole file is read into memory. Kotlin's bufferedReader decodes it as UTF-8, and
            // use closes the reader and the stream under it.
            val inputStream = resolver.openInputStream(uri) ?: throw IllegalStateException("Unable to open input stream for selected file")
            inputStream.bufferedReader().use { it.readText() }
        }
    }

    /**
     * Parses JSON string and returns a summary of records without executing database changes.
     */
    fun parseBackupJson(jsonString: String): Result<ImportSummary> {
        // Plain parsing with no I/O, so this function is not suspend. Malformed JSON becomes a
        // failed Result.
        return runCatching {
            val root = JSONObject(jsonString)
            val usersArray = root.optJSONArray("users")
            val authLogsArray = root.optJSONArray("authLogs")
            val apiSyncLogsArray = root.optJSONArray("apiSyncLogs")
            val tripRecordsArray = root.optJSONArray("tripRecords")

            // Any one of the four arrays is enough. A key whose value is not an array counts as
            // absent. For example, {"users":[]} passes with every count at zero.
            if (usersArray == null && authLogsArray == null && apiSyncLogsArray == null && tripRecordsArray == null) {
                throw IllegalArgumentException("Invalid backup file: no 'users', 'authLogs', 'apiSyncLogs', or 'tripRecords' found.")
            }

            // Elements are only counted, not checked. These numbers preview what executeImport
            // will try to insert.
            ImportSummary(
                usersCount = usersArray?.length() ?: 0,
                authLogsCount = authLogsArray?.length() ?: 0,
                syncLogsCount = apiSyncLogsArray?.length() ?: 0,
                tripsCount = tripRecordsArray?.length() ?: 0,
                hasDeviceConfig = root.has("deviceConfig"),
                exportDate = root.optString("exportedDate", "Unknown")
            )
        }
    }

    /**
     * Executes import into the database. Replaces or Merges depending on [clearExisting].
     * Optionally restores the device config if [restoreDeviceConfig] is true.
     */
    suspend fun executeImport(
        context: Context,
        jsonString: String,
        clearExisting: Boolean,
        restoreDeviceConfig: Boolean
    ): Result<ImportSummary> = withContext(Dispatchers.IO) {
        // Any failure, whether parsing, a non-object element or a DAO call, becomes a failed
        // Result after the transaction rolls back.
        runCatching {
            val root = JSONObject(jsonString)
            val db = AppDatabase.getDatabase(context)

            // One transaction: a backup that fails to parse midway rolls the wipe back
            db.withTransaction {
                // 1. Wipe tables if requested
                if (clearExisting) {
                    Log.i(TAG, "Clearing existing tables before import...")
                    // With clearExisting false, imported rows are added next to existing ones, and
                    // duplicates are handled however each DAO insert resolves conflicts.
                    db.userDao().deleteAllUsers()
                    db.authLogDao().deleteAllAuthLogs()
                    db.apiSyncLogDao().deleteAllSyncLogs()
                    db.tripRecordDao().deleteAllTripRecords()
                }

                // 2. Import Users
                val usersArray = root.optJSONArray("users")
                val usersList = mutableListOf<User>()
                if (usersArray != null) {
                    for (i in 0 until usersArray.length()) {
                        // getJSONObject throws if an element is not an object. That aborts the
                        // whole import and undoes any wipe done above.
                        val obj = usersArray.getJSONObject(i)
                        // Missing fields default to empty strings and a balance of 0. optDouble is
                        // narrowed back to Float to fit the entity.
                        usersList.add(
                            User(
                                cardHex = obj.optString("cardHex", ""),
                                roll = obj.optString("roll", ""),
                                name = obj.optString("name", ""),
                                pin = obj.optString("pin", ""),
                                balance = obj.optDouble("balance", 0.0).toFloat()
                            )
                        )
                    }
                    // Each table is written in one batch insert, and only when there are rows.
                    if (usersList.isNotEmpty()) db.userDao().insertUsers(usersList)
                }

                // 3. Import AuthLogs
                val authLogsArray = root.optJSONArray("authLogs")
                val authLogsList = mutableListOf<AuthLog>()
                if (authLogsArray != null) {
                    for (i in 0 until authLogsArray.length()) {
                        val obj = authLogsArray.getJSONObject(i)
                        // A missing dateTime defaults to the time of import, and a missing status
                        // to "Success". Sync logs below default to "SUCCESS" instead.
                        authLogsList.add(
                            AuthLog(
                                roll = obj.optString("roll", ""),
                                dateTime = obj.optLong("dateTime", System.currentTimeMillis()),
                                currentBalance = obj.optDouble("currentBalance", 0.0).toFloat(),
                                location = obj.optString("location", "N/A"),
                                status = obj.optString("status", "Success")
                            )
                        )
                    }
                    if (authLogsList.isNotEmpty()) db.authLogDao().insertAuthLogs(authLogsList)
                }

                // 4. Import ApiSyncLogs
                val apiSyncLogsArray = root.optJSONArray("apiSyncLogs")
                val syncLogsList = mutableListOf<ApiSyncLog>()
                if (apiSyncLogsArray != null) {
                    for (i in 0 until apiSyncLogsArray.length()) {
                        val obj = apiSyncLogsArray.getJSONObject(i)
                        // isNull is true both for JSON null and for a missing key, so either case
                        // gives a null errorMessage rather than the text "null".
                        syncLogsList.add(
                            ApiSyncLog(
                                roll = obj.optString("roll", ""),
                                amount = obj.optDouble("amount", 0.0).toFloat(),
                                timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                                status = obj.optString("status", "SUCCESS"),
                                errorMessage = if (obj.isNull("errorMessage")) null else obj.optString("errorMessage")
                            )
                        )
                    }
                    if (syncLogsList.isNotEmpty()) db.apiSyncLogDao().insertSyncLogs(syncLogsList)
                }

                // 5. Import TripRecords
                val tripRecordsArray = root.optJSONArray("tripRecords")
                val tripsList = mutableListOf<TripRecord>()
                if (tripRecordsArray != null) {
                    for (i in 0 until tripRecordsArray.length()) {
                        val obj = tripRecordsArray.getJSONObject(i)
                        // A missing id defaults to 0, and a missing endTime to 0. A missing
                        // startTime becomes the time of import and a missing status "COMPLETED".
                        tripsList.add(
                            TripRecord(
                                id = obj.optLong("id", 0),
                                startTime = obj.optLong("startTime", System.currentTimeMillis()),
                                endTime = obj.optLong("endTime", 0),
                                startLocation = obj.optString("startLocation", "N/A"),
                                endLocation = obj.optString("endLocation", "N/A"),
                                totalPunches = obj.optInt("totalPunches", 0),
                                totalFare = obj.optDouble("totalFare", 0.0).toFloat(),
                                syncedCount = obj.optInt("syncedCount", 0),
                                status = obj.optString("status", "COMPLETED"),
                                busNumber = obj.optString("busNumber", ""),
                                deviceName = obj.optString("deviceName", "")
                            )
                        )
                    }
                    if (tripsList.isNotEmpty()) db.tripRecordDao().insertTripRecords(tripsList)
                }

                // 6. Restore Device Config JSON if selected
                if (restoreDeviceConfig && root.has("deviceConfig")) {
                    // getJSONObject throws if deviceConfig is not an object, which fails the
                    // import. This file write happens inside the transaction block but is not part
                    // of the database transaction, so a rollback does not undo it.
                    val configObj = root.getJSONObject("deviceConfig")
                    val configFile = File(context.filesDir, "device_config.json")
                    // The config is written in compact form and replaces any existing file.
                    configFile.writeText(configObj.toString())
                    Log.i(TAG, "Device config restored from backup.")
                }

                // Counts are the rows handed to the inserts, not the final table sizes.
                // hasDeviceConfig is true whenever the backup has the key, even when
                // restoreDeviceConfig is false.
                val summary = ImportSummary(
                    usersList.size, authLogsList.size, syncLogsList.size, tripsList.size,
                    root.has("deviceConfig"),
                    root.optString("exportedDate")
                )
                Log.i(TAG, "✅ Import completed successfully: $summary")
                // This is the transaction block's value, and runCatching wraps it as the
                // successful Result.
                summary
            }
        }
    }
}
