/*
 * Shows the artworks owned by this device as a row of focusable cards, and opens the chosen one in
 * a video or image player. onCreate sends the user to activation when no device ID is stored.
 * Otherwise it binds the views and starts the first load. loadCloudCatalog runs MyArtLoader on a
 * background thread and returns to the UI thread to either build the cards with buildMyArt or show
 * an error. The isLoading and destroyed flags are shared between these steps: they stop
 * overlapping loads and stop view updates after the activity has gone.
 */
package com.synefen.livingworlds

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

class MyArtActivity : Activity() {

    companion object {
        const val EXTRA_ARTWORK_ID = "artwork_id"
        private const val TAG = "AVALON_CATALOG"
        private const val CATALOG_URL =
            "https://cdn.art-catalog.example/catalog.json"
    }

    private lateinit var loader: MyArtLoader
    private lateinit var artworkContainer: LinearLayout
    private lateinit var loadState: View
    private lateinit var loadStatus: TextView
    private lateinit var retryButton: Button
    private lateinit var refreshButton: Button
    /**
     * Set in onDestroy and checked before any view is touched once a background load finishes.
     */
    @Volatile private var destroyed = false
    /**
     * Read and written only on the UI thread. It is cleared on both success and failure, so Retry
     * and Refresh clicks during a load are ignored.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an activated device there is no library to show: go to activation instead.
        val deviceId = ActivationStore(this).getDeviceId()
        // The early return leaves every lateinit field unset, so nothing after this point may run
        // for an unactivated device.
        if (deviceId == null) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }

        // The library URL embeds the device ID, so device "abc" fetches library_abc.json.
        loader = MyArtLoader(
            fetcher = HttpJsonFetcher,
            catalogUrl = CATALOG_URL,
            libraryUrl = "https://cdn.art-catalog.example/library_$deviceId.json",
            onSkipped = { Log.w(TAG, it) },
        )

        setContentView(R.layout.activity_my_art)
        artworkContainer = findViewById(R.id.artwork_container)
        loadState = findViewById(R.id.my_art_load_state)
        loadStatus = findViewById(R.id.my_art_status)
        retryButton = findViewById(R.id.my_art_retry)
        refreshButton = findViewById(R.id.my_art_refresh)
        retryButton.setOnClickListener { loadCloudCatalog() }
        // Refresh passes refreshing = true, so a failed refresh keeps the current cards and a
        // successful one keeps the focused card.
        refreshButton.setOnClickListener { loadCloudCatalog(refreshing = true) }
        loadCloudCatalog()
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }

    private fun loadCloudCatalog(refreshing: Boolean = false) {
        if (destroyed || isFinishing || isDestroyed || isLoading) return

        isLoading = true
        loadState.visibility = View.VISIBLE
        // Retry stays disabled until a first-load failure enables it again.
        retryButton.isEnabled = false
        if (refreshing) {
            retryButton.visibility = View.GONE
            loadStatus.setText(R.string.my_art_refreshing)
            refreshButton.setText(R.string.my_art_refreshing)
            refreshButton.alpha = .6f
        } else {
            loadStatus.setText(R.string.my_art_loading)
        }

        // Network work stays off the UI thread. Each result posts back and checks the activity is
        // still alive before touching views.
        Thread {
            try {
                val artworks = loader.load()
                Log.d(TAG, "SUCCESS: My Art loaded. Owned artworks=${artworks.size}")
                runOnUiThread {
                    if (!destroyed && !isFinishing && !isDestroyed) {
                        isLoading = false
                        finishRefreshUi()
                        loadState.visibility = View.GONE
                        // The refresh flag doubles as preserveFocus, so the first load focuses the
                        // first card and a refresh keeps the user's place.
                        buildMyArt(artworks, refreshing)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "ERROR loading Avalon Cloud Catalog (refresh=$refreshing)", e)
                runOnUiThread {
                    if (!destroyed && !isFinishing && !isDestroyed) {
                        isLoading = false
                        finishRefreshUi()
                        if (refreshing) {
                            // Keep the loaded grid visible; a failed refresh only
                            // updates the status text.
                            loadStatus.setText(R.string.my_art_refresh_error)
                        } else {
                            loadStatus.setText(R.string.my_art_load_error)
                            retryButton.visibility = View.VISIBLE
                            retryButton.isEnabled = true
                            retryButton.requestFocus()
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Restores the label and alpha that a refresh dims, whichever way the load ends.
     */
    private fun finishRefreshUi() {
        refreshButton.setText(R.string.my_art_refresh)
        refreshButton.alpha = 1f
    }

