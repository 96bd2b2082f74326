/*
 * Pairs a PriceMapping and an integer type with an optional Item.
 */
package com.dorsazo.ark2

data class PriceItem(@JvmField val map: PriceMapping, @JvmField val type: Int, val item: Item?) {

    companion object
}
