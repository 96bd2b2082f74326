/*
 * Converts a char to its digit value in a given radix, and compares chars for equality with
 * optional case folding, building on Kotlin's CharsKt helpers.
 */
package text.util;

abstract class CharKt {
    /**
     * Returns null in place of a negative result from CharsKt.digitOf.
     */
    public static final Integer digitToIntOrNull(char ch, int radix) {
        // checkRadix rejects a radix outside Kotlin's supported range before any lookup is done.
        kotlin.text.CharsKt.checkRadix(radix);
        Integer number = kotlin.text.CharsKt.digitOf(ch, radix);
        return number < 0 ? null : number;
    }

    /**
     * Same lookup, but throws IllegalArgumentException where digitToIntOrNull returns null.
     */
    public static int digitToInt(char ch, int radix) {
        Integer number = digitToIntOrNull(ch, radix);
        if (number == null) {
            throw new IllegalArgumentException("Char " + ch + " is not a digit in the given radix=" + radix);
        } else {
            return number;
        }
    }

    public static final boolean equals(char ch, char other, boolean ignoreCase) {
        if (ch == other) {
            return true;
        } else if (!ignoreCase) {
            return false;
        } else {
            char uc1 = Character.toUpperCase(ch);
            char uc2 = Character.toUpperCase(other);
            // The upper forms are compared, and then their lower forms too, because some
            // characters match only after this second folding step.
            return uc1 == uc2 || Character.toLowerCase(uc1) == Character.toLowerCase(uc2);
        }
    }
}
