/*
 * Holds one effect's kind, durations, scale and vector as a serializable value; every duration
 * defaults to -1, so the shared default instance carries that value, scale 1 and Point.DEFAULT.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the com.dorsazo.ark name, whatever package this class is in.
 */
@Serializable
@SerialName("com.dorsazo.ark.Effect")
public data class Effect (@JvmField val kind : String = "",
@JvmField val duration : Int = -1,
@JvmField val inDuration : Int = -1,
@JvmField val outDuration : Int = -1,
val startDuration : Int = -1,
val interlaceDuration : Int = -1,
@JvmField val scale : Float = 1f,
@JvmField val inVector: Point = Point.DEFAULT){

	companion object {
    	val default : Effect = Effect()
	}
}
