package com.synefen.livingworlds

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Loop playback surface. Receives a video URL via the "video_url" intent extra
 * (and an optional fallback via "fallback_video_url") and loops it edge-to-edge
 * until exited.
 */
class LoopTestActivity : Activity() {

    private var player: ExoPlayer? = null
    private lateinit var errorText: TextView
    /** True once playback failed terminally — lifecycle callbacks must not resume playback. */
    private var failed = false
    /** Fallback ladder; null when no video URL was received. */
    private var attempts: FallbackSequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on for the lifetime of this player.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val playerView = PlayerView(this).apply {
            useController = false
            keepScreenOn = true
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Centered, white, 24sp message. Hidden until an error occurs.
        errorText = TextView(this).apply {
            setText(R.string.video_error)
            setTextColor(Color.WHITE)
            textSize = 24f
            gravity = Gravity.CENTER
            // Padding values are raw pixels, not dp.
            setPadding(64, 0, 64, 0)
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(playerView)
            addView(errorText)
        }
        setContentView(root)

        val primaryUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        val fallbackUrl = intent.getStringExtra(EXTRA_FALLBACK_VIDEO_URL)
        // A missing or blank URL ends setup here, so no player is built and the lifecycle calls
        // below do nothing.
        if (primaryUrl.isNullOrBlank()) {
            Log.e(TAG, "No video URL received")
            failed = true
            errorText.visibility = View.VISIBLE
            return
        }
        attempts = FallbackSequence(primaryUrl, fallbackUrl)

        // The player is stored in the field before playback starts, so onStop and onDestroy can
        // reach it.
        val exoPlayer = ExoPlayer.Builder(this).build().also { player = it }
        playerView.player = exoPlayer

        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(primaryUrl)))
        // With one item, repeating all loops that video forever.
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL

        // On a playback error retry with the fallback video, if any;
        // otherwise stop and show the error label.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Playback failed", error)
                // A null sequence or a null from advance() means no URL is left to try, so this
                // error is terminal.
                val next = attempts?.advance()
                if (next != null) {
                    Log.w(TAG, "Retrying once with fallback video")
                    // Replacing the item keeps REPEAT_MODE_ALL, so the fallback loops too. A
                    // player that has failed is idle and needs prepare() before play() does
                    // anything.
                    exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(next)))
                    exoPlayer.prepare()
                    exoPlayer.play()
                } else {
                    // Set before stopping so a later onStart does not call play() on the stopped
                    // player.
                    failed = true
                    exoPlayer.stop()
                    errorText.visibility = View.VISIBLE
                }
            }
        })

        exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun onStart() {
        super.onStart()
        // This resumes what onStop paused. It is skipped after a terminal failure or when no URL
        // arrived.
        if (!failed) player?.play()
    }

    override fun onStop() {
        player?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Nulling the field afterwards means any later call through player?.… is skipped.
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_FALLBACK_VIDEO_URL = "fallback_video_url"
        private const val TAG = "AVALON_PLAYBACK"
    }
}
