package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the com.dorsazo.ark name, whatever package this class is in.
 */
@Serializable
@SerialName("com.dorsazo.ark.Effect")
public data class Effect (val kind : String = "",
val duration : Int = -1,
val inDuration : Int = -1,
val outDuration : Int = -1,
val startDuration : Int = -1,
val interlaceDuration : Int = -1,
val scale : Float = 1f,
val inVector: Point2 = Point2.default){

	companion object {
    	val default : Effect = Effect()
	}
}
