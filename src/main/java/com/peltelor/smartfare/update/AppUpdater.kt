/*
 * Checks an update server for a newer build of this app, downloads the APK and passes it to the
 * platform package installer, reporting each stage through one process-wide state flow.
 * checkForUpdates reads the installed version and calls fetchUpdateInfoFromServer. Only when the
 * server's version code is higher does it run downloadApk and then installApkSilently, in order,
 * on the same IO coroutine. The companion object holds the cooldown timestamp and the state flow,
 * so every AppUpdater instance shares them and observers see one stream. checkOnNetworkAvailable
 * puts a one-hour throttle in front of checkForUpdates for automatic checks.
 */
package com.peltelor.smartfare.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Uses the Context for package info, download directories, system services and the installer. Each
 * check runs in its own coroutine, and the only state is the shared companion fields.
 */
class AppUpdater(private val context: Context) {

    companion object {
        private const val TAG = "AppUpdater"
        /**
         * The server root comes from a JVM system property when set, or a fixed default otherwise.
         * Both the version endpoint and relative APK paths are built by appending to it, so a
         * trailing slash would double the slash in every built URL.
         */
        private val BASE_URL = System.getProperty("smartfare.update.url") ?: "https://updates.example"
        /**
         * Only checkOnNetworkAvailable reads this limit. Manual checks ignore it but still restart
         * the timer.
         */
        private const val MIN_CHECK_INTERVAL_MS = 3600_000L // 1 hour between background checks

        // Cooldown timer state
        private var lastCheckTime = 0L

        // Global shared update progress state
        private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
        /**
         * Read-only view for observers. Each write replaces the previous value, so only the latest
         * stage is ever visible.
         */
        val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

        /**
         * Sets the flow back to Idle for callers outside this class. It only writes the state and
         * does not stop a running check, download or install.
         */
        fun resetState() {
            _updateState.value = UpdateState.Idle
        }

        /**
         * After a successful commit, installApkSilently leaves the state at Installing, so any
         * final Failed or Success must be set from outside through these setters.
         */
        fun setFailed(reason: String) {
            _updateState.value = UpdateState.Failed(reason)
        }

        fun setSuccess() {
            _updateState.value = UpdateState.Success
        }
    }

    /**
     * Lets fetchUpdateInfoFromServer return expected failures as values with a readable message,
     * so checkForUpdates branches on the type instead of catching.
     */
    private sealed class ServerResult {
        data class Success(val info: UpdateInfo) : ServerResult()
        data class Error(val reason: String) : ServerResult()
    }

    /**
     * Holds a version code to compare with the installed one and an APK URL that
     * fetchUpdateInfoFromServer has already made absolute.
     */
    private data class UpdateInfo(
        val versionCode: Long,
        val apkUrl: String
    )

    /**
     * Trigger a background update check on network reconnection.
     * Protects against rapid/multiple rapid checks using a cooldown timer (1 hour).
     */
    fun checkOnNetworkAvailable() {
        val now = System.currentTimeMillis()
        /**
         * lastCheckTime starts at 0, so the first call passes. A call 59 minutes after the last
         * check gives 3,540,000 ms, which is below 3,600,000, and is dropped.
         */
        if (now - lastCheckTime >= MIN_CHECK_INTERVAL_MS) {
            Log.d(TAG, "Network became available, triggering background update check...")
            // The timestamp is only stamped inside checkForUpdates, so a request rejected there as
            // a duplicate does not restart the cooldown.
            checkForUpdates(isManual = false)
        }
    }

