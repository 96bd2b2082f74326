package timerange;

/**
 * One occurrence of a schedule's time range, in wall-clock ms.
 */
public class TimePoint {
    private final long start;
    private final long end;

    public TimePoint(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimePoint that = (TimePoint) o;
        return start == that.start && end == that.end;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(start) + Long.hashCode(end);
    }

    @Override
    public String toString() {
        return "TimePoint{" + start + "~" + end + '}';
    }
}
