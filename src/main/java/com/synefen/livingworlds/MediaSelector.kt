package com.synefen.livingworlds

/**
 * Chooses which media URL of an [Artwork] to use and decides whether a
 * display mode counts as 4K.
 */
object MediaSelector {

    /** Minimum width of a UHD display mode. */
    const val MIN_4K_WIDTH = 3840

    /** Minimum height of a UHD display mode. */
    const val MIN_4K_HEIGHT = 2160

    /**
     * True only when a display mode meets the 3840×2160 floor. 2560×1440 does
     * NOT qualify.
     */
    fun isUhdMode(width: Int, height: Int): Boolean =
        width >= MIN_4K_WIDTH && height >= MIN_4K_HEIGHT

    /**
     * True when any of the given (width, height) display modes meets the
     * 3840×2160 floor.
     */
    fun anyUhdMode(modes: Iterable<Pair<Int, Int>>): Boolean =
        modes.any { (w, h) -> isUhdMode(w, h) }

    /** A link is usable only if it is a non-blank http(s) URL. */
    private val USABLE_URL = Regex("""^https?://\S+$""", RegexOption.IGNORE_CASE)

    fun usableUrl(url: String?): String? =
        url?.trim()?.takeIf { USABLE_URL.matches(it) }

    /**
     * Choose the rendition for [artwork]. When [display4k] and a usable 4K
     * video exists it wins and a distinct 1080p becomes the fallback; otherwise
     * the 1080p video is used. Images never use video fields; a missing or
     * unusable URL yields [MediaSelection.Unavailable].
     */
    fun select(artwork: Artwork, display4k: Boolean): MediaSelection = when (artwork.mediaType) {
        // Images read only image4k and ignore both video fields.
        MediaType.IMAGE -> usableUrl(artwork.image4k)
            ?.let { MediaSelection.Image(it) }
            ?: MediaSelection.Unavailable(UnavailableReason.NO_IMAGE_URL)
        MediaType.VIDEO -> {
            val native1080 = usableUrl(artwork.video1080)
            val uhd = usableUrl(artwork.video4k)
            if (display4k && uhd != null) {
                // The fallback is dropped when it equals the primary, so a failed URL is never
                // retried as itself.
                MediaSelection.Video(primaryUrl = uhd, fallbackUrl = native1080?.takeIf { it != uhd })
            } else if (native1080 != null) {
                MediaSelection.Video(primaryUrl = native1080, fallbackUrl = null)
            } else {
                MediaSelection.Unavailable(UnavailableReason.NO_VIDEO_URL)
            }
        }
    }
}
