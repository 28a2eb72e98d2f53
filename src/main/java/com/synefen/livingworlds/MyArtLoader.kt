package com.synefen.livingworlds

import org.json.JSONObject

/**
 * Loads the signed-in customer's Library (fetching is injected). Display
 * metadata comes only from the Catalog; a library ID with no catalog entry
 * cannot be displayed and is dropped.
 */
class MyArtLoader(
    private val fetcher: JsonFetcher,
    private val catalogUrl: String,
    private val libraryUrl: String,
    private val onSkipped: (String) -> Unit = {},
) {
    fun load(): List<Artwork> {
        val artworks = parseCatalog(fetcher.fetch(catalogUrl), onSkipped)
        // The catalog is fetched before the library. If either fetch or parse throws, load()
        // throws and returns nothing.
        val owned = parseOwnedIds(fetcher.fetch(libraryUrl))
        // The result keeps catalog order. Owned IDs with no catalog entry are dropped, and catalog
        // entries not owned are left out.
        return artworks.filter { it.id in owned }
    }

    companion object {
        /**
         * Parses a Catalog `catalog.json` body into Artwork objects (no
         * ownership filtering, no network).
         */
        fun parseCatalog(
            jsonText: String,
            onSkipped: (String) -> Unit = {},
        ): List<Artwork> {
            val artworksJson = JSONObject(jsonText).getJSONArray("artworks")
            val artworks = mutableListOf<Artwork>()
            for (i in 0 until artworksJson.length()) {
                val obj = artworksJson.getJSONObject(i)
                // getString throws when id or title is missing. That fails the whole parse instead
                // of skipping one entry.
                val id = obj.getString("id")
                val title = obj.getString("title")
                // A missing or empty mediaType is treated as video.
                val mediaType = when (val raw = obj.optString("mediaType", "")) {
                    "video", "" -> MediaType.VIDEO
                    "image" -> MediaType.IMAGE
                    else -> {
                        // Unsupported media types are skipped.
                        onSkipped("Skipping artwork '$id': unsupported mediaType '$raw'")
                        continue
                    }
                }
                artworks += Artwork(
                    id = id,
                    title = title,
                    thumbnail = obj.optString("thumbnail", ""),
                    video1080 = obj.optString("video1080", ""),
                    video4k = obj.optString("video4k", ""),
                    image4k = obj.optString("image4k", ""),
                    mediaType = mediaType,
                )
            }
            return artworks
        }

        /** The owned artwork IDs from a Library `library_{deviceId}.json` body. */
        fun parseOwnedIds(jsonText: String): Set<String> {
            val owned = JSONObject(jsonText).getJSONArray("ownedArtworks")
            // Duplicate IDs in the library collapse into one entry of the set.
            return (0 until owned.length()).map { owned.getString(it) }.toSet()
        }
    }
}
