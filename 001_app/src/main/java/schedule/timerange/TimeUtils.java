package schedule.timerange;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the player's schedule times, which are taken on the elapsedRealtime clock, as the
 * wall-clock time they fall on.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static String formatTime(long elapsedRealtime) {
        long wall = System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtime;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(wall));
    }
}
