package util;

import android.os.Build;

/**
 * The device platform as the media code checks it.
 */
public final class Platform {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String MODEL = Build.MODEL;

    private Platform() {
    }

    /** numerator / denominator rounded up, for positive values. */
    public static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
