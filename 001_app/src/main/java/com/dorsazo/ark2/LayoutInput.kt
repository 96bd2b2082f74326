/*
 * Holds serializable layout styling (rules, font size, color text and font families) and derives a
 * color index from the color text via Fill.parseColor.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Suppress("PROVIDED_RUNTIME_TOO_LOW")
@Serializable
@SerialName("com.dorsazo.ark.LayoutInput")
data class LayoutInput(
    val rules: List<Rule> = listOf(),
    @JvmField val fontSize: Float = 0.0f,
    val color: String = "",
    @JvmField val fontFamilyList: List<String> = listOf()
) {
    companion object {
         private val EMPTY = LayoutInput()

         fun getDefault(): LayoutInput {
            return EMPTY
        }
    }
    /**
     * Transient, so it is never written or read; the initializer recomputes it from color on
     * construction and on decoding.
     */
    @Transient
    @JvmField val colorIndex: Int = Fill.parseColor(this.color)

}
