/*
 * Serializable clip shape: a type string and a Point list, both defaulting to empty.
 */
package com.dorsazo.ark2

import kotlinx.serialization.Serializable

@Serializable
data class ClipPath(
    val type: String = "",
    @JvmField val points: List<Point> = emptyList(),
)
