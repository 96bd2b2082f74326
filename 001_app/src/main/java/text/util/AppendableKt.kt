/*
 * Appends a value through the transform when one is given, otherwise as text, a Char or its
 * toString result.
 */
package text.util

internal fun Appendable.appendTo(value: Any?, transform: ((Any?) -> CharSequence?)?) {
    when {
        transform != null -> append(transform(value))
        value == null || value is CharSequence -> append(value as CharSequence?)
        value is Char -> append(value)
        else -> append(value.toString())
    }
}
