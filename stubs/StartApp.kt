/*
 * START COMMAND (not part of the app): starts the stub server, launches MainActivity under
 * Robolectric as a device would, prints the texts on screen (main window and dialogs) and writes
 * a picture of the screen to target/screen.png. Run it with the README's start command; with
 * -Dsmartfare.device=<serial of stubs/stub-data.json> the device starts already set up.
 */
package stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltelor.smartfare.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.start()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // -Dsmartfare.device=<serial>: start as a device already set up with that stub device's config
        StubServer.devices.firstOrNull { it.serial == System.getProperty("smartfare.device") }?.let { d ->
            File(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir, "device_config.json").writeText(
                JSONObject().put("busNumber", d.busNumber).put("deviceNumber", d.deviceNumber)
                    .put("deviceName", d.deviceName).put("deviceId", d.serial).toString()
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("=== SmartFare screen (stub server at ${StubServer.url})")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
                println(if (i == 0) "--- main window" else "--- dialog")
                printTexts(root)
            }
            scenario.onActivity { writeScreen(File("target/screen.png")) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        node.children.forEach { printTexts(it) }
    }

    /** Draws every window root (main window, then dialogs) into one picture. */
    @Suppress("UNCHECKED_CAST")
    private fun writeScreen(file: File) {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val first = views.first()
        val bitmap = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen written to ${file.absolutePath}")
    }
}
