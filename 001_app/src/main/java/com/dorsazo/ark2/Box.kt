/*
 * Serializable rectangle of x, y, width and height, stored under a different serial name; every
 * field defaults to -1, as in ZERO.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.ark.Box")
data class Box(
    @JvmField val x: Float = -1f,
    @JvmField val y: Float = -1f,
    @JvmField val width: Float = -1f,
    @JvmField val height: Float = -1f,
) {
    companion object {
        // All fields left at their -1 defaults.
        @JvmField val ZERO = Box()
    }
}
