package util;

import android.os.Trace;

/**
 * Systrace sections around the codec work.
 */
public final class Tracing {
    private Tracing() {
    }

    public static void begin(String section) {
        Trace.beginSection(section);
    }

    public static void end() {
        Trace.endSection();
    }
}
