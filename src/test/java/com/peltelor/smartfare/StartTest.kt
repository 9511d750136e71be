package com.peltelor.smartfare

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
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
            assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        }
    }
}
