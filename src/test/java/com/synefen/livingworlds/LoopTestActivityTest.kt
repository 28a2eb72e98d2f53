/*
 * Checks LoopTestActivity's playback of served videos. A served URL reaches the ready state with
 * repeat-all. A missing primary switches once to the fallback URL. When no URL works, or none was
 * given, the error text shows and the player stays stopped. The activity is reached through its
 * ActivityController, so tests can drive its lifecycle as well as read its views.
 */
package com.synefen.livingworlds

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LoopTestActivityTest {
    @get:Rule val standIn = StandIn()
    private val media = "https://cdn.art-catalog.example/media"
    private val error = RuntimeEnvironment.getApplication().getString(R.string.video_error)

    private fun open(url: String?, fallback: String? = null): ActivityController<LoopTestActivity> =
        Robolectric.buildActivity(LoopTestActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoopTestActivity::class.java)
                .putExtra("video_url", url).putExtra("fallback_video_url", fallback)).setup()

    private val LoopTestActivity.player get() =
        ((findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as PlayerView).player

    @Test
    fun loopsTheServedVideoAndFallsBackOnceOnError() {
        standIn.media("loop.mp4")
        val served = open("$media/loop.mp4").get()
        settle { served.player?.playbackState == Player.STATE_READY }
        assertEquals(Player.REPEAT_MODE_ALL, served.player?.repeatMode)
        assertEquals(emptyList<String>(), visibleTexts(served))

        val fallback = open("$media/missing.mp4", "$media/loop.mp4").get()
        settle { fallback.player?.playbackState == Player.STATE_READY }
        // The URI of the current item shows that playback came from the fallback and not from the
        // missing primary.
        assertEquals("$media/loop.mp4", fallback.player?.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(emptyList<String>(), visibleTexts(fallback))
    }

    @Test
    fun showsTheErrorWhenNoVideoIsLeftAndStaysStopped() {
        // Runs once with no fallback and once with a fallback that is also missing; both cases
        // must end in the error text.
        for (fallback in listOf(null, "$media/also-missing.mp4")) {
            val controller = open("$media/missing.mp4", fallback)
            settle { visibleTexts(controller.get()) == listOf(error) }
            // A pause, stop and start cycle, as when the app is left and reopened, must not set a
            // failed player playing again.
            controller.pause().stop().start()
            assertFalse(controller.get().player!!.playWhenReady)
            controller.pause().stop().destroy()
        }

        val noUrl = open(null).get()
        assertEquals(listOf(error), visibleTexts(noUrl))
        // With no URL at all, no player is attached to the view.
        assertNull(noUrl.player)
    }
}
