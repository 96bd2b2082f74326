/*
 * Serializable record of id, type and path strings, each defaulting to empty.
 */
package com.dorsazo.ark2

import kotlinx.serialization.Serializable

@Serializable
data class Data(
    @JvmField val id: String = "",
    val type: String = "",
    val path: String = "",
) {
    companion object {
        /**
         * A single shared default, so every call to empty() returns this same instance.
         */
        private val EMPTY = Data()
        fun empty() = EMPTY
    }
}
