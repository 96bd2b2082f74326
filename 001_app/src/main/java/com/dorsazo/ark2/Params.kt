/*
 * Serializable bundle of per-key text transforms, per-key numbers and a fixed gap, each defaulting
 * to empty or zero.
 */
package com.dorsazo.ark2

import kotlinx.serialization.Serializable

@Serializable
data class Params(val transformsOfKey: Map<String, TextTransform> = emptyMap(),
                  val numbersOfKey: Map<String, Float> = emptyMap(),
                  val fixed_gap: Float = 0f) {
    companion object {
        val EMPTY = Params()
    }
}
