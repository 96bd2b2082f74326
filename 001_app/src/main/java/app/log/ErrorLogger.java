package app.log;

import android.util.Log;

/** Logs an engine error with its cause. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logError(String message, Throwable t) {
        Log.e("AndEngine", message, t);
    }
}
