/*
 * Tests SmartFareRepository and the blocks built on it against the stub server. setUp resets
 * shared state through prepare and takes the repository singleton. The tests cover each public
 * call, registering again after a 401, the offline trip queue and its batch sync, and trips queued
 * while a sync is running. A trip whose end comes before its start is the one the stub server
 * refuses.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.network.RegisterDeviceBlock
import com.peltelor.smartfare.network.SmartFareApiClient
import com.peltelor.smartfare.network.SmartFareRepository
import com.peltelor.smartfare.network.SubmitBatchTripRecordsBlock
import com.peltelor.smartfare.network.model.DeviceLocationRequest
import com.peltelor.smartfare.network.model.TripRecordRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private lateinit var repo: SmartFareRepository

    /**
     * The default end moves the hour from 08 to 09: a start of 2026-12-01 08:00:00 gives an end of
     * 2026-12-01 09:00:00.
     */
    private fun trip(start: String, end: String = start.replace("08:", "09:")) =
        TripRecordRequest(start, end, 10, 9, 1, "1.6", mapOf("bus_number" to "12"))

    @Before
    fun setUp() {
        prepare()
        repo = SmartFareRepository.getInstance(app)
    }

    @Test
    fun publicCallsReturnTheServersAnswers() = runBlocking {
        // Registering with the serial stores a device token; the stub answers with device id 7.
        assertEquals(7L, RegisterDeviceBlock(null, repo, "SFD-0001")().getOrThrow().id)
        val token = SmartFareApiClient.getStoredToken(app)!!
        // The check runs over every log line Robolectric captured.
        assertTrue(ShadowLog.getLogs().none { token in it.msg }) // the HTTP log leaves the token out
        assertEquals(7L, repo.getDeviceMe().getOrThrow().id)
        assertTrue(repo.updateAppVersion("1.7").getOrThrow())
        assertEquals("1.7", StubServer.devices.first().appVersion)
        repo.sendLocation(DeviceLocationRequest(23.7, 90.4, appVersion = "1.6")).getOrThrow()
        assertEquals(23.7, StubServer.locations.single().getDouble("latitude"), 0.0)
        // The first trip submitted gets id 1, and the answer echoes its 10 punches.
        assertEquals(listOf(1L, 10L), repo.submitTripRecord(trip("2026-12-01 08:00:00")).getOrThrow().let { listOf(it.id, it.totalPunches.toLong()) })
        SubmitBatchTripRecordsBlock(null, repo, listOf(trip("2026-12-05 08:00:00"), trip("2026-12-06 08:00:00")), "SFD-0001")().getOrThrow()
        // Three trips now exist, and from 2026-12-02 only the two batch trips match; at one per
        // page there are 2 pages, and page 2 holds the later trip.
        val page = repo.getTripRecords(startDate = "2026-12-02", perPage = 1, page = 2).getOrThrow()
        assertEquals(listOf(2, 2), listOf(page.total, page.lastPage))
        assertEquals("2026-12-06 08:00:00", page.data!!.single().tripStartDateTime)
        // Logging out also forgets the stored token.
        repo.logoutDevice().getOrThrow()
        assertEquals(null, SmartFareApiClient.getStoredToken(app))
    }

    @Test
    fun unauthorisedCallsRegisterOnceAndRetry() = runBlocking {
        // The stub rejects this token with a 401, so the repository registers again and retries;
        // the new token carries the stub's dev- prefix.
        SmartFareApiClient.saveStoredToken(app, "revoked-token")
        assertEquals(7L, repo.getDeviceMe().getOrThrow().id)
        assertTrue(SmartFareApiClient.getStoredToken(app)!!.startsWith("dev-"))

        // an unknown serial cannot register: the first 401 is what the caller gets
        File(app.filesDir, "device_config.json").writeText("""{"deviceId":"NOT-A-DEVICE"}""")
        SmartFareApiClient.saveStoredToken(app, "revoked-token")
        // The unknown serial cannot register, so the first Unauthenticated error is returned and
        // no trip reaches the server.
        assertTrue(repo.submitTripRecord(trip("2026-12-01 08:00:00")).exceptionOrNull()!!.message!!.contains("Unauthenticated"))
        assertTrue(StubServer.trips.isEmpty())
    }

    @Test
    fun offlineQueueIsReadBackAndEmptiedByABatchSync() = runBlocking {
        // Queued trips come back in the order they were queued, with their details map intact.
        repo.queuePendingTrip(trip("2026-12-01 08:00:00"))
        repo.queuePendingTrip(trip("2026-12-02 08:00:00"))
        assertEquals(listOf("2026-12-01 08:00:00", "2026-12-02 08:00:00"), repo.getPendingTrips().map { it.tripStartDateTime })
        assertEquals("12", repo.getPendingTrips().first().details!!["bus_number"])
        // syncPendingTrips returns the number of trips synced, and a full sync empties the queue.
        assertEquals(2, repo.syncPendingTrips())
        assertTrue(repo.getPendingTrips().isEmpty())
        assertEquals(2, StubServer.trips.size)
    }

    @Test
    fun aTripTheServerRefusesStaysQueuedWhileTheOthersSync() = runBlocking {
        repo.queuePendingTrip(trip("2026-12-01 08:00:00"))
        repo.queuePendingTrip(trip("2026-12-02 08:00:00", end = "2026-12-01 08:00:00"))
        // While the server is unreachable nothing syncs and both trips stay queued; once it is
        // reachable, the valid trip syncs and the one ending before it starts stays queued.
        StubServer.reachable = false
        assertEquals(0, repo.syncPendingTrips())
        assertEquals(2, repo.getPendingTrips().size)
        StubServer.reachable = true
        assertEquals(1, repo.syncPendingTrips())
        assertEquals(listOf("2026-12-02 08:00:00"), repo.getPendingTrips().map { it.tripStartDateTime })
        assertFalse(StubServer.trips.isEmpty())
    }

    /** Syncs the queue while [meanwhile] is queued: the stub server answers nothing until it is. */
    private fun syncWhileQueuing(meanwhile: TripRecordRequest) = runBlocking {
        ShadowLog.clear()
        synchronized(StubServer) {
            async(Dispatchers.IO) { repo.syncPendingTrips() }.also {
                waitFor { ShadowLog.getLogs().any { "Attempting to sync" in it.msg } }
                repo.queuePendingTrip(meanwhile)
            }
        }.await()
    }

    @Test
    fun aTripQueuedDuringASyncStaysQueued() {
        repo.queuePendingTrip(trip("2026-12-01 08:00:00"))
        repo.queuePendingTrip(trip("2026-12-02 08:00:00"))
        // Both earlier trips synced, and the trip queued during the sync must not be removed with
        // them.
        assertEquals(2, syncWhileQueuing(trip("2026-12-03 08:00:00")))
        assertEquals(listOf("2026-12-03 08:00:00"), repo.getPendingTrips().map { it.tripStartDateTime })

        // the batch is refused and the trips go one by one
        repo.queuePendingTrip(trip("2026-12-04 08:00:00", end = "2026-12-01 08:00:00"))
        // The refused trip makes the batch fail, so trips go one at a time: 12-03 syncs, while
        // 12-04 and the trip queued during the sync remain.
        assertEquals(1, syncWhileQueuing(trip("2026-12-05 08:00:00")))
        assertEquals(listOf("2026-12-04 08:00:00", "2026-12-05 08:00:00"), repo.getPendingTrips().map { it.tripStartDateTime })
    }
}
