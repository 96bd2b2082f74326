package app.enums

/**
 * Creates a new instance of [EnumEntries] from the provided [entries].
 *
 * @suppress
 * @hide
 */
@PublishedApi
internal fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> =
    EnumEntriesList(entries)
