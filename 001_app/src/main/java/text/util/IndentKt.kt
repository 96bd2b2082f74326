/*
 * Re-indents multi-line text. replaceIndent finds the smallest leading-whitespace width among
 * non-blank lines, strips that many characters from every line, prefixes newIndent and drops a
 * blank first or last line. trimIndent is the same call with an empty prefix.
 */
package text.util

private fun indenter(prefix: String): (String) -> String = when {
    prefix.isEmpty() -> String::identityLine
    else -> { it -> it.prefixLine(prefix) }
}

private fun String.identityLine(): String = this

private fun String.prefixLine(prefix: String): String = "$prefix$this"

private fun String.firstNonWhitespaceIndex(): Int =
    indexOfFirst { !it.isWhitespace() }.let { if (it == -1) length else it }

fun String.replaceIndent(newIndent: String): String {
    // Drops a blank first or last line and transforms every other line
    fun List<String>.mapLines(transform: (String) -> String): List<String> {
        val lastIndex = lastIndex
        return mapIndexedNotNull { index, value ->
            if ((index == 0 || index == lastIndex) && value.isBlank())
                null
            else
                transform(value)
        }
    }

    val lines = lines()
    // For "  a\n    b" the widths are 2 and 4, so 2 characters are dropped from each line and the
    // result is "a\n  b". With no non-blank line the width is 0.
    val minCommonIndent = lines
        .filter(CharSequence::isNotBlank)
        .map(String::firstNonWhitespaceIndex)
        .minOrNull() ?: 0

    val resultSize = length + newIndent.length * lines.size
    val indenterFunction = indenter(newIndent)
    return lines
        .mapLines { indenterFunction(it.drop(minCommonIndent)) }
        .joinTo(StringBuilder(resultSize), separator = "\n")
        .toString()
}

fun String.trimIndent(): String = replaceIndent("")
