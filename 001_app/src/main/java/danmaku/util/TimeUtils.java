/*
 * Wraps SystemClock sleeping and elapsed milliseconds since boot, which includes deep sleep.
 */
package danmaku.util;

import android.os.SystemClock;

public abstract class TimeUtils {

    public static final void sleepMillis(long millis) {
        SystemClock.sleep(millis);
    }

    public static final long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

}
