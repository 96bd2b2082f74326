package helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The suffix appended to recorded log entries: "#" and the local time, e.g.
 * "#2024-05-01 12:00:00".
 */
public final class LogSuffix {
    private LogSuffix() {
    }

    public static String get() {
        return "#" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
