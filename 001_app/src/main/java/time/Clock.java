package time;

/**
 * The monotonic clock, in ms, that audio timestamps (AudioTimestamp.nanoTime, System.nanoTime
 * timebase) are compared with.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return System.nanoTime() / 1000000L;
    }
}
