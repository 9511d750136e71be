/*
 * Covers the Records screen and the database backup flow. seed fills Room with two users, one auth
 * log, two sync logs (one failed) and one completed trip. The UI tests check the tab counts,
 * search and retrying failed syncs against the stub server. They also run a full export, wipe and
 * import round trip, answering the file picker through Robolectric shadows. The last test calls
 * DatabaseBackupHelper directly. It checks that a foreign file is refused, that a merge adds rows,
 * that a failing import changes nothing and that a replace import empties the tables the file
 * leaves out.
 */
package com.peltelor.smartfare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.db.ApiSyncLog
import com.peltelor.smartfare.db.AppDatabase
import com.peltelor.smartfare.db.AuthLog
import com.peltelor.smartfare.db.TripRecord
import com.peltelor.smartfare.db.User
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RecordsBackupTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter and not a stored value, because the test instance is built before prepare forgets
     * the database singleton; a value read at construction could belong to an earlier test.
     */
    private val db get() = AppDatabase.getDatabase(app)
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * These rows drive the counts asserted below: two users, one auth log, two sync logs of which
     * only the CSE-2101 deduction of 20 failed, and one completed trip on bus 12.
     */
    private fun seed() = runBlocking {
        db.userDao().insertUsers(listOf(
            User(cardHex = "04A1B2C3D4E5F6", roll = "CSE-2101", name = "Ayesha Rahman", pin = "4821", balance = 200f),
            User(cardHex = "04112233445566", roll = "EEE-1907", name = "Tanvir Hasan", pin = "1357", balance = 15f)
        ))
        db.authLogDao().insertAuthLog(AuthLog(roll = "CSE-2101", dateTime = 1_000L, currentBalance = 180f, location = "23.7,90.4", status = "SUCCESS"))
        db.apiSyncLogDao().insertSyncLogs(listOf(
            ApiSyncLog(roll = "CSE-2101", amount = 20f, timestamp = 1_000L, status = "FAILED", errorMessage = "No response from server"),
            ApiSyncLog(roll = "EEE-1907", amount = 20f, timestamp = 2_000L, status = "SUCCESS")
        ))
        db.tripRecordDao().insertTripRecord(TripRecord(startTime = 500L, endTime = 5_000L, totalPunches = 1, totalFare = 20f, status = "COMPLETED", busNumber = "12"))
    }

    /**
     * Order matters: the item can only be clicked once the menu is open.
     */
    private fun openMenu(item: String) {
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun recordsShowCountsFilterBySearchAndRetryFailedSyncs() {
        prepare()
        seed()
        ActivityScenario.launch(MainActivity::class.java).use {
            openMenu("Records")
            waitFor { shown("Users (2)") }
            listOf("Trips (1)", "Auth logs (1)", "Sync logs (2)").forEach { t -> compose.onNodeWithText(t).assertExists() }
            compose.onNodeWithText("Users (2)").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("ayesha")
            // The lowercase query still finds the first user and hides the second, so the search
            // ignores case.
            waitFor { shown("Ayesha Rahman") && !shown("Tanvir Hasan") }
            // The clear button empties the search, so the whole list comes back.
            compose.onNodeWithText("✕").performClick()
            waitFor { shown("Tanvir Hasan") }
            // The count in the label is the number of failed sync logs, here 1; pressing it sends
            // that deduction to the stub server.
            compose.onNodeWithText("🔄 Retry Failed Syncs (1)").performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Synced 1 of 1 deduction(s)!" }
            assertEquals(listOf("SUCCESS", "SUCCESS"), runBlocking { db.apiSyncLogDao().getAllSyncLogs() }.map { it.status })
            // The stub server recorded the retried deduction: that student's balance is now 180.
            assertEquals(180.0, StubServer.student("CSE-2101").balance, 0.0)
            // With no failed log left, the button showing a count of 1 disappears.
            waitFor { !shown("🔄 Retry Failed Syncs (1)") }
        }
    }

    @Test
    fun exportThenImportIntoAnEmptyDatabaseRestoresEverything() {
        prepare()
        seed()
        // This cache file stands for the document the user picks in the system chooser.
        val backup = File(app.cacheDir, "picked.json")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun answerPicker() = scenario.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult
                // Takes the intent the screen started for a result and answers it with RESULT_OK
                // and the backup file's URI, as a file chooser would.
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
            }
            openMenu("Backup")
            compose.onNodeWithText("Export database").performClick()
            // Export writes a copy and reports the user count; only the start of the toast is
            // matched because the rest names the destination.
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Exported 2 users to ") == true }
            compose.onNodeWithText("Export to file").performClick()
            answerPicker()
            waitFor { ShadowToast.getTextOfLatestToast() == "Backup saved to file" }
            compose.onNodeWithText("Close").performClick()

            // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher.
            runBlocking(kotlinx.coroutines.Dispatchers.IO) { db.clearAllTables() }
            // With the config deleted, the device status shown at the end can only come from the
            // import.
            File(app.filesDir, "device_config.json").delete()
            openMenu("Backup")
            compose.onNodeWithText("Import").performClick()
            answerPicker()
            // The preview counts equal the seeded rows, so the exported file held every table.
            waitFor { shown("Users: 2, auth logs: 1, sync logs: 2, trips: 1") }
            compose.onNodeWithText("Device config included").assertExists()
            compose.onNodeWithText("Restore device config").performClick()
            compose.onNodeWithText("Confirm import").performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Imported 2 users, 1 auth logs, 2 sync logs, 1 trips" }
            // Rolls are sorted before comparing because the test does not rely on the order rows
            // come back in.
            assertEquals(listOf("CSE-2101", "EEE-1907"), runBlocking { db.userDao().getAllUsers() }.map { it.roll }.sorted())
            assertEquals("12", runBlocking { db.tripRecordDao().getAllTripRecords() }.single().busNumber)
            // The restored config brings back the status line for the device prepare set up.
            waitFor { shown("Bus 12 • Device D-01 (Front Door)") }
        }
    }

    @Test
    fun importRulesRefuseForeignFilesAndMergeOrReplace() = runBlocking {
        prepare()
        // JSON whose app field names another app is refused with an "Invalid backup file" message.
        assertTrue(DatabaseBackupHelper.parseBackupJson("""{"app":"other"}""").exceptionOrNull()!!.message!!.startsWith("Invalid backup file"))
        seed()
        val json = """{"users":[{"cardHex":"04DEADBEEF0102","roll":"BBA-2203","name":"Nusrat Jahan","pin":"2468","balance":80}]}"""
        // clearExisting = false merges: the new user joins the two seeded ones and the seeded trip
        // stays.
        DatabaseBackupHelper.executeImport(app, json, clearExisting = false, restoreDeviceConfig = false).getOrThrow()
        assertEquals(3, db.userDao().getAllUsers().size)
        assertEquals(1, db.tripRecordDao().getAllTripRecords().size)
        // a file that breaks midway leaves the database as it was
        val broken = """{"users":[{"roll":"X"}],"authLogs":["not a log"]}"""
        // The second array holds a string where a log object belongs, so the import fails after
        // reading a user; the unchanged user count shows nothing was cleared or written, even with
        // clearExisting = true.
        assertTrue(DatabaseBackupHelper.executeImport(app, broken, clearExisting = true, restoreDeviceConfig = false).isFailure)
        assertEquals(3, db.userDao().getAllUsers().size)
        // A replace import keeps only the file's user and leaves empty the tables the file omits,
        // such as sync logs.
        DatabaseBackupHelper.executeImport(app, json, clearExisting = true, restoreDeviceConfig = false).getOrThrow()
        assertEquals(listOf("BBA-2203"), db.userDao().getAllUsers().map { it.roll })
        assertTrue(db.apiSyncLogDao().getAllSyncLogs().isEmpty())
    }
}
