package util.hash;

/**
 * Hash helpers for the value classes' hashCode methods.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Folds a long into an int the way Long.hashCode does: the high half xor the low half.
     */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }
}
