package app.schedule;

import schedule.timerange.TimeRangeParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One time range of a schedule, in milliseconds. Which fields of start and end count depends on
 * the schedule's period (see TimeRangeUtils.alignToPeriod): the clock time for a daily range, the
 * weekday and clock time for a weekly one, and so on; a single-use range holds absolute times. A
 * fullDay range covers the whole day of its start.
 */
public class TimeRange {
    public final long start;
    public final long end;
    public final boolean fullDay;

    public TimeRange(long start, long end, boolean fullDay) {
        this.start = start;
        this.end = end;
        this.fullDay = fullDay;
    }

    /**
     * The ranges of a schedule in the order they start, as the schedule keeps them. A null list
     * gives an empty one; the period does not change the order for absolute ranges and keeps the
     * given order otherwise.
     */
    public static List<TimeRange> resolveItems(List ranges, int period) {
        if (ranges == null || ranges.isEmpty()) {
            return Collections.emptyList();
        }
        List<TimeRange> sorted = new ArrayList<>(ranges);
        if (period == ScheduleMode.SINGLE_USE) {
            Collections.sort(sorted, (a, b) -> Long.compare(a.start, b.start));
        }
        return Collections.unmodifiableList(sorted);
    }

    public static String format(long time) {
        return TimeRangeParser.format(time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeRange that = (TimeRange) o;
        return start == that.start && end == that.end && fullDay == that.fullDay;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, fullDay);
    }

    @Override
    public String toString() {
        return "TimeRange{" + TimeRangeParser.format(start) + "~" + TimeRangeParser.format(end)
                + (fullDay ? ", fullDay" : "") + '}';
    }
}
