package com.synefen.livingworlds

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the stand-in server in stubs/ on a root of the test's own files, one per test. */
class StandIn : ExternalResource() {
    private lateinit var server: StubServer
    val root = File("target/stand-in")

    override fun before() {
        root.deleteRecursively()
        server = StubServer(root).start()
    }

    override fun after() {
        server.stop()
        Glide.tearDown()
    }

    fun write(hostAndPath: String, text: String) = File(root, hostAndPath).run {
        parentFile.mkdirs()
        writeText(text)
    }

    fun delete(hostAndPath: String) = File(root, hostAndPath).delete()

    /** Serves a file of the sample media in stubs/ under the catalog host. */
    fun media(name: String) = File("stubs/cdn.art-catalog.example/media/$name")
        .copyTo(File(root, "cdn.art-catalog.example/media/$name"), overwrite = true)
}

/** Runs the main looper, letting the clock move, until [done] holds: the app loads off the main thread. */
fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for the app" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** The texts of the visible text views (buttons included) in [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts visible on [activity]'s screen. */
fun visibleTexts(activity: Activity) = visibleTexts(activity.window.decorView)
