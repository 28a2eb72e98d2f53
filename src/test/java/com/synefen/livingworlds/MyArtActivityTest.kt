/*
 * Drives MyArtActivity with a catalog and a device library served by StandIn, with a device id
 * saved before each test. The helpers build catalog JSON, write the library file named after that
 * id, and read the cards back by their tags. The settled helper waits for loads to end, because
 * they do not run on the main thread. The tests cover which owned artworks become cards and in
 * what order, a failed first load versus a failed refresh, the redirect when no device is
 * activated, and which activity and URLs a card click starts for the display's modes.
 */
package com.synefen.livingworlds

import android.view.Display
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyArtActivityTest {
    @get:Rule val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val cdn = "https://cdn.art-catalog.example"

    @Before
    fun activate() {
        // The library file written by library() is named after this id.
        ActivationStore(app).saveDeviceId("device_123")
    }

    private fun catalog(vararg artworks: String) =
        standIn.write("cdn.art-catalog.example/catalog.json", """{"artworks": [${artworks.joinToString()}]}""")

    private fun library(vararg ids: String) = standIn.write("cdn.art-catalog.example/library_device_123.json",
        """{"ownedArtworks": [${ids.joinToString { "\"$it\"" }}]}""")

    /**
     * The extra text is spliced in before the closing brace, so it must begin with a comma.
     */
    private fun video(id: String, more: String = "") =
        """{"id": "$id", "title": "Title $id", "video1080": "$cdn/$id-1080.mp4"$more}"""

    private val MyArtActivity.cards get() = findViewById<LinearLayout>(R.id.artwork_container)
    private val MyArtActivity.refresh get() = findViewById<Button>(R.id.my_art_refresh)
    private val MyArtActivity.retry get() = findViewById<Button>(R.id.my_art_retry)
    private val MyArtActivity.status get() = findViewById<TextView>(R.id.my_art_status).text.toString()
    /**
     * Each card's tag holds its artwork id, so this list gives the cards' order on screen.
     */
    private fun MyArtActivity.tags() = (0 until cards.childCount).map { cards.getChildAt(it).tag }

    /** Waits until no load runs: Refresh reads "Refresh" again and a first load left "Loading". */
    private fun MyArtActivity.settled() = apply {
        settle {
            // The second condition holds when the load-state area is hidden, or when it shows
            // something other than Loading, such as an error or empty message.
            refresh.text == getString(R.string.my_art_refresh) && (findViewById<View>(R.id.my_art_load_state)
                .visibility == View.GONE || status != getString(R.string.my_art_loading))
        }
    }

    private fun launch() = Robolectric.buildActivity(MyArtActivity::class.java).setup().get().settled()

    @Test
    fun ownedArtworksBecomeCardsInCatalogOrder() {
        // Entries: a is a plain video, b is marked audio, c is an image with no URL, d is a video
        // that is not owned.
        catalog(video("a"), video("b", """, "mediaType": "audio""""),
            """{"id": "c", "title": "Title c", "mediaType": "image"}""", video("d"))
        // The library order c, b, a plus an unknown id comes out as cards a, c: catalog order,
        // with b, d and "gone" left out.
        library("c", "b", "a", "gone")
        val activity = launch()
        assertEquals(listOf("a", "c"), activity.tags())
        assertEquals(listOf("Refresh", "Title a", "Title c"), visibleTexts(activity))
        // The first card takes focus, so the D-pad works at once.
        assertTrue(activity.cards.getChildAt(0).isFocused)

        library()
        val empty = launch()
        assertEquals(0, empty.cards.childCount)
        assertEquals(app.getString(R.string.my_art_empty), empty.status)
        // With no cards, focus goes to Refresh instead.
        assertTrue(empty.refresh.isFocused)
    }

    @Test
    fun failedLoadsOfferRetryOrKeepTheCardsAndRefreshKeepsFocus() {
        // Nothing has been written yet, so both fetches get 404 and the first load fails with
        // Retry offered.
        val activity = launch()
        assertEquals(app.getString(R.string.my_art_load_error), activity.status)
        assertTrue(activity.retry.isShown && activity.retry.isFocused)

        catalog(video("a"), video("b"))
        library("a", "b")
        activity.retry.performClick()
        activity.settled()
        assertEquals(listOf("a", "b"), activity.tags())
        assertFalse(activity.retry.isShown)

        // The focus on the second card has to survive a refresh that returns the same ids.
        activity.cards.getChildAt(1).requestFocus()
        activity.refresh.performClick()
        assertEquals(app.getString(R.string.my_art_refreshing), activity.refresh.text)
        activity.settled()
        assertTrue(activity.cards.getChildAt(1).isFocused)

        // A failed refresh keeps the cards already shown and reports the refresh error, with no
        // Retry button.
        standIn.delete("cdn.art-catalog.example/catalog.json")
        activity.refresh.performClick()
        activity.settled()
        assertEquals(listOf("a", "b"), activity.tags())
        assertEquals(app.getString(R.string.my_art_refresh_error), activity.status)
        assertFalse(activity.retry.isShown)
    }

    @Test
    fun withoutAnActivatedDeviceGoesToActivation() {
        // Clearing this preferences file removes the device id saved in activate().
        app.getSharedPreferences("avalon_activation", 0).edit().clear().commit()
        val activity = Robolectric.buildActivity(MyArtActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun cardsOpenTheRenditionTheDisplaySuits() {
        catalog(video("v", """, "video4k": "$cdn/v-4k.mp4""""),
            """{"id": "i", "title": "Title i", "mediaType": "image", "image4k": "$cdn/i.png"}""",
            """{"id": "n", "title": "Title n"}""")
        library("v", "i", "n")
        val activity = launch()
        // Clicks a card and returns the intent it started, or null when it started none.
        fun open(card: Int) = activity.cards.getChildAt(card).performClick()
            .let { shadowOf(activity).nextStartedActivity }

        // The default display lists no 4K mode, so the 1080 URL is chosen and no fallback extra is
        // sent.
        val hd = open(0)
        assertEquals(LoopTestActivity::class.java.name, hd.component?.className)
        assertEquals("$cdn/v-1080.mp4", hd.getStringExtra("video_url"))
        assertFalse(hd.hasExtra("fallback_video_url"))

        val image = open(1)
        assertEquals(ImageViewerActivity::class.java.name, image.component?.className)
        assertEquals("$cdn/i.png", image.getStringExtra("image_url"))

        // Entry n has neither a video URL nor an image URL, so nothing starts and a toast explains
        // why.
        assertNull(open(2))
        assertEquals(app.getString(R.string.my_art_unavailable), ShadowToast.getTextOfLatestToast())

        // Adding a 3840x2160 mode makes the display count as 4K. The 4K URL becomes the primary
        // and the 1080 URL its fallback.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1920, 1080, 60f), Display.Mode(3840, 2160, 60f))
        val uhd = open(0)
        assertEquals("$cdn/v-4k.mp4", uhd.getStringExtra("video_url"))
        assertEquals("$cdn/v-1080.mp4", uhd.getStringExtra("fallback_video_url"))
    }
}
