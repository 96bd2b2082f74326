package timerange;

import android.os.SystemClock;

/**
 * Clock conversions for scheduled playback.
 */
public final class TimeRangeHelper {
    private TimeRangeHelper() {
    }

    /**
     * The elapsedRealtime at which the wall-clock time {@code wallTime} falls, so that a start
     * time is not moved by later wall-clock changes.
     */
    public static long startAt(long wallTime) {
        return wallTime - System.currentTimeMillis() + SystemClock.elapsedRealtime();
    }
}
