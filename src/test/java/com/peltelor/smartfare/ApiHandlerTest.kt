/*
 * Runs ApiHandler against the stub server under Robolectric. The tests cover student lookup by
 * card hex, balance reads and fare deduction with the main API token, and the device token's life:
 * saved, reused, replaced after the server rejects it, and cleared on logout. Each test starts
 * from prepare(), which this class shares with the other test classes.
 */
package com.peltelor.smartfare

import com.peltelor.smartfare.api.ApiHandler
import com.peltelor.smartfare.api.DeviceLocationRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiHandlerTest {
    @Before
    fun setUp() = prepare()

    @Test
    fun studentBalanceAndDeductionGoThroughTheMainApiToken() = runBlocking {
        assertEquals("CSE-2101", ApiHandler.getStudentDetails("04A1B2C3D4E5F6")!!.roll)
        assertNull(ApiHandler.getStudentDetails("FFFFFFFF"))
        val token = ApiHandler.getAuthToken()!!
        // A token the server never issued gives null instead of an exception.
        assertNull(ApiHandler.getUserBalance("CSE-2101", "not-issued"))
        // Deducting 20 from the stub student's balance of 200 reports a cost of "20.00", and the
        // balance then reads 180.
        val deducted = ApiHandler.deductBalance("CSE-2101", 20, token, """{"busNumber":"12"}""")!!
        assertEquals("20.00", deducted.cost)
        assertEquals(180.0, ApiHandler.getUserBalance("CSE-2101", token)!!.balance, 0.0)
        assertNull(ApiHandler.deductBalance("CSE-2101", 20, "not-issued", null))
    }

    @Test
    fun deviceTokenIsReusedRefreshedAfter401AndClearedOnLogout() = runBlocking {
        val config = ApiHandler.getDeviceConfig("SFD-0001", app)!!
        assertEquals("Front Door", config.data!!.details!!.deviceName)
        val token = ApiHandler.getSavedDeviceToken(app)!!
        assertEquals(token, ApiHandler.getOrRefreshDeviceToken(app, "SFD-0001"))

        // The saved token is replaced with one the server rejects. The location report must still
        // succeed, and afterwards a different token must be stored.
        ApiHandler.saveDeviceToken(app, "revoked-token")
        assertTrue(ApiHandler.reportDeviceLocation(app, "SFD-0001", DeviceLocationRequest(23.8, 90.4)))
        assertNotEquals("revoked-token", ApiHandler.getSavedDeviceToken(app))
        // The history entry keeps the latitude just reported, 23.8.
        assertEquals(23.8, ApiHandler.getDeviceHistory(app, "SFD-0001")!!.data!!.single().newLocation!!["latitude"])

        val current = ApiHandler.getSavedDeviceToken(app)!!
        assertTrue(ApiHandler.logoutDevice(app))
        assertNull(ApiHandler.getSavedDeviceToken(app))
        // Putting the old token back after logout shows the server no longer accepts it: the
        // history request then returns null.
        ApiHandler.saveDeviceToken(app, current)
        assertNull(ApiHandler.getDeviceHistory(app, "SFD-0001"))
    }

    @Test
    fun unknownDeviceGetsNoTokenAndNoConfig() = runBlocking {
        // An unknown serial gets no config and no token, and its location report returns false
        // before anything reaches the stub's location list.
        assertNull(ApiHandler.getDeviceConfig("NOT-A-DEVICE", app))
        assertNull(ApiHandler.getOrRefreshDeviceToken(app, "NOT-A-DEVICE"))
        assertFalse(ApiHandler.reportDeviceLocation(app, "NOT-A-DEVICE", DeviceLocationRequest(1.0, 2.0)))
        assertTrue(StubServer.locations.isEmpty())
    }
}
