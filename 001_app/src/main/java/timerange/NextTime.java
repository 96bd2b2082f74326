package timerange;

/**
 * The next wall-clock time at which the set of running schedules can change.
 */
public class NextTime {
    private final long time;

    public NextTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "NextTime{" + time + '}';
    }
}
