package timerange;

import java.util.List;

/**
 * A schedule (the payload) that runs at the computed time, with the occurrences that make it run
 * and the times at which they end.
 */
public class TimeGroup {
    private final Object payload;
    private final List<TimePoint> points;
    private final List<NextTime> nexts;

    public TimeGroup(Object payload, List<TimePoint> points, List<NextTime> nexts) {
        this.payload = payload;
        this.points = points;
        this.nexts = nexts;
    }

    public Object getPayload() {
        return payload;
    }

    public List<TimePoint> getPoints() {
        return points;
    }

    public List<NextTime> getNexts() {
        return nexts;
    }

    @Override
    public String toString() {
        return "TimeGroup{payload=" + payload + ", points=" + points + '}';
    }
}
