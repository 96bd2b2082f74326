package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

/**
 * List of the entries of an enum class, backed by an array.
 *
 * @property entries The underlying array of enum entries.
 *
 * @suppress
 * @hide
 */
@PublishedApi
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) :
    AbstractList<E>(), EnumEntries<E>, Serializable {

    /**
     * Returns the size of this enum entry collection.
     *
     * E.g. for `enum class E { A, B, C }`
     * `E.entries.size == 3`
     */
    override val size: Int
        get() {
            // The size is fixed by the backing array.
            return entries.size
        }

    /**
     * Returns `true` if the given [element] enum entry presents in this enum entries.
     */
    override fun contains(element: @UnsafeVariance E): Boolean {
        // Implementation-optimized version of method from base class
        return entries.getOrNull(element.ordinal) == element
    }

    /**
     * Index must be in 0 until size; it is checked before the array read.
     */
    override fun get(index: Int): E {
        // Implementation-optimized version of method from base class
        checkElementIndex(index, entries.size)
        return entries[index]
    }

    /**
     * Returns the index of the given [element] enum entry in the corresponding enum type
     * or `-1` if enum does not contain this element.
     */
    override fun indexOf(element: @UnsafeVariance E): Int {
        // Implementation-optimized version of method from base class
        val ordinal = element.ordinal
        // Entries are stored in ordinal order, so an element can only sit at its own ordinal.
        // getOrNull turns an ordinal past the end into -1 instead of throwing.
        return if (entries.getOrNull(ordinal) == element) ordinal else -1
    }

    /**
     * Returns the index of the given [element] enum entry in the corresponding enum type
     * or `-1` if enum does not contain this element.
     */
    override fun lastIndexOf(element: @UnsafeVariance E): Int {
        // Implementation-optimized version of method from base class
        return indexOf(element)
    }
}
