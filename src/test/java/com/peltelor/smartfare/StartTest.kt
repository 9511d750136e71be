/*
 * Checks the start screen and the database singleton. The first test launches MainActivity with a
 * seeded device config. It checks the idle status texts and that launch asks for LocationService
 * to start. The second test makes two threads call AppDatabase.getDatabase at the same moment and
 * asserts that both get one instance.
 */
package com.peltelor.smartfare

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.db.AppDatabase
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsDeviceStatusTripStateAndStartsTheLocationService() {
        prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Bus 12 • Device D-01 (Front Door)").assertIsDisplayed()
            compose.onNodeWithText("⏸️ Tap 'Start' to begin receiving cards").assertIsDisplayed()
            compose.onNodeWithText("No active trip").assertIsDisplayed()
            compose.onNodeWithText("Start").assertIsDisplayed()
            // The shadow records each started service, and the next one taken from it must be
            // LocationService.
            assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        }
    }

    @Test
    fun threadsOpeningTheDatabaseTogetherShareOneInstance() {
        prepare()
        val context = app
        val opened = arrayOfNulls<AppDatabase>(2)
        // The threads start while the test holds the lock on AppDatabase, and the loop waits until
        // both report BLOCKED; releasing the lock then lets them contend for creation.
        val threads = synchronized(AppDatabase) { // both pass the first check, then wait for the lock
            (0..1).map { i -> thread { opened[i] = AppDatabase.getDatabase(context) } }
                .also { started -> while (started.any { it.state != Thread.State.BLOCKED }) Thread.sleep(10) }
        }
        threads.forEach { it.join() }
        // Identical objects show that the second thread took the instance made by the first
        // instead of building another.
        assertSame(opened[0], opened[1])
    }
}
