/*
 * Walks an ordered list of one or two URLs; blank fallbacks and duplicates are dropped, so
 * FallbackSequence("a", "a").advance() returns null.
 */
package com.synefen.livingworlds

class FallbackSequence(primary: String, fallback: String?) {
    private val urls = listOfNotNull(primary, fallback?.takeIf { it.isNotBlank() }).let {
        require(primary.isNotBlank()) { "primary URL is required" }
        it.distinct()
    }
    private var index = 0

    val current: String get() = urls[index]
    fun advance(): String? = if (index + 1 < urls.size) urls[++index] else null
}
