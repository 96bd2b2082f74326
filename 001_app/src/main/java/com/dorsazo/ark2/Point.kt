/*
 * Serializable 2D point whose coordinates default to -1, as in DEFAULT.
 */
package com.dorsazo.ark2

import kotlinx.serialization.Serializable

@Serializable
data class Point(@JvmField val x: Float = -1f, @JvmField val y: Float = -1f) {
    companion object {
        val DEFAULT = Point()
    }
}
