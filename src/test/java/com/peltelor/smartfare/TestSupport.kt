/*
 * Shared setup for the Robolectric tests. Each test calls prepare first. It restarts and reseeds
 * the stub server, sets the app's static singletons to null by reflection and grants the runtime
 * permissions. It also marks the active network as having internet and, for a known serial, writes
 * device_config.json from the stub's device data. waitFor then pumps the main looper and polls in
 * real time, because work under test also runs on background threads.
 */
package com.peltelor.smartfare

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.network.SmartFareApiClient
import com.peltelor.smartfare.network.SmartFareRepository
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

/**
 * Read on each access, so it always returns the application of the current test.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Fresh state for one test: stub server seeded again, the app's singletons forgotten (Robolectric
 * gives each test new data folders but keeps Kotlin objects), permissions granted.
 */
fun prepare(serial: String? = "SFD-0001", permissions: Boolean = true) {
    StubServer.start().reset()
    listOf(
        AppDatabase::class.java to "INSTANCE", SmartFareRepository::class.java to "instance",
        SmartFareApiClient::class.java to "cachedToken", SmartFareApiClient::class.java to "appContext",
        ApiHandler::class.java to "cachedDeviceToken"
    ).forEach { (cls, name) -> cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
    if (permissions) shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS
    )
    // a bus device: online
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
    // A null or unknown serial returns here without a config file, so the app starts with no
    // configured device.
    val device = StubServer.devices.firstOrNull { it.serial == serial } ?: return
    File(app.filesDir, "device_config.json").writeText(
        JSONObject().put("busNumber", device.busNumber).put("deviceNumber", device.deviceNumber)
            .put("deviceName", device.deviceName).put("deviceId", device.serial).toString()
    )
}

/** Runs the main looper and waits (real time, for IO work) until the condition holds. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first runs work posted to the UI thread, so the condition sees its effects.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The deadline is checked after the condition, so a condition met at the last moment still
        // passes; the 50 ms sleep gives background threads time to progress.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
    }
}
