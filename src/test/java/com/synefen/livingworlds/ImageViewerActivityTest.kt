/*
 * Checks ImageViewerActivity against media served by StandIn. A served image ends up as the
 * ImageView's drawable with no text on screen. A missing one leaves the drawable empty and shows
 * the error text. A null URL shows the error at once, without any settling.
 */
package com.synefen.livingworlds

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    @get:Rule val standIn = StandIn()

    private fun open(url: String?) = Robolectric.buildActivity(
        ImageViewerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity::class.java).putExtra("image_url", url)
    ).setup().get()

    private fun imageOf(activity: Activity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView

    @Test
    fun showsTheServedImageElseTheErrorText() {
        val error = RuntimeEnvironment.getApplication().getString(R.string.image_error)
        standIn.media("garden.png")

        val served = open("https://cdn.art-catalog.example/media/garden.png")
        // Glide loads asynchronously, so the test waits for the drawable instead of checking right
        // after setup.
        settle { imageOf(served).drawable != null }
        assertEquals(emptyList<String>(), visibleTexts(served))

        val missing = open("https://cdn.art-catalog.example/media/missing.png")
        settle { error in visibleTexts(missing) }
        assertNull(imageOf(missing).drawable)

        assertEquals(listOf(error), visibleTexts(open(null)))
    }
}