    private fun buildMyArt(artworks: List<Artwork>, preserveFocus: Boolean) {
        // Captured before removeAllViews, because the focused card is removed with the rest; card
        // tags are artwork IDs set below.
        val focusedTag = artworkContainer.findFocus()?.tag as? String
        val focusedRefreshButton = refreshButton.hasFocus()
        artworkContainer.removeAllViews()
        // An empty library reuses the load-state panel to show the empty message, with Refresh as
        // the only focus target.
        if (artworks.isEmpty()) {
            loadStatus.setText(R.string.my_art_empty)
            retryButton.visibility = View.GONE
            loadState.visibility = View.VISIBLE
            refreshButton.requestFocus()
            return
        }

        var focusedCard: View? = null
        artworks.forEachIndexed { index, artwork ->
            val imageCard = createArtworkCard(artwork)
            imageCard.tag = artwork.id
            artworkContainer.addView(imageCard)
            if (!preserveFocus && index == 0) imageCard.requestFocus()
            if (preserveFocus && artwork.id == focusedTag) focusedCard = imageCard
        }
        if (preserveFocus) {
            (focusedCard ?: if (focusedRefreshButton || focusedTag != null) refreshButton else null)
                ?.requestFocus()
        }
    }

    private fun createArtworkCard(artwork: Artwork): FrameLayout {
        val card = FrameLayout(this)
        // At density 2.0 a card is 840×520 px with a 48 px gap after it.
        card.layoutParams = LinearLayout.LayoutParams(dp(420), dp(260)).apply {
            marginEnd = dp(24)
        }
        card.isFocusable = true
        card.isClickable = true
        card.foreground = getDrawable(R.drawable.card_focus_border)

        val image = ImageView(this)
        image.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        card.addView(image)
        // With no thumbnail the card shows only its title over an empty image.
        if (artwork.thumbnail.isNotEmpty()) Glide.with(this).load(artwork.thumbnail).into(image)

        val label = TextView(this)
        label.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(56),
        ).apply { gravity = Gravity.BOTTOM }
        label.background = getDrawable(R.drawable.bg_card_title_scrim)
        label.gravity = Gravity.CENTER_VERTICAL
        label.setPadding(dp(20), 0, dp(20), 0)
        label.text = artwork.title
        label.setTextColor(Color.WHITE)
        label.textSize = 22f
        label.setTypeface(label.typeface, Typeface.BOLD)
        card.addView(label)

        // The focused card grows 6% over 150 ms and shrinks back when focus leaves.
        card.setOnFocusChangeListener { view, hasFocus ->
            view.animate().scaleX(if (hasFocus) 1.06f else 1f)
                .scaleY(if (hasFocus) 1.06f else 1f)
                .setDuration(150).start()
        }
        card.setOnClickListener { launchArtwork(artwork) }
        return card
    }

    private fun launchArtwork(artwork: Artwork) {
        // The selector picks the media to play; this method only launches it.
        val selection = MediaSelector.select(artwork, DisplayCapabilities.supports4k(this))

        when (selection) {
            is MediaSelection.Video -> startActivity(
                Intent(this, LoopTestActivity::class.java)
                    .putExtra(EXTRA_ARTWORK_ID, artwork.id)
                    .putExtra(LoopTestActivity.EXTRA_VIDEO_URL, selection.primaryUrl)
                    .apply {
                        // The fallback extra is added only when the selector supplies one.
                        selection.fallbackUrl?.let {
                            putExtra(LoopTestActivity.EXTRA_FALLBACK_VIDEO_URL, it)
                        }
                    }
            )
            is MediaSelection.Image -> startActivity(
                Intent(this, ImageViewerActivity::class.java)
                    .putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, selection.url)
            )
            is MediaSelection.Unavailable -> {
                // No usable media: log the reason and tell the user.
                Log.e(TAG,
                    "No usable media URL for: ${artwork.title} (${selection.reason})")
                Toast.makeText(this, R.string.my_art_unavailable,
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Converts dp to pixels, truncating toward zero: 56 dp at density 1.33 gives 74.48, which
     * becomes 74 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
