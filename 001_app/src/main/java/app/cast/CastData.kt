package app.cast

import app.resource.ResourceKey

/**
 * A cast item as the cast scheduler plays it, cached as the resource set named by its uri at its
 * lastModify.
 */
class CastData(val item: WireData.Item) : ResourceKey(item.uri, item.lastModify.toString()) {

    override fun equals(other: Any?): Boolean = other is CastData && other.item == item

    override fun hashCode(): Int = item.hashCode()

    override fun toString(): String = "CastData($item)"
}
