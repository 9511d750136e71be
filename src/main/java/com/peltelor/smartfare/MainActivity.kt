/*
 * Runs the fare terminal. The activity owns the Room database, the device config, the persisted
 * trip state and the Compose-observed screen state that MainScreen and the dialogs read and write.
 * A card tap arrives through NFC reader mode or a tag intent and is processed on the IO
 * dispatcher. The steps are: trip check, DESFire PIN read, user lookup, PIN match, duplicate-punch
 * check, balance check, local deduction and auth log, then feedback and server sync. Trip state
 * lives in SharedPreferences and the device config in a JSON file in filesDir.
 */
package com.peltelor.smartfare

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.peltelor.smartfare.api.ApiClient
import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.User
import com.peltelor.smartfare.update.AppUpdater
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity(), NfcAdapter.ReaderCallback {

    /**
     * Read from and written to device_config.json as four plain strings. A missing key loads as an
     * empty string through optString.
     */
    data class DeviceConfig(
        val busNumber: String,
        val deviceNumber: String,
        val deviceName: String,
        val deviceId: String
    )

    /**
     * Values for the trip summary dialog; the start and end times arrive already formatted.
     */
    data class TripSummaryData(
        val startTimeStr: String,
        val endTimeStr: String,
        val finalCount: Int,
        val finalFare: Float,
        val syncedCount: Int,
        val missedSyncCount: Int
    )

    companion object {
        private const val TAG = "MainActivity"
        private const val TRIP_PREFS = "trip_state"
        /**
         * Resolved against filesDir by both loadDeviceConfig and saveDeviceConfig.
         */
        const val CONFIG_FILE = "device_config.json"
        /** Provider name of the stand-in location used when no fix is known. */
        const val NO_FIX = "N/A"

        // DESFire application, key and file that hold the student's PIN
        val CARD_APP_ID = byteArrayOf(0x53, 0x46, 0x01)
        const val CARD_KEY_NO = 0
        val CARD_KEY = ByteArray(16)
        const val CARD_FILE_NO = 1

        /**
         * These runtime permissions are requested together at start-up. POST_NOTIFICATIONS is a
         * runtime permission only from Android 13 (TIRAMISU), so it is added only there.
         */
        private val PERMISSIONS = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.SEND_SMS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    lateinit var db: AppDatabase
    lateinit var updater: AppUpdater
    /**
     * Backed by Compose state, so the MainScreen header recomposes when setup or an import
     * replaces the config.
     */
    var deviceConfig: DeviceConfig? by mutableStateOf(null)
    /**
     * Fare deducted locally per tap. syncWithApi receives its fare separately, as an Int.
     */
    val busFare: Float = 20f
    /**
     * Mirrors activeTripDbId. It is set in onCreate and in saveTripState.
     */
    var currentTripId: Long = 0L
    /**
     * Volatile because it is written on whichever thread delivers the tag and cleared inside an IO
     * coroutine.
     */
    @Volatile var readingCard = false
    var successSound: MediaPlayer? = null
    var failSound: MediaPlayer? = null
    /**
     * Set in onCreate to relaunch TripPunchesLoader with this activity's trip states.
     */
    var onPunchSuccess: (() -> Unit)? = null
    private var nfcAdapter: NfcAdapter? = null

    // Screen state shared with the composables
    val message = mutableStateOf("")
    val messageType = mutableStateOf(MessageType.INFO)
    val cardInfo = mutableStateOf("")
    val currentBalance = mutableStateOf<Float?>(null)
    val lastActiveTime = mutableStateOf(System.currentTimeMillis())
    val tripActive = mutableStateOf(false)
    val tripStartedAt = mutableStateOf(0L)
    val activeTripDbId = mutableStateOf(0L)
    val tripPunchesCount = mutableStateOf(0)
    val isEndingTrip = mutableStateOf(false)
    val showStartTripConfirm = mutableStateOf(false)
    val showEndTripConfirm = mutableStateOf(false)
    val showTripSummaryDialog = mutableStateOf<TripSummaryData?>(null)
    val showSetup = mutableStateOf(false)
    val popupVisible = mutableStateOf(false)
    val popupType = mutableStateOf(MessageType.SUCCESS)

    /**
     * The callback runs whatever the user grants. startLocationService itself checks for a
     * location permission before starting anything.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startLocationService() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = AppDatabase.getDatabase(this)
        // A missing or unreadable config file gives null, which forces the setup dialog open.
        deviceConfig = loadDeviceConfig()
        showSetup.value = deviceConfig == null
        // Restores the trip from SharedPreferences so an active trip survives a restart of the
        // process. The defaults mean no active trip.
        getSharedPreferences(TRIP_PREFS, MODE_PRIVATE).let {
            tripActive.value = it.getBoolean("active", false)
            tripStartedAt.value = it.getLong("startedAt", 0L)
            activeTripDbId.value = it.getLong("tripId", 0L)
            currentTripId = activeTripDbId.value
        }
        message.value = defaultMessage()
        messageType.value = if (tripActive.value) MessageType.SUCCESS else MessageType.INFO
        successSound = MediaPlayer.create(this, R.raw.success)
        failSound = MediaPlayer.create(this, R.raw.fail)
        onPunchSuccess = {
            lifecycleScope.launch { TripPunchesLoader(tripActive, tripStartedAt, this@MainActivity, activeTripDbId, tripPunchesCount)() }
        }

        // Only permissions not yet granted are requested. If none are missing, the location
        // service starts at once.
        val missing = PERMISSIONS.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startLocationService() else permissionLauncher.launch(missing.toTypedArray())
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        updater = AppUpdater(this)
        lifecycleScope.launch { onCreateCheckUpdates(updater) }
        lifecycleScope.launch { onCreateScheduleUpdate(updater) }
        // Each time a default network becomes available, ApiClient.flushConnections and
        // updater.checkOnNetworkAvailable are called.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                ApiClient.flushConnections()
                updater.checkOnNetworkAvailable()
            }
        })

        setContent { MainScreen(this) }
        // A tag that launched the activity through its intent is handled once the UI is set.
        intent?.let { handleTagIntent(it) }
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is on only while the activity is resumed. It polls NFC-A and NFC-B, skips
        // the NDEF check and delivers tags to onTagDiscovered.
        nfcAdapter?.enableReaderMode(
            this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTagIntent(intent)
    }

    private fun handleTagIntent(intent: Intent) {
        // getParcelableExtra(String) is deprecated from API 33; the suppression keeps a single
        // code path for all versions.
        @Suppress("DEPRECATION")
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        tag?.let { onTagDiscovered(it) }
    }

    /** Reader-mode callback; a tap arriving while another is handled is ignored. */
    override fun onTagDiscovered(tag: Tag) {
        // While readingCard is true every new tap is dropped, not queued. The flag is cleared in
        // finally whether processing returned or threw.
        if (readingCard) return
        readingCard = true
        // Processing runs on the IO dispatcher because it does card I/O, database work and network
        // calls.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                processCard(tag)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Card handling failed: ${e.message}", e)
                handleNfcTagReadFailed()
            } finally {
                readingCard = false
            }
        }
    }

    /**
     * The checks run in a fixed order, and each early return happens before any fare is deducted:
     * no active trip, unreadable card, unknown user, wrong PIN, recent punch, then low balance.
     */
    private suspend fun processCard(tag: Tag) {
        if (!tripActive.value) {
            handleNfcTagNotStarted()
            return
        }
        // UID bytes become uppercase hex, two digits each. For example, bytes 0x04 and 0xA1 give
        // "04A1", because %X formats a negative Byte as its unsigned value.
        val cardHex = tag.id.joinToString("") { "%02X".format(it) }
        val desfire = IsoDep.get(tag)?.let { RCDESFire(it) }
        // The PIN is read as ASCII from the card file and trimmed. Any failure, including a tag
        // without IsoDep, ends the tap as a read failure.
        val cardPin = try {
            if (desfire == null || !desfire.connect()) throw IOException("No IsoDep connection")
            desfire.selectApplication(CARD_APP_ID)
            desfire.authenticate(CARD_KEY_NO, CARD_KEY)
            String(desfire.readData(CARD_FILE_NO), Charsets.US_ASCII).trim()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Card read failed for $cardHex: ${e.message}")
            handleNfcTagReadFailed()
            return
        } finally {
            // Disconnect runs on every path, including the early return from the catch block.
            desfire?.disconnect()
        }

        // Stored users are searched first; fetchUser is asked only on a miss. A null from
        // fetchUser ends the tap, because it has already called its own error handler.
        val user = db.userDao().getAllUsers().find { it.cardHex == cardHex } ?: fetchUser(cardHex) ?: return
        if (user.pin != cardPin) {
            showWrongPin(this)
            return
        }
        val now = System.currentTimeMillis()
        // A punch already logged for this roll near now counts as a repeat tap. The earlier time
        // is shown in a form such as "02:15:07 PM".
        db.authLogDao().getAuthLogNearTimestamp(user.roll, now)?.let {
            handleNfcTagAlreadyPunched(SimpleDateFormat("hh:mm:ss aa", Locale.US).format(Date(it.dateTime)))
            return
        }
        // With busFare at 20, a balance of 19.5 is refused. A balance of 20 is accepted and drops
        // to 0.
        if (user.balance < busFare) {
            handleLocalTransactionInsufficientBalance(user)
            return
        }

        // The deduction and auth log are written locally before any server call.
        // handleLocalTransactionSync comes last.
        user.balance -= busFare
        db.userDao().updateUser(user)
        val location = getCurrentLocation()
        // Stored as "latitude,longitude", or the literal "N/A" when there is no fix.
        val locationText = location?.let { "${it.latitude},${it.longitude}" } ?: "N/A"
        db.authLogDao().insertAuthLog(AuthLog(roll = user.roll, dateTime = now, currentBalance = user.balance, location = locationText, status = "SUCCESS"))
        updateStatus("✅ Fare paid: ${user.name}", MessageType.SUCCESS, false)
        updateCardInfo("👤 ${user.name} (${user.roll})")
        updateBalance(user.balance)
        successSound?.start()
        // The popup runs in its own coroutine, so its 1.5 s delay does not hold up the sync call
        // below.
        lifecycleScope.launch(Dispatchers.IO) { showPopup(MessageType.SUCCESS) }
        handleLocalTransactionSuccess()
        // Without a fix, a Location with provider NO_FIX is passed. syncWithApi recognises it and
        // leaves the coordinates out of the note.
        handleLocalTransactionSync(user, location ?: Location(NO_FIX), now)
    }

    /** Unknown card: student from the student API, balance from the main API, stored locally. */
    private suspend fun fetchUser(cardHex: String): User? {
        val student = ApiHandler.getStudentDetails(cardHex)
        if (student?.roll == null) {
            fetchFromApiAndProcessUserNotFound()
            return null
        }
        val token = ApiHandler.getAuthToken()
        val balance = token?.let { ApiHandler.getUserBalance(student.roll, it) }
        if (balance == null) {
            fetchFromApiAndProcessTokenError()
            return null
        }
        db.userDao().insertUser(
            User(cardHex = cardHex, roll = student.roll, name = student.name ?: balance.name ?: "", pin = student.pin ?: "", balance = balance.balance.toFloat())
        )
        // Re-reads the row by roll after the insert and returns it as stored.
        return db.userDao().getUserByRoll(student.roll)
    }

    private fun defaultMessage() =
        if (tripActive.value) "💳 Tap a student card to begin..." else "⏸️ Tap 'Start' to begin receiving cards"

    /** Shows a status line; unless kept, it returns to the default message after three seconds. */
    fun updateStatus(msg: String, type: MessageType, keep: Boolean) {
        message.value = msg
        messageType.value = type
        // lastActiveTime is also passed to IdleMessageLoop in MainScreen.
        lastActiveTime.value = System.currentTimeMillis()
        if (!keep) {
            // Each non-kept status launches its own MessageReset with this message and the default
            // text computed now.
            lifecycleScope.launch { MessageReset(msg, defaultMessage(), message, messageType, cardInfo, currentBalance)() }
        }
    }

    fun handleFail() {
        failSound?.start()
        lifecycleScope.launch(Dispatchers.IO) { showPopup(MessageType.ERROR) }
    }

    /**
     * The type is set before visibility, so the popup does not appear with the previous type. This
     * is called from IO coroutines, so these state writes happen off the main thread.
     */
    suspend fun showPopup(type: MessageType) {
        popupType.value = type
        popupVisible.value = true
        delay(1500)
        popupVisible.value = false
    }

    fun updateBalance(balance: Float) {
        currentBalance.value = balance
    }

    fun updateCardInfo(info: String) {
        cardInfo.value = info
    }

    /** Most accurate last known fix of the enabled providers, or null without permission or fix. */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(): Location? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(LocationManager::class.java) ?: return null
        // Among enabled providers, the fix with the smallest accuracy radius wins; for example, a
        // fix at 8 m beats one at 40 m. Only cached fixes are used, so the result may be old.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
    }

    fun saveTripState(active: Boolean, startedAt: Long, tripId: Long) {
        currentTripId = tripId
        // apply() writes asynchronously. currentTripId is updated at once, but the Compose trip
        // states are not touched here.
        getSharedPreferences(TRIP_PREFS, MODE_PRIVATE).edit()
            .putBoolean("active", active).putLong("startedAt", startedAt).putLong("tripId", tripId).apply()
    }

    /**
     * Any failure, such as a missing file or malformed JSON, gives null.
     */
    fun loadDeviceConfig(): DeviceConfig? = runCatching {
        val j = JSONObject(File(filesDir, CONFIG_FILE).readText())
        DeviceConfig(j.optString("busNumber"), j.optString("deviceNumber"), j.optString("deviceName"), j.optString("deviceId"))
    }.getOrNull()

    fun saveDeviceConfig(config: DeviceConfig) {
        File(filesDir, CONFIG_FILE).writeText(
            JSONObject().put("busNumber", config.busNumber).put("deviceNumber", config.deviceNumber)
                .put("deviceName", config.deviceName).put("deviceId", config.deviceId).toString()
        )
        // writeText replaces the whole file. Assigning the state afterwards lets the header
        // recompose with the new values.
        deviceConfig = config
    }

    /** Sends one deduction to the server and logs its outcome; the note carries device and location. */
    suspend fun syncWithApi(user: User, fare: Int, location: Location, punchTime: Long) = withContext(Dispatchers.IO) {
        // Missing config fields go out as "N/A". Coordinates are added only for a real fix.
        val note = JSONObject().apply {
            put("busNumber", deviceConfig?.busNumber ?: "N/A")
            put("deviceNumber", deviceConfig?.deviceNumber ?: "N/A")
            put("deviceName", deviceConfig?.deviceName ?: "N/A")
            put("deviceId", deviceConfig?.deviceId ?: "N/A")
            if (location.provider != NO_FIX) {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
            }
        }.toString()
        // A fresh token is requested for every sync.
        val token = ApiHandler.getAuthToken()
        val result = token?.let { ApiHandler.deductBalance(user.roll, fare, it, note) }
        // The first matching reason wins: no token, then no response, then no transaction id. A
        // null error means success.
        val error = when {
            token == null -> "No auth token"
            result == null -> "No response from server"
            result.id == null -> "No transaction id in response"
            else -> null
        }
        // A row is written for every attempt, success or failure, stamped with the punch time
        // rather than the sync time.
        db.apiSyncLogDao().insertSyncLog(
            ApiSyncLog(roll = user.roll, amount = fare.toFloat(), timestamp = punchTime, status = if (error == null) "SUCCESS" else "FAILED", errorMessage = error)
        )
        if (error == null) {
            // The non-null assertion holds because error is null only when token is non-null. On
            // success, the server's balance replaces the local figure that processCard computed.
            ApiHandler.getUserBalance(user.roll, token!!)?.let {
                user.balance = it.balance.toFloat()
                db.userDao().updateUser(user)
                updateBalance(user.balance)
            }
        } else {
            Log.w(TAG, "⚠️ Deduction sync failed for ${user.roll}: $error")
        }
        // Runs after every attempt and passes the total count of failed sync rows, not just this
        // one.
        NotificationHelper.showMissedSyncNotification(this@MainActivity, db.apiSyncLogDao().getFailedSyncCount())
    }

    /** Refreshes every stored user's balance from the server, five at a time. */
    suspend fun syncAllUsers() {
        val users = db.userDao().getAllUsers()
        if (users.isEmpty()) return
        val token = ApiHandler.getAuthToken() ?: return
        // coroutineScope returns only after every child sync started by awaitUserSyncs has
        // finished. A failure in one child cancels the others and is rethrown to the caller.
        coroutineScope { awaitUserSyncs(users, Semaphore(5), token, this@MainActivity) }
    }

    suspend fun endTripCoroutine(
        tripStartedAt: MutableState<Long>,
        activeTripDbId: MutableState<Long>,
        tripActive: MutableState<Boolean>,
        tripPunchesCount: MutableState<Int>,
        isEndingTrip: MutableState<Boolean>,
        showEndTripConfirm: MutableState<Boolean>,
        message: MutableState<String>,
        messageType: MutableState<MessageType>,
        cardInfo: MutableState<String>,
        currentBalance: MutableState<Float?>,
        showTripSummaryDialog: MutableState<TripSummaryData?>
    ) {
        try {
            // endTripAndSync runs first and syncAllUsersForEndTrip runs only if it returns
            // normally.
            endTripAndSync(
                tripStartedAt, activeTripDbId, tripActive, tripPunchesCount, isEndingTrip, showEndTripConfirm,
                message, messageType, cardInfo, currentBalance, showTripSummaryDialog
            )
            syncAllUsersForEndTrip()
        } catch (e: Exception) {
            Log.e(TAG, "❌ End trip failed: ${e.message}", e)
            // On any failure, isEndingTrip is reset on the main thread. The end-trip dialog can
            // then be dismissed again, since MainScreen blocks dismissal while the flag is set.
            withContext(Dispatchers.Main) {
                isEndingTrip.value = false
                updateStatus("❌ End trip failed: ${e.message}", MessageType.ERROR, false)
            }
        }
    }

    suspend fun scheduleDailyUpdate(updater: AppUpdater) {
        while (true) {
            // The first check comes a full day (86,400,000 ms) after launch. The loop runs until
            // its scope is cancelled.
            delay(24 * 60 * 60 * 1000L)
            updater.checkForUpdates(isManual = false)
        }
    }

    fun startLocationService() {
        // Either location permission is enough. The service is started as a foreground service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
        }
    }
}
