/*
 * Drives trip start and end through the main screen. Start asks for confirmation and then creates
 * an IN_PROGRESS record with the simulated location, and that trip must survive recreating the
 * activity. End syncs the trip to the stub server, completes the record and shows a summary. Other
 * tests check that a trip the server misses is queued and later sent by retryDeferredTrips. They
 * also check that ending a saved trip with a failed deduction sends an SMS alert. savedTrip seeds
 * the trip_state preferences the way an earlier run leaves them.
 */
package com.peltelor.smartfare

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.network.SmartFareRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class TripTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val db get() = AppDatabase.getDatabase(app)
    private fun shown(text: String) = compose.onAllNodesWithTextCount(text) > 0
    /**
     * Counts the nodes showing the text; shown is true for one or more.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    /**
     * Start only opens a confirmation; YES, START begins the trip, and the prompt text shows it
     * began.
     */
    private fun startTripFromTheScreen() {
        compose.onNodeWithText("Start").performClick()
        compose.onNodeWithText("YES, START").performClick()
        waitFor { shown("💳 Trip started! Tap student card to begin...") }
    }

    /**
     * End asks for confirmation; End & Sync ends the trip, and the test waits for the summary
     * dialog that follows.
     */
    private fun endTripFromTheScreen() {
        compose.onNodeWithText("End").performClick()
        compose.onNodeWithText("End & Sync").performClick()
        waitFor { shown("Trip summary") }
    }

    /** A trip that started a while ago, as the saved state of an earlier run leaves it. */
    private fun savedTrip(startedAt: Long, tripId: Long) = app.getSharedPreferences("trip_state", Context.MODE_PRIVATE).edit()
        .putBoolean("active", true).putLong("startedAt", startedAt).putLong("tripId", tripId).commit()

    @Test
    fun startConfirmsThenOpensARecordedTripThatSurvivesARestart() {
        prepare()
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.78; longitude = 90.41; accuracy = 5f }
        // The location manager now reports this fix, which the trip stores as its start location
        // in "lat,lon" form.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Start").performClick()
            // Cancelling the confirmation must leave no trip started.
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("No active trip").assertExists()
            startTripFromTheScreen()
            val trip = runBlocking { db.tripRecordDao().getActiveTripRecord() }!!
            assertEquals(listOf("IN_PROGRESS", "23.78,90.41", "12", "Front Door"), listOf(trip.status, trip.startLocation, trip.busNumber, trip.deviceName))
            compose.onNodeWithText("Punches: 0").assertExists()
            // After recreation, the punch count shows again and the activity's currentTripId still
            // matches the stored record.
            it.recreate()
            waitFor { shown("Punches: 0") }
            it.onActivity { activity -> assertEquals(trip.id, activity.currentTripId) }
        }
    }

    @Test
    fun endSyncsTheTripCompletesTheRecordAndShowsTheSummary() {
        prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            startTripFromTheScreen()
            runBlocking {
                // Both successful auth logs are stamped after the start, so ending counts 2
                // punches and the summary shows 40.0, which is 20 a punch.
                repeat(2) { i -> db.authLogDao().insertAuthLog(AuthLog(roll = "R$i", dateTime = System.currentTimeMillis(), currentBalance = 80f, location = "N/A", status = "SUCCESS")) }
            }
            endTripFromTheScreen()
            compose.onNodeWithText("Punches: 2").assertExists()
            compose.onNodeWithText("Fare collected: 40.0").assertExists()
            // single() also asserts that exactly one trip reached the stub server.
            val sent = StubServer.trips.single()
            assertEquals(2, sent.getInt("total_punches"))
            assertEquals("12", sent.getJSONObject("details").getString("bus_number"))
            val record = runBlocking { db.tripRecordDao().getAllTripRecords() }.single()
            assertEquals(listOf("COMPLETED", 2, 40f), listOf(record.status, record.totalPunches, record.totalFare))
            compose.onNodeWithText("OK").performClick()
            waitFor { !shown("Trip summary") && shown("Start") }
            compose.onNodeWithText("⏸️ Trip ended. Tap 'Start' to begin a new trip.").assertExists()
        }
    }

    @Test
    fun aTripTheServerMissesIsQueuedAndSentLater() {
        prepare()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startTripFromTheScreen()
            // With the server unreachable when the trip ends, the trip is put in the pending
            // queue.
            StubServer.reachable = false
            endTripFromTheScreen()
            val repo = SmartFareRepository.getInstance(app)
            assertEquals(1, repo.getPendingTrips().size)
            StubServer.reachable = true
            // retryDeferredTrips returns how many trips it sent, here the one queued trip.
            scenario.onActivity { activity -> assertEquals(1, runBlocking { retryDeferredTrips(activity) }) }
            assertEquals(1, StubServer.trips.size)
            assertTrue(repo.getPendingTrips().isEmpty())
        }
    }

    @Test
    fun failedDeductionsSendTheSmsAlertAndWarn() {
        prepare()
        // The trip began 65 minutes ago, which the SMS renders as 1h 5m.
        val startedAt = System.currentTimeMillis() - 65 * 60_000L
        // Trip id 0 matches no stored record.
        savedTrip(startedAt, 0L)
        // Stamped one second after the start, this failed deduction falls inside the trip and
        // counts as one missed sync.
        runBlocking { db.apiSyncLogDao().insertSyncLog(ApiSyncLog(roll = "GONE-0001", amount = 20f, timestamp = startedAt + 1000, status = "FAILED")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            endTripFromTheScreen()
            val sms = shadowOf(app.getSystemService(android.telephony.SmsManager::class.java)).lastSentTextMessageParams
            // The SMS text carries the bus number, the trip duration and the missed sync count.
            assertEquals("01700000000", sms.destinationAddress)
            assertEquals("VU Bus Alert: Sync Failed!\nBus: 12\nDuration: 1h 5m\nMissed Sync: 1", sms.text)
            compose.onNodeWithText("Missed syncs: 1").assertExists()
            compose.onNodeWithText("OK").performClick()
            waitFor { shown("⚠️ Trip ended with 1 unsynced deduction(s). SMS alert sent to 01700000000.") }
            // no stored record for the saved trip: a new completed one is written
            val record = runBlocking { db.tripRecordDao().getAllTripRecords() }.single()
            // The new record keeps the saved start time, and its start location is N/A.
            assertEquals(listOf("COMPLETED", "N/A", startedAt), listOf(record.status, record.startLocation, record.startTime))
        }
    }
}
