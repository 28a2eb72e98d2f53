package com.synefen.livingworlds

/**
 * The rendition a screen should actually use, decided by [MediaSelector].
 */
sealed class MediaSelection {

    /** A video played from [primaryUrl], with an optional [fallbackUrl] to try if it fails. */
    data class Video(val primaryUrl: String, val fallbackUrl: String?) : MediaSelection()

    /**
     * A still image. MediaSelector fills this only from the artwork's 4K image field.
     */
    data class Image(val url: String) : MediaSelection()

    /** No usable URL for the artwork's media type. */
    data class Unavailable(val reason: UnavailableReason) : MediaSelection()
}
