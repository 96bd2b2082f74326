package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The lookup answer read with the FSRC (request delay) schema: per service, the delay configs.
 */
@Serializable
data class FsrcLookupRst(val data: Map<String, List<DelayConfig>> = emptyMap()) {

    /** Delays in seconds and the hour range [start, end] they apply in. */
    @Serializable
    data class DelayConfig(
        @SerialName("min_delay") private val min: Int = 0,
        @SerialName("max_delay") private val max: Int = 0,
        @SerialName("range") private val hours: List<Int> = emptyList()
    ) {
        fun minDelay(): Int = min
        fun maxDelay(): Int = max
        fun range(): List<Int> = hours
    }
}
