package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Command(
    val x: Float = -1f,
    val y: Float = -1f,
    @SerialName("\$name")
    val name: String = "",
    val type: String = "",
    val rx: Float = -1f,
    val ry: Float = -1f,
    val xAxisRotation: Int = -1,
    val largeArc: Boolean = false,
    val sweep: Boolean = false,
)
