/*
 * Immutable description of one artwork; optional 4K sources default to empty strings.
 */
package com.synefen.livingworlds

data class Artwork(
    val id: String,
    val title: String,
    val thumbnail: String,
    val video1080: String,
    val video4k: String = "",
    val image4k: String = "",
    val mediaType: MediaType = MediaType.VIDEO
)
