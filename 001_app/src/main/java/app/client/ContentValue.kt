/*
 * Wraps any value as content text, fixed once by toString, with a quoted flag. Equality and
 * hashing use only the flag and the text, and toString escapes the text when it is quoted.
 */
package app.client

import app.descriptor.ValueType
import app.serial2.StringEscaper

internal class ContentValue(
    body: Any,
    override val isQuoted: Boolean,
    val type: ValueType? = null
) : ContentBase() {
    override val text: String = body.toString()

    init {
        // A type, when given, must be inline, or IllegalArgumentException is thrown.
        require(type == null || type.isInline)
    }

    override fun equals(other: Any?) =
        this === other ||
                other != null && other::class.java == ContentValue::class.java &&
                (other as ContentValue).let { isQuoted == it.isQuoted && text == it.text }

    override fun hashCode() = isQuoted.hashCode() * 31 + text.hashCode()
    override fun toString() =
        if (isQuoted) StringBuilder().also {
            StringEscaper.appendQuoted(it, text)
        }.toString() else text
}
