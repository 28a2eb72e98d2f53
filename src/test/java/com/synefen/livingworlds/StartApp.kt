/*
 * Runs the app as a TV session under Robolectric. It copies saved preferences in from
 * target/device, starts StubServer on stubs/ and launches the launcher intent. It then replays the
 * D-pad keys named in the keys property, and after the start and after each key it prints the
 * screen and writes a PNG. backStack holds the activity controllers in start order: open pushes a
 * new one and stops the one below, and show follows started and finished activities until the top
 * one stays put. Preferences are copied back in finally, so the next run resumes in the same
 * state.
 */
package com.synefen.livingworlds

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUiAutomation
import stubs.StubServer

/**
 * The start, not a test (left out of the default run): runs the app as a TV would, with Robolectric
 * as the device and the stand-in server on stubs/' sample data, e.g.
 * `mvn -q test -Dtest=StartApp -Dkeys=right,center`. Starts the manifest's launcher activity,
 * presses the D-pad keys of -Dkeys one by one, and after the start and each key prints the current
 * screen and saves it to target/screens/NN.png. The app's preferences stay in target/device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )
    /**
     * The last element is the screen that receives keys; an empty list means the app has closed.
     */
    private val backStack = mutableListOf<ActivityController<out Activity>>()
    /**
     * The toast count at the last print, so only toasts shown since then are printed.
     */
    private var toasts = 0

    @Test
    fun start() {
        val device = File("target/device/shared_prefs")
        val preferences = File(app.dataDir, "shared_prefs")
        // Restores activation and other preferences from an earlier run, if there was one.
        if (device.isDirectory) device.copyRecursively(preferences, overwrite = true)
        val server = StubServer(File("stubs")).start()
        try {
            // Outside touch mode, views take focus as they do on a TV, so the D-pad moves focus.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(0, "start")
            // An empty property gives no keys, so only the start screen is printed; a key name
            // missing from keys makes getValue throw.
            val presses = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            for ((index, key) in presses.withIndex()) {
                // Stops pressing keys once every activity has finished.
                if (backStack.isEmpty()) break
                val root = backStack.last().get().window.decorView.viewRootImpl
                // A press is a down event followed by an up event, both sent through the view root
                // so normal key dispatch and focus handling apply.
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    root.dispatchInputEvent(KeyEvent(action, keys.getValue(key)))
                }
                show(index + 1, key)
            }
        } finally {
            server.stop()
            if (preferences.isDirectory) preferences.copyRecursively(device, overwrite = true)
        }
    }

    private fun open(intent: Intent) {
        // The activity underneath is paused and stopped as if covered; show restarts it when the
        // one on top finishes.
        backStack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        // windowFocusChanged(true) gives the new window focus, so its views can take key focus.
        backStack += Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true)
    }

    /** Lets the app settle, follows the activities it starts and finishes, then prints the screen. */
    private fun show(step: Int, key: String) {
        while (true) {
            // Each round sleeps about 1.5 s of real time and runs 15 s of looper time (150 × 100
            // ms), so loads off the main thread and delayed posts can finish.
            repeat(150) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val started = shadowOf(app).nextStartedActivity
            val top = backStack.lastOrNull() ?: break
            if (top.get().isFinishing) {
                // A finishing top is destroyed. The one beneath is brought back only when nothing
                // new was started, since a started activity covers it anyway.
                backStack.removeAt(backStack.size - 1).pause().stop().destroy()
                if (started == null) backStack.lastOrNull()?.restart()?.resume()
            }
            // The loop ends when nothing was started and the top activity is still running.
            if (started != null) open(started) else if (!top.get().isFinishing) break
        }
        val activity = backStack.lastOrNull()?.get()
        println("[$step] $key -> ${activity?.javaClass?.simpleName ?: "app closed"}")
        activity ?: return
        println("    screen: ${visibleTexts(activity)}")
        activity.window.decorView.findFocus()?.let { println("    focus: ${visibleTexts(it)}") }
        if (ShadowToast.shownToastCount() > toasts) println("    toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val screen = activity.window.decorView
        // The bitmap is sized to the decor view, and with native graphics mode the drawing
        // produces real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Two-digit step numbers keep the files in order, with the start saved as 00.png.
        val file = File("target/screens/%02d.png".format(step)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
