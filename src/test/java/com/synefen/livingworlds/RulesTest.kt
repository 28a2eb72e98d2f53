/*
 * Unit checks of rules the jobs depend on. The loader fails entirely on one bad catalog entry, and
 * HttpJsonFetcher appends a refresh parameter to an existing query. FallbackSequence and
 * MediaSelector never offer the same URL twice, and anyUhdMode needs both dimensions.
 * ActivationStore accepts a device id only on a whole match.
 */
package com.synefen.livingworlds

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the jobs rest on that the activity tests don't reach. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun aCatalogEntryWithoutAnIdFailsTheWholeLoad() {
        val files = mapOf(
            "catalog" to """{"artworks": [{"id": "a", "title": "A"}, {"title": "No id"}]}""",
            "library" to """{"ownedArtworks": ["a"]}""",
        )
        // The fetcher is a map lookup keyed by the two URLs given to the loader; getValue throws
        // for any other URL.
        val loader = MyArtLoader(object : JsonFetcher {
            override fun fetch(url: String) = files.getValue(url)
        }, "catalog", "library")
        // The entry without an id fails the whole load, even though entry a is complete and owned.
        assertThrows(JSONException::class.java) { loader.load() }
    }

    @Test
    fun fetcherAddsItsRefreshParameterAfterAnExistingQuery() {
        val queries = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            queries += exchange.requestURI.query
            // Length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        try {
            assertEquals("{}", HttpJsonFetcher.fetch("http://localhost:${server.address.port}/a.json?x=1"))
        } finally {
            server.stop(0)
        }
        // The existing x=1 stays first, joined by &, and is followed by 36 hex digits and dashes,
        // the shape of a UUID string.
        assertTrue(queries.single(), queries.single().matches(Regex("x=1&refresh=[0-9a-f-]{36}")))
    }

    @Test
    fun renditionsAreNeverTriedTwiceAndNeed4kBothWays() {
        // A blank primary is rejected when the sequence is built.
        assertThrows(IllegalArgumentException::class.java) { FallbackSequence(" ", "https://b") }
        // When the fallback equals the primary, advance returns null rather than the same URL
        // again.
        assertNull(FallbackSequence("https://a", "https://a").advance())
        val same = Artwork("s", "S", "", video1080 = "https://a", video4k = "https://a")
        // With the same URL for both renditions, a 4K display gets it once, with no fallback.
        assertEquals(MediaSelection.Video("https://a", null), MediaSelector.select(same, display4k = true))
        // Each pair falls short of 3840x2160 in at least one dimension: 2560x1440 in both,
        // 3840x1600 in height, and 1920x2160 in width.
        assertFalse(MediaSelector.anyUhdMode(listOf(2560 to 1440, 3840 to 1600, 1920 to 2160)))
    }

    @Test
    fun aStoredDeviceIdCountsOnlyWhenItMatchesWhole() {
        val store = ActivationStore(RuntimeEnvironment.getApplication())
        // Ids with extra characters at either end are refused when saved.
        assertFalse(store.saveDeviceId("device_1234567890123"))
        assertFalse(store.saveDeviceId("my_device_123"))
        RuntimeEnvironment.getApplication().getSharedPreferences("avalon_activation", 0).edit()
            .putString("device_id", "device_12").commit()
        // A value that is too short, written straight into preferences, is ignored when read.
        assertNull(store.getDeviceId())
    }
}
