package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * manifest.json's link from a menu item (linkId) to the four text nodes that show its price:
 * currency, integer part, dot and decimals, laid out in the symbol's box.
 */
@Serializable
data class PriceMapping(
    @JvmField val linkId: String = "",
    @JvmField val currencyText: TextData = TextData.getDefault(),
    @JvmField val integerText: TextData = TextData.getDefault(),
    @JvmField val dotText: TextData = TextData.getDefault(),
    @JvmField val decimalsText: TextData = TextData.getDefault(),
    @JvmField val symbol: Symbol = Symbol(),
    @JvmField val horizontalAlignment: String = "",
)

/** The price's box: its size and its affine matrix [a, b, c, d, tx, ty]. */
@Serializable
data class Symbol(
    @JvmField val width: Float = 0f,
    @JvmField val height: Float = 0f,
    @JvmField val transform: FloatArray = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f),
)

/** product-price.json: the menu items and their prices. */
@Serializable
data class ProductPrice(@SerialName("MenuItems") val menuItems: MenuItems = MenuItems.EMPTY) {
    companion object {
        val defaultInstance = ProductPrice()
    }
}