    /**
     * Trigger an update check (either manual from UI or automatic).
     * It prevents duplicate checks if one is already running.
     */
    fun checkForUpdates(isManual: Boolean = false) {
        val currentState = _updateState.value
        // Only Downloading and Installing block a new request. Any other state, including
        // Checking, lets another check start.
        if (currentState is UpdateState.Downloading || currentState is UpdateState.Installing) {
            Log.d(TAG, "Update already in progress ($currentState). Ignoring duplicate request.")
            return
        }

        // Stamped before the network call, so a check that later fails still counts toward the
        // cooldown.
        lastCheckTime = System.currentTimeMillis()
        // Automatic checks leave the state untouched here. A background check that finds nothing
        // newer therefore shows nothing, and only a download moves it out of Idle.
        if (isManual) {
            _updateState.value = UpdateState.Checking(isManual = true)
        }

        // A new standalone scope per call, so nothing in this class cancels it. Version lookup,
        // fetch, download and install run one after another inside it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Returns 0 if the lookup fails, which makes any positive server version count as
                // newer.
                val currentVersion = getCurrentVersion()
                val result = fetchUpdateInfoFromServer()

                when (result) {
                    is ServerResult.Error -> {
                        Log.e(TAG, "Update check failed: ${result.reason}")
                        if (isManual) {
                            _updateState.value = UpdateState.Failed(result.reason)
                        } else {
                            _updateState.value = UpdateState.Idle
                        }
                    }
                    is ServerResult.Success -> {
                        val update = result.info
                        // Strictly greater. With server 42 and installed 42 the app counts as up
                        // to date, and a lower server version never triggers a download.
                        if (update.versionCode > currentVersion) {
                            Log.d(TAG, "New update available: v${update.versionCode} (current: v$currentVersion)")
                            val apkFile = downloadApk(update.apkUrl)
                            // downloadApk has already written Failed itself on every path that
                            // returns null, so nothing more is set here.
                            if (apkFile != null) {
                                installApkSilently(apkFile)
                            }
                        } else {
                            Log.d(TAG, "App is up to date (current: v$currentVersion, server: v${update.versionCode})")
                            if (isManual) {
                                _updateState.value = UpdateState.UpToDate(currentVersion)
                            } else {
                                _updateState.value = UpdateState.Idle
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Manual checks show the message, while background checks quietly return to Idle,
                // matching the Error branch above.
                val msg = e.localizedMessage ?: e.message ?: "Unknown error"
                Log.e(TAG, "Update check failed: $msg", e)
                if (isManual) {
                    _updateState.value = UpdateState.Failed("Update check failed: $msg")
                } else {
                    _updateState.value = UpdateState.Idle
                }
            }
        }
    }

    /**
     * Get current app version code (backward compatible with API < 28).
     */
    private fun getCurrentVersion(): Long {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28. Older devices get the int code widened to
            // Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current version: ${e.message}", e)
            0L
        }
    }

    /**
     * Fetch latest update info from the update server.
     */
    private suspend fun fetchUpdateInfoFromServer(): ServerResult = withContext(Dispatchers.IO) {
        try {
            val packageName = context.packageName
            // The package name is the only request parameter and is placed in the path.
            val urlString = "$BASE_URL/api/app-version/$packageName"
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "SmartFare-POS/$packageName")

            val responseCode = conn.responseCode
            // Any code other than 200 becomes an Error carrying that code, and the body is not
            // read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)

                // Handle both the root JSON or nested under "data" key
                val dataObj = json.optJSONObject("data") ?: json

                // Extract version code
                val versionCode = dataObj.optLong("version_code", dataObj.optLong("versionCode", 0L))
                // Keys are tried in order as fallbacks: version_code then versionCode, and
                // apk_url, download_url, then url. If a key is missing, the value ends as 0 or an
                // empty string, which the check below rejects.
                var apkUrl = dataObj.optString("apk_url", dataObj.optString("download_url", dataObj.optString("url", "")))

                // If the APK url is relative, make it absolute
                if (apkUrl.isNotEmpty() && !apkUrl.startsWith("http")) {
                    // "files/app.apk" becomes BASE_URL plus "/files/app.apk", and "/files/app.apk"
                    // is appended as is. Anything starting with http, including https, is kept
                    // unchanged.
                    apkUrl = if (apkUrl.startsWith("/")) {
                        "$BASE_URL$apkUrl"
                    } else {
                        "$BASE_URL/$apkUrl"
                    }
                }

                // Both values must be usable, or the whole response is an Error. A zero or
                // negative version code therefore never reaches the comparison.
                if (versionCode > 0L && apkUrl.isNotEmpty()) {
                    ServerResult.Success(UpdateInfo(versionCode, apkUrl))
                } else {
                    ServerResult.Error("Invalid server response: missing version code or download URL")
                }
            } else {
                ServerResult.Error("Update server returned HTTP error code $responseCode")
            }
        } catch (e: UnknownHostException) {
            // Network failures map to fixed messages. Other exceptions, such as a JSON parse error
            // on a non-JSON body, keep their own text.
            ServerResult.Error("Unable to reach update server. Please check internet connection.")
        } catch (e: SocketTimeoutException) {
            ServerResult.Error("Connection to update server timed out.")
        } catch (e: Exception) {
            ServerResult.Error("Update check failed: ${e.localizedMessage ?: e.message}")
        }
    }

    /**
     * Download APK from the given URL with redirect support and progress reporting.
     */
    private suspend fun downloadApk(apkUrl: String): File? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Downloading APK from: $apkUrl")
            // Sets progress to zero at once, so observers switch to the download stage before the
            // first connection opens.
            _updateState.value = UpdateState.Downloading(0f, 0L, 0L)

            var currentUrl = apkUrl
            var redirectCount = 0
            // The check runs before the increment, so five redirects are followed and a sixth 3xx
            // response fails the download.
            val maxRedirects = 5

            while (true) {
                val url = URL(currentUrl)
                val conn = url.openConnection() as HttpURLConnection
                // With automatic following on, the platform handles same-protocol redirects
                // itself. This loop sees a 3xx mainly when the connection does not follow it, such
                // as a switch between http and https.
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 20000 // 20 seconds
                conn.readTimeout = 45000    // 45 seconds
                conn.setRequestProperty("User-Agent", "SmartFare-POS/${context.packageName}")

                conn.connect()
                val status = conn.responseCode

                // 307 and 308 have no named constants in HttpURLConnection, hence the literals.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP ||
                    status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_SEE_OTHER ||
                    status == 307 || status == 308) {

                    if (redirectCount >= maxRedirects) {
                        val err = "Download failed: Too many redirects (HTTP $status)"
                        Log.e(TAG, err)
                        _updateState.value = UpdateState.Failed(err)
                        conn.disconnect()
                        return@withContext null
                    }
                    redirectCount++

                    val newLocation = conn.getHeaderField("Location")
                    if (newLocation.isNullOrEmpty()) {
                        val err = "Download failed: Redirect without Location header (HTTP $status)"
                        Log.e(TAG, err)
                        _updateState.value = UpdateState.Failed(err)
                        conn.disconnect()
                        return@withContext null
                    }

                    // Support relative URL in Location via resolving
                    currentUrl = if (newLocation.startsWith("http")) {
                        newLocation
                    } else {
                        // Resolves against the URL just requested. "/dl/app.apk" keeps that scheme
                        // and host, while "app.apk" replaces the last path segment.
                        URL(url, newLocation).toString()
                    }
                    // Each hop closes its connection before the next pass of the loop opens a new
                    // one.
                    conn.disconnect()
                    continue
                }

                if (status == HttpURLConnection.HTTP_OK) {
                    // This is -1 when the server sends no Content-Length. That switches progress
                    // to the indeterminate value below and skips the incomplete-size check.
                    val fileSize = conn.contentLengthLong
                    val inputStream = conn.inputStream

                    // Uses app-specific external storage when available, otherwise internal files.
                    // The fixed name means each download replaces the previous one.
                    val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                    val apkFile = File(downloadDir, "update.apk")

                    // Clean old one if exists
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }

                    val outputStream = FileOutputStream(apkFile)
                    val buffer = ByteArray(32768)
                    var bytesRead: Int
                    var totalBytesRead = 0L
                    var lastProgressUpdateTime = 0L

                    try {
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            // Update progress periodically
                            val currentTime = System.currentTimeMillis()
                            // Limits flow writes to one per 100 ms, plus a forced write on the
                            // last chunk when the size is known, so 1.0 is reported. For example,
                            // 5,000,000 of 10,000,000 bytes gives 0.5.
                            if (currentTime - lastProgressUpdateTime >= 100 || (fileSize > 0 && totalBytesRead == fileSize)) {
                                val progress = if (fileSize > 0) {
                                    (totalBytesRead.toFloat() / fileSize.toFloat()).coerceIn(0f, 1f)
                                } else {
                                    -1f // Indeterminate progress if length is unknown
                                }
                                _updateState.value = UpdateState.Downloading(progress, totalBytesRead, fileSize)
                                lastProgressUpdateTime = currentTime
                            }
                        }

                        outputStream.flush()
                    } finally {
                        // Runs in finally so the file, stream and connection are released even
                        // when a read fails midway. The exception then reaches the outer catches.
                        outputStream.close()
                        inputStream.close()
                        conn.disconnect()
                    }

                    // Checked after close, so the length includes every flushed byte.
                    if (apkFile.length() == 0L) {
                        val err = "Download failed: Downloaded file is empty (0 bytes)"
                        Log.e(TAG, err)
                        _updateState.value = UpdateState.Failed(err)
                        return@withContext null
                    }

                    // Fails only when the file is shorter than the declared size. With an unknown
                    // size (-1), only the empty-file check above applies.
                    if (fileSize > 0 && apkFile.length() < fileSize) {
                        val err = "Download incomplete: Received ${apkFile.length()} of $fileSize bytes"
                        Log.e(TAG, err)
                        _updateState.value = UpdateState.Failed(err)
                        return@withContext null
                    }

                    Log.d(TAG, "APK downloaded: ${apkFile.absolutePath}, Size: ${apkFile.length()}")
                    return@withContext apkFile
                } else {
                    // Any code that is neither a handled redirect nor 200 ends the loop, with the
                    // server's status text in the message.
                    val errorMsg = conn.responseMessage
                    val err = "Download failed: Server returned HTTP $status ($errorMsg)"
                    Log.e(TAG, err)
                    _updateState.value = UpdateState.Failed(err)
                    conn.disconnect()
                    return@withContext null
                }
            }
            null
        } catch (e: SocketTimeoutException) {
            // Covers both the 20 s connect limit and the 45 s read limit. After any of these
            // catches a partial update.apk may remain, and the next download deletes it first.
            val err = "Download timed out. Connection was too slow or lost."
            Log.e(TAG, err, e)
            _updateState.value = UpdateState.Failed(err)
            null
        } catch (e: UnknownHostException) {
            val err = "Cannot reach download server. Please check internet connection."
            Log.e(TAG, err, e)
            _updateState.value = UpdateState.Failed(err)
            null
        } catch (e: Exception) {
            val err = "Download failed: ${e.localizedMessage ?: e.message}"
            Log.e(TAG, err, e)
            _updateState.value = UpdateState.Failed(err)
            null
        }
    }

    /**
     * Install the APK using the PackageInstaller sessions API.
     * On Android 12+ it requests that no user action be required when the app is
     * device owner or is allowed to request package installs.
     */
    private fun installApkSilently(apkFile: File) {
        // Runs on the IO coroutine started by checkForUpdates. Each step is written to the flow as
        // an Installing message.
        _updateState.value = UpdateState.Installing("Creating installation session...")
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to this app's own package name.
        params.setAppPackageName(context.packageName)

        // Check device ownership for silent updates
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        // A missing service counts as not device owner.
        val isDeviceOwner = dpm != null && dpm.isDeviceOwnerApp(context.packageName)

        // Try to bypass interactive prompt on Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // USER_ACTION_NOT_REQUIRED is requested only on API 31+ and only when one of these
            // holds. Otherwise the session keeps the default user-action setting.
            if (isDeviceOwner || context.packageManager.canRequestPackageInstalls()) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }

        // -1 means no session exists yet, so the catches abandon only a session that was actually
        // created.
        var sessionId = -1
        try {
            sessionId = packageInstaller.createSession(params)
            packageInstaller.openSession(sessionId).use { session ->
                _updateState.value = UpdateState.Installing("Writing update package to system...")
                // Write APK to session
                FileInputStream(apkFile).use { inputStream ->
                    session.openWrite("package_update", 0, apkFile.length()).use { outputStream ->
                        inputStream.copyTo(outputStream)
                        // Forces the written bytes to storage before the stream closes and the
                        // commit runs.
                        session.fsync(outputStream)
                    }
                }

                _updateState.value = UpdateState.Installing("Committing update session...")
                // Create PendingIntent for callback to InstallReceiver
                val callbackIntent = Intent(context, InstallReceiver::class.java)
                // FLAG_MUTABLE lets the installer add result extras to the broadcast. Using
                // sessionId as the request code keeps PendingIntents for different sessions
                // distinct.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callbackIntent,
                    flags
                )

                // Commit
                session.commit(pendingIntent.intentSender)
                // The install finishes asynchronously and its result arrives only through the
                // PendingIntent, so the state stays at Installing here.
                Log.d(TAG, "Install session committed.")
                _updateState.value = UpdateState.Installing("Applying update... The app will restart shortly.")
            }
        } catch (e: SecurityException) {
            // Security failures differ only in their message. Both catches abandon any created
            // session so it is not left open after a failed write or commit.
            val err = "Installation blocked by system security policy: ${e.localizedMessage ?: e.message}"
            Log.e(TAG, err, e)
            _updateState.value = UpdateState.Failed(err)
            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId)
                } catch (abandonEx: Exception) {
                    // ignore
                }
            }
        } catch (e: Exception) {
            val err = "Installation failed: ${e.localizedMessage ?: e.message}"
            Log.e(TAG, err, e)
            _updateState.value = UpdateState.Failed(err)
            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId)
                } catch (abandonEx: Exception) {
                    // ignore
                }
            }
        }
    }
}
