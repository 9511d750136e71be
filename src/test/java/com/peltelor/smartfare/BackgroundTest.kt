/*
 * Runs LocationService and AppUpdater under Robolectric against the stub server. The service tests
 * queue a pending trip and store a user whose balance of 999 differs from the server's 200. They
 * then create the service, wait until the location, the trip and the refreshed balance arrive, and
 * destroy it, checking that its coroutine scope was cancelled. The update tests either click
 * through a launched MainActivity's menu or call AppUpdater directly, then watch the screen text
 * or AppUpdater.updateState. ShadowSystemInstaller supplies the install results.
 */
package com.peltelor.smartfare

import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.User
import com.peltelor.smartfare.network.SmartFareRepository
import com.peltelor.smartfare.network.model.TripRecordRequest
import com.peltelor.smartfare.update.AppUpdater
import com.peltelor.smartfare.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ShadowSystemInstaller
import stubs.StubServer

@RunWith(org.robolectric.RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * The rule is empty because ActivityScenario launches the activity that the compose tests look
     * at.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * True when at least one node shows the text, so duplicate nodes do not fail the check.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Runs LocationService's start, waits for the condition, then destroys it: its loops stop. */
    private fun runLocationService(until: () -> Boolean) {
        val service = Robolectric.buildService(LocationService::class.java).create()
        try {
            // The finally block destroys the service even when the wait fails, so its loops do not
            // run into the next test.
            waitFor(condition = until)
        } finally {
            service.destroy()
        }
        // serviceScope is private, so it is read by reflection. It must be inactive once destroy
        // has run.
        assertFalse((LocationService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }.get(service.get()) as CoroutineScope).isActive)
    }

    private fun queueTripAndStaleUser() = runBlocking {
        // The trip is queued through the repository, so the service has exactly one to send; the
        // tests wait for StubServer.trips to reach size 1.
        SmartFareRepository.getInstance(app).queuePendingTrip(TripRecordRequest("2026-12-01 08:00:00", "2026-12-01 09:00:00", 3, 3, 0))
        // The stored balance of 999 differs from the server's 200, so storedBalance() returning
        // 200 proves the service refreshed it.
        AppDatabase.getDatabase(app).userDao().insertUser(User(cardHex = "04A1B2C3D4E5F6", roll = "CSE-2101", name = "Ayesha Rahman", pin = "4821", balance = 999f))
    }

    private fun storedBalance() = runBlocking { AppDatabase.getDatabase(app).userDao().getUserByRoll("CSE-2101") }!!.balance

    @Test
    fun serviceSendsTheLocationSyncsQueuedTripsAndRefreshesBalances() {
        prepare()
        queueTripAndStaleUser()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.81; longitude = 90.42; accuracy = 4f }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // All three conditions must hold together: a location sent, one trip received and the
        // balance refreshed.
        runLocationService { StubServer.locations.isNotEmpty() && StubServer.trips.size == 1 && storedBalance() == 200f }
        val sent = StubServer.locations.first()
        // The sent location carries the simulated coordinates and the serial SFD-0001 that the
        // stub setup uses.
        assertEquals(listOf(23.81, 90.42), listOf(sent.getDouble("latitude"), sent.getDouble("longitude")))
        assertEquals("SFD-0001", sent.getString("serial_number"))
    }

    @Test
    fun withoutLocationPermissionNothingIsSent() {
        // Without location permission, the trip sync and balance refresh still run, but no
        // location reaches the stub.
        prepare(permissions = false)
        queueTripAndStaleUser()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER))
        runLocationService { StubServer.trips.size == 1 && storedBalance() == 200f }
        assertTrue(StubServer.locations.isEmpty())
    }

    private fun checkFromTheMenu() {
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText("Check for updates").performClick()
    }

    @Test
    fun manualCheckDownloadsANewerVersionAndInstallsIt() {
        prepare()
        // The update state lives on AppUpdater itself, not on an instance, so each test resets it
        // before checking.
        AppUpdater.resetState()
        ActivityScenario.launch(MainActivity::class.java).use {
            checkFromTheMenu()
            waitFor { shown("Installing: Applying update... The app will restart shortly.") }
            // The installer first reports pending user action along with this intent.
            // InstallReceiver must start it, and the test checks this through the next started
            // activity.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            ShadowSystemInstaller.finish(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
            waitFor { shadowOf(app).peekNextStartedActivity()?.action == confirm.action }
            // A later success status must make the screen show that the update was installed.
            ShadowSystemInstaller.finish(PackageInstaller.STATUS_SUCCESS)
            waitFor { shown("Update installed") }
        }
    }

    @Test
    fun manualCheckOfTheSameVersionIsUpToDate() {
        prepare()
        AppUpdater.resetState()
        // The stub offers version code 16, and the check must report up to date and show it as
        // v16.
        StubServer.appVersionCode = 16
        ActivityScenario.launch(MainActivity::class.java).use {
            checkFromTheMenu()
            waitFor { shown("App is up to date (v16)") }
        }
    }

    @Test
    fun failedChecksAndDownloads() {
        prepare()
        AppUpdater.resetState()
        // An empty package makes the download fail with the 0-byte message.
        StubServer.packages[StubServer.apkName] = ByteArray(0)
        AppUpdater(app).checkForUpdates(isManual = true)
        waitFor { AppUpdater.updateState.value == UpdateState.Failed("Download failed: Downloaded file is empty (0 bytes)") }

        // With the server unreachable, a manual check fails with a reason starting "Update check
        // failed".
        StubServer.reachable = false
        AppUpdater(app).checkForUpdates(isManual = true)
        waitFor { (AppUpdater.updateState.value as? UpdateState.Failed)?.reason?.startsWith("Update check failed") == true }
        // The same failure during an automatic check leaves the state at Idle instead of Failed.
        AppUpdater(app).checkForUpdates(isManual = false)
        waitFor { AppUpdater.updateState.value == UpdateState.Idle }
    }
}
