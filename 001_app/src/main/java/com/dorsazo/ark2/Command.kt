/*
 * Serializable path command whose numeric fields default to -1 and whose arc flags default to
 * false when missing from input.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Command(
    @JvmField val x: Float = -1f,
    @JvmField val y: Float = -1f,
    @SerialName("\$name")
    val name: String = "",
    @JvmField val type: String = "",
    @JvmField val rx: Float = -1f,
    @JvmField val ry: Float = -1f,
    @JvmField val xAxisRotation: Int = -1,
    @JvmField val largeArc: Boolean = false,
    @JvmField val sweep: Boolean = false,
)
