package com.dorsazo.net

import com.dorsazo.data.Lookup
import okhttp3.Request

/**
 * Builds the http request of an api call for one lookup node; NetCore calls it again for every
 * node it tries.
 */
fun interface RequestBuilder {
    @Throws(NetCoreException::class)
    fun build(node: Lookup.Node): Request
}
