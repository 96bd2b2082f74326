/*
 * Serializable four-sided float margin, zero on every side by default, with one shared zero
 * instance.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PROVIDED_RUNTIME_TOO_LOW")
@Serializable
@SerialName("com.dorsazo.ark.Margin")
data class Margin(
    val left: Float = 0.0f,
    val right: Float = 0.0f,
    val top: Float = 0.0f,
    val bottom: Float = 0.0f,
) {
    companion object {
        private val EMPTY = Margin(0.0f, 0.0f, 0.0f, 0.0f)

        /**
         * Returns the same instance on each call; its fields are vals and cannot change.
         */
        fun getDefault(): Margin {
            return EMPTY
        }
    }
}
