package logging;

import app.core.Logger2;

/**
 * Format-style logging for the media code, through the app's Logger2.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String format, Object... args) {
        Logger2.debugFormat(tag, format, args);
    }
}
