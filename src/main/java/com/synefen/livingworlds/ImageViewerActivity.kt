/*
 * Shows one still image full-screen on a black background, loaded by Glide from the URL in the
 * "image_url" extra, and shows a centered error message instead when no URL is given or the load
 * fails. onCreate builds the whole view tree in code. It is a FrameLayout holding the ImageView,
 * with the error TextView stacked on top so the message can appear over the empty image area. The
 * error view is kept as a field because the Glide listener runs after onCreate has returned and
 * still has to reach it.
 */
package com.synefen.livingworlds

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Still image surface. Receives an image URL via the "image_url" intent extra and shows it
 * edge-to-edge until exited.
 */
class ImageViewerActivity : Activity() {

    /**
     * Assigned in onCreate before any load starts, so it is initialized by the time the
     * asynchronous failure callback reads it.
     */
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageView = ImageView(this).apply {
            // FIT_CENTER keeps the whole image visible at its own aspect ratio, with the black
            // background filling any spare space.
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Centered, white, 24sp message. Hidden until an error occurs.
        errorText = TextView(this).apply {
            setText(R.string.image_error)
            setTextColor(Color.WHITE)
            textSize = 24f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(imageView)
            // Added after the image so it draws above it; match-parent size together with center
            // gravity puts the message in the middle of the screen.
            addView(errorText, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        })

        val url = intent.getStringExtra(EXTRA_IMAGE_URL)
        // A blank URL also counts as missing, so a value of only spaces shows the error without
        // asking Glide for anything.
        if (url.isNullOrBlank()) {
            Log.e(TAG, "No image URL received")
            errorText.visibility = View.VISIBLE
            return
        }

        Glide.with(this).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                Log.e(TAG, "Image load failed: $url", e)
                errorText.visibility = View.VISIBLE
                // Returning false leaves Glide to finish the failure as it normally would on the
                // target; the error text is shown in addition to that.
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?,
                dataSource: DataSource, isFirstResource: Boolean
            ): Boolean = false
        }).into(imageView)
    }

    companion object {
        const val EXTRA_IMAGE_URL = "image_url"
        private const val TAG = "AVALON_IMAGE"
    }
}
