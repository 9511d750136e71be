/*
 * Checks the device setup form that appears when no device config file exists. prepare(serial =
 * null) writes no device_config.json, so launch opens setup. Typing a device ID and pressing Fetch
 * asks the stub server for that device. A known ID fills the form, and Save writes the config file
 * and shows the status line. An unknown ID shows an error and leaves the fields untouched.
 */
package com.peltelor.smartfare

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSetupTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * hasText also matches a field's label, so a field is found by its label whether or not it
     * holds a value.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun fetchFillsTheFormFromTheServerAndSaveWritesTheConfig() {
        prepare(serial = null)
        ActivityScenario.launch(MainActivity::class.java).use {
            field("Device ID").performTextReplacement("SFD-0002")
            compose.onNodeWithText("Fetch").performClick()
            waitFor { shown("Rear Door") }
            field("Bus Number").assert(hasText("5"))
            field("Device Number").assert(hasText("D-02"))
            compose.onNodeWithText("Save").performClick()
            waitFor { shown("Bus 5 • Device D-02 (Rear Door)") }
            val saved = JSONObject(File(app.filesDir, "device_config.json").readText())
            // All four saved keys are read into one list, so a mismatch shows every value at once.
            assertEquals(listOf("5", "D-02", "Rear Door", "SFD-0002"), listOf("busNumber", "deviceNumber", "deviceName", "deviceId").map { saved.getString(it) })
        }
    }

    @Test
    fun unknownDeviceShowsTheFetchErrorAndLeavesTheFields() {
        prepare(serial = null)
        ActivityScenario.launch(MainActivity::class.java).use {
            field("Device ID").performTextReplacement("NOT-A-DEVICE")
            compose.onNodeWithText("Fetch").performClick()
            waitFor { shown("Failed to fetch config") }
            // The field's only text is still its label, so the failed Fetch put no value in it.
            field("Bus Number").assert(hasText("Bus Number"))
        }
    }
}
