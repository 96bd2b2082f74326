package app.ntp;

import android.os.SystemClock;

/**
 * The clock peer time sync measures against: elapsed realtime, which keeps counting in deep sleep
 * and ignores wall clock changes (the same clock SyncClock offsets apply to).
 */
final class TimeSource {
    private TimeSource() {
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }
}
