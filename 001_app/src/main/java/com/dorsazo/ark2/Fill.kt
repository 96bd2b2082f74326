/*
 * Maps a serialized color string to a packed ARGB int once per instance; parseColor accepts only
 * "#rrggbb" or "#rgb", and any other text becomes 0 (fully transparent).
 */
package com.dorsazo.ark2

import android.graphics.Color
import android.util.Log
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.dorsazo.ark.Fill")
public data class Fill(val color : String = ""){
	companion object {
    	val default : Fill = Fill()

		/**
		 * Empty input returns 0 silently, while other rejected forms also log an error with a
		 * stack trace.
		 */
		fun parseColor(color : String) : Int {
			if (color.length == 0) {
				return 0;
			}
			if (!color.startsWith("#")) {
				Log.e("ddd", "Unsupported color '${color}'", RuntimeException())
				return 0
			}
			var rawColor = color.substring(1)
			// Six digits go to Color.parseColor, which gives an opaque color; an eight-digit
			// "#aarrggbb" falls to the else branch and yields 0.
			if (rawColor.length == 6) {
				return Color.parseColor(color)
			} else if (rawColor.length == 3) {
				// Shorthand "#rgb": each hex digit is doubled (f -> ff)
				return Color.rgb(
					rawColor[0].digitToInt(16) * 17,
					rawColor[1].digitToInt(16) * 17,
					rawColor[2].digitToInt(16) * 17
				)
			} else {
				Log.e("ddd", "Unsupported color '${color}'", RuntimeException())
				return 0
			}
		}
	}

	/**
	 * Kept out of the serialized form and recomputed from color by this initializer whenever an
	 * instance is built.
	 */
	@Transient
	@JvmField val argb : Int = parseColor(color)

}
