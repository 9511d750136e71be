/*
 * Exercises the in-app debug log viewer and the helper that reads the logs, under Robolectric. The
 * first test works through the UI. It clears the logs and runs a student lookup that logs progress
 * and an error. It then opens the viewer from the menu, narrows the list with search text,
 * switches to the Errors group and clears it. The second test writes tagged lines straight to Log
 * and checks that DebugLogHelper.fetchLogs groups tags, applies keywords and caps the number of
 * lines. Both tests rely on prepare and waitFor from the shared test support.
 */
package com.peltelor.smartfare

import android.util.Log
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.peltelor.smartfare.api.ApiHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    // The dialog scrolls its list after reading logcat on IO; compose's default unconfined test
    // dispatcher would run that scroll (a remeasure) on the IO thread, as no device does.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Matches by substring because viewer lines carry a level and tag prefix, as in the
     * E/ApiHandler line below; waitFor calls this repeatedly, so each call moves the clock on one
     * frame.
     */
    private fun shown(text: String): Boolean {
        compose.mainClock.advanceTimeByFrame() // runs the dialog's resumed coroutines on this thread
        return compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun errorsFilterShowsTheAppsErrorLinesAndClearEmptiesThem() {
        prepare()
        // Logs are cleared first so lines from earlier tests are gone, and the lookup runs before
        // launch so its lines already exist when the viewer reads them.
        runBlocking { DebugLogHelper.clearLogs(); ApiHandler.getStudentDetails("FFFF0000") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Menu").performClick()
            compose.onNodeWithText("Debug logs").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("student info")
            waitFor { shown("Fetching student info for card: FFFF0000") }
            compose.onNodeWithText("Errors").performClick()
            // Errors must keep the error line and also drop the progress line that matched the
            // search, so the group filters by level and not only by text.
            waitFor { shown("E/ApiHandler: ❌ Failed to get student info") && !shown("Fetching student info for card") }
            compose.onNodeWithText("Clear").performClick()
            waitFor { !shown("E/ApiHandler: ❌ Failed to get student info") }
        }
    }

    /**
     * Keeps only lines carrying the dlh- marker and cuts everything up to and including it, so
     * other runtime logging cannot disturb the expected lists.
     */
    private fun lines(filter: String = "", tag: String = "", max: Int = 300) =
        runBlocking { DebugLogHelper.fetchLogs(filter, tag, max) }.filter { "dlh-" in it }.map { it.substringAfter("dlh-") }

    @Test
    fun tagGroupsKeywordsAndMaxLines() {
        runBlocking { DebugLogHelper.clearLogs() }
        Log.i("RCDESFire", "dlh-nfc")
        Log.i("ApiHandler", "dlh-api")
        Log.i("LocationService", "dlh-location")
        Log.e("Other", "dlh-error")
        Log.i("Other", "dlh-plain")
        // Unfiltered, all five lines appear in the order written. Each group below picks one line:
        // NFC takes the RCDESFire tag, API takes ApiHandler, Location takes LocationService, and
        // Errors takes the error-level line whatever its tag.
        assertEquals(listOf("nfc", "api", "location", "error", "plain"), lines())
        assertEquals(listOf("nfc"), lines(tag = "NFC"))
        assertEquals(listOf("api"), lines(tag = "API"))
        assertEquals(listOf("location"), lines(tag = "Location"))
        assertEquals(listOf("error"), lines(tag = "Errors"))
        // A keyword and a group combine: "dlh-NFC" still finds "dlh-nfc", so matching ignores
        // case, while the api line lies outside the NFC group and gives nothing.
        assertEquals(listOf("nfc"), lines("dlh-NFC", "NFC"))
        assertEquals(emptyList<String>(), lines("dlh-api", "NFC"))
        // With max = 2, only the last two of the five matching lines are kept, which leaves error
        // and plain.
        assertEquals(listOf("error", "plain"), lines("dlh-", max = 2))
    }
}
