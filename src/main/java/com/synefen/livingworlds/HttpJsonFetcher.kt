/*
 * Implements JsonFetcher with a single blocking GET that returns the response body as text or
 * throws.
 */
package com.synefen.livingworlds

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Fetches JSON while bypassing HTTP caches via a random query parameter and no-cache headers. */
object HttpJsonFetcher : JsonFetcher {
    override fun fetch(url: String): String {
        // Picks the separator from the existing query: a/b becomes a/b?refresh=..., and a/b?x=1
        // becomes a/b?x=1&refresh=....
        val cacheBustedUrl = "$url${if (url.contains('?')) '&' else '?'}refresh=${UUID.randomUUID()}"
        val connection = URL(cacheBustedUrl).openConnection() as HttpURLConnection
        try {
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            connection.setRequestProperty("Pragma", "no-cache")
            val status = connection.responseCode
            // Any status other than 200 throws IllegalStateException; disconnect in the finally
            // block still runs.
            check(status == HttpURLConnection.HTTP_OK) { "Unexpected HTTP status $status" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
