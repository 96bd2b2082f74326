/*
 * Supplies one lazily built Json configuration and returns it whatever the receiver is.
 */
package app.util2

import kotlinx.serialization.json.Json

internal fun Json.orDefaultJson(): Json {
    return defaultJson
}

private val defaultJson by lazy {
    Json {
        g(true)
        f(true)
        c(true)
    }
}
