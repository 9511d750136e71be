/*
 * Taps stub DesfireCard cards on a launched MainActivity and checks the status text, the local
 * database, the stub server's balances and the notifications. Each card holds a PIN in a
 * length-prefixed file under the app's key. The cases cover a paid fare, no running trip, a wrong
 * key, an unknown card, a wrong PIN, a repeat tap, a balance below the fare and an unreachable
 * server. A last test reads a file straight through RCDESFire.
 */
package com.peltelor.smartfare

import android.app.NotificationManager
import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DesfireCard
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CardTapTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val db get() = AppDatabase.getDatabase(app)
    /**
     * Two hex digits become one byte, so "04A1" becomes 0x04, 0xA1.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Adds a two-byte big-endian length prefix. A 150-byte payload gets 0x00, 0x96 in front.
     */
    private fun file(payload: ByteArray) = byteArrayOf((payload.size shr 8).toByte(), payload.size.toByte()) + payload
    private fun card(pin: String, key: ByteArray = MainActivity.CARD_KEY) =
        DesfireCard(MainActivity.CARD_APP_ID, key, mapOf(MainActivity.CARD_FILE_NO to file(pin.toByteArray())))

    /**
     * Puts the card in the field, passes a mock ISO-DEP tag with the given UID to onTagDiscovered,
     * then polls readingCard on the main thread until it is false.
     */
    private fun tap(uid: String, card: DesfireCard) {
        DesfireCard.inField = card
        val tag = Tag.createMockTag(bytes(uid), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        scenario.onActivity { it.onTagDiscovered(tag) }
        waitFor { var busy = true; scenario.onActivity { busy = it.readingCard }; !busy }
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A running trip, as the trip state saved by startTrip leaves it. */
    private fun launch(tripRunning: Boolean = true) {
        prepare()
        // Writes the running-trip state with a start one minute ago. commit writes it
        // synchronously, so it is stored before the activity launches.
        if (tripRunning) app.getSharedPreferences("trip_state", Context.MODE_PRIVATE).edit()
            .putBoolean("active", true).putLong("startedAt", System.currentTimeMillis() - 60_000).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun status(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun aTapPaysTheFareLocallyAndOnTheServer() {
        launch()
        tap("04A1B2C3D4E5F6", card("4821"))
        // The fare of 20 leaves 180 both on the server and locally. Exactly one auth log and one
        // sync log are written, both SUCCESS, and the transaction note carries bus number 12.
        status("✅ Fare paid: Ayesha Rahman")
        status("Balance: 180.0")
        assertEquals(180.0, StubServer.student("CSE-2101").balance, 0.0)
        assertEquals(180f, runBlocking { db.userDao().getUserByRoll("CSE-2101") }!!.balance)
        assertEquals("SUCCESS", runBlocking { db.authLogDao().getAllAuthLogs() }.single().status)
        assertEquals("SUCCESS", runBlocking { db.apiSyncLogDao().getAllSyncLogs() }.single().status)
        assertTrue(StubServer.transactions.single().getString("note").contains("\"busNumber\":\"12\""))
        scenario.onActivity { assertEquals(MessageType.SUCCESS, it.popupType.value) }
        // The punch counter updates later, so it is waited for instead of asserted at once.
        waitFor { shownCount("Punches: 1") }
        scenario.close()
    }

    private fun shownCount(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun noTripRunning() {
        launch(tripRunning = false)
        tap("04A1B2C3D4E5F6", card("4821"))
        status("⚠️ Trip not started! Tap 'Start' first.")
        scenario.close()
    }

    @Test
    fun aCardWithAnotherKeyCannotBeRead() {
        launch()
        // A key of bytes 0x00 to 0x0F differs from the app's key, so the read fails before any
        // auth log is written.
        tap("04A1B2C3D4E5F6", card("4821", key = ByteArray(16) { it.toByte() }))
        status("❌ Failed to read card")
        assertTrue(runBlocking { db.authLogDao().getAllAuthLogs() }.isEmpty())
        scenario.close()
    }

    @Test
    fun aCardTheServerDoesNotKnow() {
        launch()
        // The server knows no student with this UID.
        tap("04FFFFFFFFFFFF", card("1111"))
        status("❌ User not found on server")
        scenario.close()
    }

    @Test
    fun aWrongPinIsRefused() {
        launch()
        tap("04A1B2C3D4E5F6", card("0000"))
        status("❌ Wrong PIN")
        // A refused PIN must leave the server balance at 200.
        assertEquals(200.0, StubServer.student("CSE-2101").balance, 0.0)
        scenario.close()
    }

    @Test
    fun aSecondTapWithinTwoMinutesIsNotCharged() {
        launch()
        tap("04A1B2C3D4E5F6", card("4821"))
        // The second tap within the repeat window shows a warning, and there is still only one
        // auth log.
        tap("04A1B2C3D4E5F6", card("4821"))
        compose.onNodeWithText("⚠️ Card already punched recently at", substring = true).assertExists()
        assertEquals(1, runBlocking { db.authLogDao().getAllAuthLogs() }.size)
        scenario.close()
    }

    @Test
    fun aBalanceBelowTheFareIsRefused() {
        launch()
        // This card's balance of 15 is below the fare of 20, so it is refused and no auth log is
        // written.
        tap("04112233445566", card("1357"))
        status("⚠️ Insufficient balance")
        status("Balance: 15.0")
        assertTrue(runBlocking { db.authLogDao().getAllAuthLogs() }.isEmpty())
        scenario.close()
    }

    @Test
    fun aDeductionTheServerMissesIsLoggedFailedAndAlerted() {
        launch()
        // The user is inserted locally because the server is unreachable for this tap.
        runBlocking { db.userDao().insertUser(User(cardHex = "04DEADBEEF0102", roll = "BBA-2203", name = "Nusrat Jahan", pin = "2468", balance = 80f)) }
        StubServer.reachable = false
        tap("04DEADBEEF0102", card("2468"))
        status("✅ Fare paid: Nusrat Jahan")
        // The fare is still paid locally. The sync log is FAILED, and the alert title counts one
        // missed sync.
        assertEquals("FAILED", runBlocking { db.apiSyncLogDao().getAllSyncLogs() }.single().status)
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotificationHelper.SYNC_ALERT_NOTIFICATION_ID)
        assertEquals("⚠️ Missed Sync Alert (1)", shadowOf(alert).contentTitle)
        scenario.close()
    }

    @Test
    fun readDataJoinsFramesAfterTheLengthPrefix() {
        prepare()
        // A 150-byte payload, followed by two stray bytes after the declared length, must come
        // back exactly. This shows the read follows the prefix across frames and ignores the
        // trailing bytes.
        val payload = ByteArray(150) { (it * 7).toByte() }
        DesfireCard.inField = DesfireCard(byteArrayOf(1, 2, 3), MainActivity.CARD_KEY, mapOf(2 to file(payload) + byteArrayOf(9, 9)))
        val reader = RCDESFire(IsoDep.get(Tag.createMockTag(bytes("04010203"), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))!!)
        assertTrue(reader.connect())
        reader.selectApplication(byteArrayOf(1, 2, 3))
        reader.authenticate(0, MainActivity.CARD_KEY)
        assertArrayEquals(payload, reader.readData(2))
    }
}
