/*
 * Keeps a menu entry's link, name and price text, and splits the price into whole and decimal
 * display strings plus a fallback for prices that do not parse. The three derived strings are
 * computed once, in declaration order, when the instance is built, so a later assignment to price
 * does not update them.
 */
package com.dorsazo.ark2

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.dorsazo.ark.Item")
public data class Item(
    @SerialName("LinkId")
    val linkId: String = "",
    @SerialName("MenuName")
    val menuName: String = "",
    @SerialName("PriceString")
    var price: String = ""
){
        /**
         * Integer part, truncated unless the fraction rounds up to a whole unit: "12.75" gives "12".
         */
        private fun computeWholePrice(): String {
            if (price.length == 0) {
                return ""
            }
            // Text that does not parse counts as 0, so the regex below decides whether that 0 is
            // shown.
            val p=price.toFloatOrNull() ?: 0f
            // A fraction of at least 0.95 rounds the whole part up: "12.96" gives 13.
            val i: Int = p.toInt() + (if (p - p.toInt() >= 0.95f) 1 else 0)

            val decimalPattern: Regex = Regex("^[0-9]+(\\.[0-9]+)?$")
			val decimalPatternRes = decimalPattern.matches(price)
            // "abc" gives "" but "0.5" gives "0" because it matches the decimal pattern.
            if (i == 0 && !decimalPatternRes) {
                return ""
            }
            return i.toString()
        }

        private fun computeDecimalPart(): String {
            if (price.length == 0) {
                return ""
            }
            val p = price.toFloatOrNull() ?: 0f;
            // "12.75" gives 0.75, and "12" gives 0, which returns "".
            var decimal: Float = p - p.toInt()
            if(decimal == 0f) {
                return ""
            }
            // Fractions with two or more digits are rounded half-up to one digit: 0.75 becomes
            // 0.8.
            if(decimal.toString().length >= 4) {
                decimal = BigDecimal(decimal.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            }

            // Drops the leading "0." so 0.8 yields "8"; a fraction that rounds to 1.0 yields "0".
            return decimal.toString().substring(2)
        }

        /**
         * Reads wholePrice, so it depends on that field being declared and initialized first; the
         * raw text is returned only when no whole part could be shown.
         */
        private fun computeFallbackPrice(): String {
            if (wholePrice.length == 0) {
                return price
            }
            return ""
        }

	@Transient
	val wholePrice: String = computeWholePrice()
	@Transient
	val decimalPart: String = computeDecimalPart()
	@Transient
	val fallbackPrice: String = computeFallbackPrice()
	/**
	 * Not serialized; -1 until set.
	 */
	@Transient
	public var index = -1
}
