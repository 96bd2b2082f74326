/*
 * Parses numbers leniently with a caller-supplied fallback, and draws random ints from an
 * inclusive range.
 */
package launcher;

import java.util.Random;

public abstract class ParseUtils {
    public static float parseFloat(String str, float defaultValue) {
        try {
            // Malformed text returns the default instead of throwing NumberFormatException.
            return Float.valueOf(str).floatValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String str, int defaultValue) {
        try {
            return Integer.valueOf(str).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * range counts both ends: min 1, max 6 gives 6. The result is null if max < min or if count
     * exceeds range. Draws are independent, so values may repeat.
     */
    public static int[] randomInts(int min, int max, int count) {
        int range = (max - min) + 1;
        if (max < min || count > range) {
            return null;
        }
        int[] values = new int[count];
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            values[i] = min + random.nextInt(range);
        }
        return values;
    }
}
