/*
 * Runs as a foreground service that tracks the device's position, pushes it to the server, and
 * periodically syncs offline data and user balances. onCreate posts the notification, builds the
 * fused callback and starts fused updates, switching to platform LocationManager updates if that
 * call throws. It then launches two endless loops on one IO scope. Every fix from either source
 * passes through updateLocation, which stores it in the shared currentBestLocation and sends it at
 * once; the 15-second loop resends that value. onDestroy unregisters both location sources and
 * cancels the scope, which ends the loops.
 */
package com.peltelor.smartfare

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.network.SmartFareRepository
import com.peltelor.smartfare.network.model.DeviceLocationRequest

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The service is itself the LocationListener for platform updates, which is why
 * startLegacyLocationUpdates registers `this` and onDestroy calls removeUpdates(this).
 */
class LocationService : Service(), LocationListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationManager: LocationManager
    private lateinit var locationCallback: LocationCallback
    /**
     * Written by fused callbacks, platform callbacks and fetchLastKnownLocation, and read by the
     * keep-alive loop; updateLocation replaces it whatever its accuracy, while the provider scan
     * in fetchLastKnownLocation replaces it only with a smaller accuracy radius.
     */
    private var currentBestLocation: Location? = null
    /**
     * Every coroutine launched here lives until onDestroy cancels the scope; the two while(true)
     * loops end only through that cancellation.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set only by startLegacyLocationUpdates; once true, fetchLastKnownLocation stops asking the
     * fused client.
     */
    private var isUsingLegacy = false

    override fun onCreate() {
        super.onCreate()
        Log.i("LocationService", "Service created")
        createNotificationChannel()
        // The channel is created first because the notification is built against the
        // "location_channel" id.
        startForeground(1, createNotification())

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // A result can carry several fixes; each is stored and sent in order, so the last one
        // becomes currentBestLocation and every fix costs one network send.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    Log.i("LocationService", "Fused Location: ${location.latitude}, ${location.longitude} (Acc: ${location.accuracy})")
                    updateLocation(location)
                }
            }
        }

        // The callback must be assigned before this call, since requestLocationUpdates reads the
        // lateinit locationCallback.
        tryStartingLocationUpdates()
        startPeriodicSync()
    }

    private fun updateLocation(location: Location) {
        currentBestLocation = location
        // Each fix gets its own coroutine, so these sends can overlap with each other and with the
        // keep-alive sends.
        serviceScope.launch { sendDeviceLocation(location) }
    }

    private fun startPeriodicSync() {
        // Balance Sync (Every 5 mins)
        serviceScope.launch {
            // The try wraps one whole pass, so a failure only skips the rest of that pass; the
            // delay sits outside it, so the loop always waits 300000 ms (5 × 60 × 1000) before the
            // next pass.
            while (true) {
                try {
                    Log.d("LocationService", "🔄 Starting periodic Balance sync...")
                    
                    // 1. Retry any failed deductions
                    val recovered = SyncHelper.retryFailedDeductions(applicationContext)
                    if (recovered > 0) {
                        Log.i("LocationService", "🔄 Retried and pushed $recovered offline deduction(s) to server.")
                    }
                    
                    // 1b. Sync pending offline trips to V2 server
                    val synced = SmartFareRepository.getInstance(applicationContext).syncPendingTrips()
                    if (synced > 0) {
                        Log.i("LocationService", "✅ Synced $synced offline trip(s) to V2 server.")
                    }
                    
                    // 2. Pull latest balances from server
                    val db = AppDatabase.getDatabase(applicationContext)
                    // Offline deductions and trips are pushed above before balances are pulled
                    // here, so the balances fetched below are read after those pushes.
                    val users = db.userDao().getAllUsers()
                    if (users.isNotEmpty()) {
                        // One token is fetched per pass and reused for every user; if it is null,
                        // no user is updated in that pass.
                        val token = ApiHandler.getAuthToken()
                        if (token != null) {
                            var updatedCount = 0
                            users.forEach { user ->
                                val balanceData = ApiHandler.getUserBalance(user.roll, token)
                                // A user whose balance comes back null keeps the stored value and
                                // is not counted; with 3 users and one null reply the log says
                                // "Updated 2 users".
                                if (balanceData != null) {
                                    user.balance = balanceData.balance.toFloat()
                                    db.userDao().updateUser(user)
                                    updatedCount++
                                }
                            }
                            Log.i("LocationService", "✅ Periodic balance sync finished. Updated $updatedCount users.")
                        } else {
                            Log.w("LocationService", "⚠️ Periodic balance sync skipped: No auth token.")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LocationService", "❌ Periodic balance sync failed: ${e.message}")
                }
                delay(5 * 60 * 1000L)
            }
        }

        // Location Keep-Alive (Every 15 secs)
        serviceScope.launch {
            while (true) {
                try {
                    // The fused lastLocation result arrives asynchronously, so on this pass only
                    // the platform provider scan can fill the value; a fused result is picked up
                    // on the pass 15 s later.
                    if (currentBestLocation == null) fetchLastKnownLocation()
                    currentBestLocation?.let {
                        Log.d("LocationService", "📍 Sending periodic location update...")
                        sendDeviceLocation(it)
                    } ?: Log.w("LocationService", "⚠️ Periodic location sync skipped: No location data yet.")
                } catch (e: Exception) {
                    Log.e("LocationService", "❌ Periodic location sync failed: ${e.message}")
                }
                // 15 × 1000 = 15000 ms between keep-alive sends; they repeat the same fix until a
                // newer one arrives.
                delay(15 * 1000L)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLastKnownLocation() {
        // Returns without doing anything unless fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return

        if (!isUsingLegacy) {
            // The success listener stores any non-null fix without comparing accuracy, and it may
            // run after the provider scan below, overwriting a more accurate platform fix.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) currentBestLocation = location
            }.addOnFailureListener { Log.w("LocationService", "Fused LastLocation failed, trying legacy") }
        }

        // Only enabled providers are scanned. A fix replaces the current one only when its
        // accuracy radius is smaller: with 20 m current, an 8 m fix wins and a 30 m fix is
        // ignored.
        locationManager.getProviders(true).forEach { provider ->
            val l = locationManager.getLastKnownLocation(provider)
            if (l != null && (currentBestLocation == null || l.accuracy < currentBestLocation!!.accuracy)) {
                currentBestLocation = l
            }
        }
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification quiet.
        val channel = NotificationChannel("location_channel", "Location Service", NotificationManager.IMPORTANCE_LOW)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, "location_channel")
            .setContentTitle("Location Service Active")
            .setContentText("Sending accurate location in background")
            .setSmallIcon(R.drawable.icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun tryStartingLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("LocationService", "Location permission not granted")
            return
        }

        try {
            Log.i("LocationService", "Attempting to start Fused Location updates...")
            // Asks for high-accuracy fixes every 10000 ms, delivered only after the device has
            // moved at least 5 m.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).setMinUpdateDistanceMeters(5f).build()
            // Callbacks run on the main looper; updateLocation hands the network send to the IO
            // scope.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            Log.i("LocationService", "✅ Fused Location updates started")
        } catch (e: Exception) {
            // The fallback runs only when requestLocationUpdates throws here; the Task it returns
            // is not observed, so a failure reported through that Task leaves the service without
            // legacy updates.
            Log.e("LocationService", "❌ Fused Location failed (GMS missing?): ${e.message}. Falling back to Legacy.")
            startLegacyLocationUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLegacyLocationUpdates() {
        // Set before the permission check, so fused lastLocation is skipped from now on even if no
        // platform provider gets registered.
        isUsingLegacy = true
        Log.i("LocationService", "Starting Legacy Location updates (GPS/Network)...")
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Registers this service on each currently enabled provider with the same 10 s / 5
                // m limits; a provider enabled later is not added, since onProviderEnabled is
                // empty.
                locationManager.getProviders(true).forEach { provider ->
                    locationManager.requestLocationUpdates(provider, 10000L, 5f, this)
                }
            }
        } catch (e: Exception) { Log.e("LocationService", "Error starting legacy updates: ${e.message}") }
    }

    override fun onLocationChanged(location: Location) {
        Log.i("LocationService", "Legacy Location: ${location.latitude}, ${location.longitude}")
        updateLocation(location)
    }

    private suspend fun sendDeviceLocation(location: Location) {
        try {
            val serial = getDeviceSerial()
            // Locale.US keeps the digits ASCII; the time is formatted in the device's default time
            // zone.
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // The timestamp is the moment of sending, not the fix's own time, so keep-alive
            // resends of an old fix carry fresh timestamps.
            val timestamp = df.format(Date(System.currentTimeMillis()))

            val locationData = DeviceLocationRequest(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                speed = location.speed,
                bearing = location.bearing,
                altitude = location.altitude,
                busId = null,
                appVersion = SmartFareRepository.getAppVersion(this@LocationService),
                timestamp = timestamp
            )
            Log.d("LocationService", "📍 Sending V2 location update for $serial: " +
                    "Lat=${location.latitude}, Lon=${location.longitude} " +
                    "(v${locationData.appVersion})")
            SmartFareRepository.getInstance(applicationContext).sendLocation(locationData, serial)
        } catch (e: Exception) {
            // Errors are logged and swallowed, so neither the keep-alive loop nor a per-fix
            // coroutine fails because of a send.
            Log.e("LocationService", "Error sending location: ${e.message}")
        }
    }

    @SuppressLint("HardwareIds")
    private fun getDeviceSerial(): String {
        // Prefer the deviceId stored in the device config file
        try {
            // The file is read again on every send, so a change to the stored deviceId takes
            // effect on the next location update.
            val configFile = File(filesDir, "device_config.json")
            if (configFile.exists()) {
                val json = JSONObject(configFile.readText())
                val storedId = json.optString("deviceId", "")
                // A stored id is used unless it is empty or equals "UNKNOWN" in any letter case; a
                // missing file or bad JSON falls through to the system-property serial.
                if (storedId.isNotEmpty() && !storedId.equals("UNKNOWN", true)) return storedId
            }
        } catch (e: Exception) { Log.w("LocationService", "Could not read deviceId from config: ${e.message}") }
        return getSunmiSerial()
    }

    /**
     * Reads ro.sunmi.serial via SystemProperties, falls back to ro.serialno.
     */
    @SuppressLint("HardwareIds")
    private fun getSunmiSerial(): String {
        // Returned as is if the reflective lookup throws before any property is read.
        var serial = "UNKNOWN"
        return try {
            // SystemProperties is reached through reflection; get is static, so the Class passed
            // as the invoke receiver is ignored.
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            serial = m.invoke(c, "ro.sunmi.serial") as String
            // This check is case-sensitive: "unknown" or an empty value triggers the ro.serialno
            // lookup, but a value such as "UNKNOWN" is returned as is.
            if (serial == "unknown" || serial.isEmpty()) {
                serial = m.invoke(c, "ro.serialno") as String
            }
            serial
        } catch (e: Exception) {
            e.printStackTrace()
            serial
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each removal has its own try so a failure in one still lets the other run and the scope
        // be cancelled; removeUpdates(this) also runs when legacy updates were never started.
        try { fusedLocationClient.removeLocationUpdates(locationCallback) } catch (e: Exception) {}
        try { locationManager.removeUpdates(this) } catch (e: Exception) {}
        serviceScope.cancel()
        Log.i("LocationService", "Service destroyed")
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The LocationListener callbacks other than onLocationChanged are empty; provider state
     * changes have no effect.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
