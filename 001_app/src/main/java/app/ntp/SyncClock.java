/*
 * Holds the offset between server time and local elapsedRealtime, along with the accuracy and
 * token that NtpSyncer writes on success. It converts between the two: server time is elapsed time
 * plus offset, so elapsed 10000 with offset 512 gives 10512.
 */
package app.ntp;

import android.os.SystemClock;

public class SyncClock {

    private long offset;
    int accuracy;

    int token;

    public SyncClock() {
    }

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static long elapsedRealtime() {
        return getElapsedRealtime();
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long toLocalTime(long serverTime) {
        return serverTime - offset;
    }

    public long toLocalWallTime(long serverTime) {
        return System.currentTimeMillis() - getElapsedRealtime() + serverTime - offset;
    }

    public long getServerTime() {
        return getElapsedRealtime() + offset;
    }

    public long getOffset() {
        return offset;
    }

    public void reset() {
        offset = 0;
    }

    void setOffset(long offset) {
        this.offset = offset;
    }
}
