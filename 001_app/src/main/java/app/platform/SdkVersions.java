/*
 * Compares the device's Android API level with bounds that are both inclusive, so isSdkInRange(21,
 * 23) is true for 21, 22 and 23. All five flags are compile-time constants set to true.
 */
package app.platform;

import android.os.Build;

public abstract class SdkVersions {
    public static final boolean flagOne = true;
    public static final boolean flagTwo = true;
    public static final boolean flagThree = true;
    public static final boolean flagFour = true;
    public static final boolean flagFive = true;

    public static boolean isSdkInRange(int low, int high) {
        return Build.VERSION.SDK_INT >= low && Build.VERSION.SDK_INT <= high;
    }

    public static boolean isSdkAtMost(int version) {
        return Build.VERSION.SDK_INT <= version;
    }
}
