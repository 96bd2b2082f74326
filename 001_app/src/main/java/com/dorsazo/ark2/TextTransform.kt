/*
 * Serializable named scale and offset values; the name field uses the serial key "$name", and
 * data-class equality covers all five values.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.ark.TextTransform")
data class TextTransform(
    @SerialName("\$name")
    val name: String = "",
    val scaleX: Float = 0.0f,
    val scaleY: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
) {

    override fun toString(): String {
        return "TextTransform(name=$name, scaleX=$scaleX, scaleY=$scaleY, offsetX=$offsetX, offsetY=$offsetY)"
    }
}
