package com.synefen.livingworlds

/** Returns the body of a JSON document at [url]; throws when it cannot be fetched. */
interface JsonFetcher {
    fun fetch(url: String): String
}
