/*
 * Holds the menu items read from the "Item" key, plus an index by linkId built at construction and
 * never serialized.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class MenuItems(@SerialName("Item") val items: List<Item> = emptyList()) {
    /**
     * With duplicate linkIds, the last item wins.
     */
    @Transient
    val itemsByKey: Map<String, Item> = items.associateBy { it.linkId }

    companion object {
        val EMPTY = MenuItems()
    }
}
