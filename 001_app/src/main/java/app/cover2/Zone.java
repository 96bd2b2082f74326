/*
 * Holds one zone's mode, items and time ranges, and computes its total duration and resolved
 * sections once at construction. The DaySchedule and Schedulable methods expose these values to
 * the scheduler.
 */
package app.cover2;

import app.schedule.DaySchedule;
import app.schedule.TimeRange;
import app.util.Schedulable;
import util.hash.HashUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A scheduled zone. equals and hashCode compare mode, serial, exclusive, items, timeRanges and
 * timeRange, but not offset or the derived fields.
 */
public class Zone implements DaySchedule, Schedulable {
    public final int mode;
    public final long serial;
    public final boolean exclusive;
    public final List items;
    public final List timeRanges;
    public final TimeRange timeRange;
    /**
     * The six-argument constructor sets this to 0.
     */
    public final long offset;
    /**
     * Sum of item durations converted from seconds to milliseconds, each truncated separately; for
     * example 2.5 and 10 give 2500 + 10000 = 12500. A null items list gives 0.
     */
    public final long totalDuration;
    /**
     * Computed by TimeRange.resolveItems from timeRanges and mode; getSections returns this, not
     * items.
     */
    private final List resolvedItems;

    public Zone(int mode, long serial, boolean exclusive, List items, List timeRanges, TimeRange timeRange) {
        this(mode, serial, exclusive, items, timeRanges, timeRange, 0L);
    }

    @Override
    public List getRanges() {
        return this.timeRanges;
    }

    @Override
    public int getPriority() {
        // Exclusive zones rank 1, others 0.
        return this.exclusive ? 1 : 0;
    }

    @Override
    public List getSections() {
        return this.resolvedItems;
    }

    /**
     * A null timeRange gives 0 for both start and end.
     */
    @Override
    public long getRangeStart() {
        return this.timeRange == null ? 0L : this.timeRange.start;
    }

    @Override
    public long getRangeEnd() {
        return this.timeRange == null ? 0L : this.timeRange.end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Zone other = (Zone) o;
            if (this.mode != other.mode) {
                return false;
            } else if (this.serial != other.serial) {
                return false;
            } else if (this.exclusive != other.exclusive) {
                return false;
            } else if (!Objects.equals(this.items, other.items)) {
                return false;
            } else if (!Objects.equals(this.timeRanges, other.timeRanges)) {
                return false;
            } else {
                return Objects.equals(this.timeRange, other.timeRange);
            }
        } else {
            return false;
        }
    }

    @Override
    public int getPeriod() {
        return this.mode;
    }

    @Override
    public TimeRange getRange() {
        return this.timeRange;
    }

    @Override
    public boolean isExclusive() {
        return this.exclusive;
    }

    /**
     * Uses the same fields as equals, with each null field contributing 0, so equal zones hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = this.mode;
        result = result * 31 + HashUtils.hashLong(this.serial);
        result = result * 31 + (this.exclusive ? 1 : 0);
        result = result * 31;
        result += this.items != null ? this.items.hashCode() : 0;
        result = result * 31;
        result += this.timeRanges != null ? this.timeRanges.hashCode() : 0;
        result = result * 31;
        result += this.timeRange != null ? this.timeRange.hashCode() : 0;
        return result;
    }

    /**
     * Every element of items must be a Section, or the loop throws ClassCastException.
     * totalDuration is computed only here, so later changes to the list do not change it.
     */
    public Zone(int mode, long serial, boolean exclusive, List items, List timeRanges, TimeRange timeRange, long offset) {
        this.mode = mode;
        this.serial = serial;
        this.exclusive = exclusive;
        this.items = items;
        this.timeRanges = timeRanges;
        this.timeRange = timeRange;
        this.offset = offset;
        long total = 0L;
        if (items != null) {
            for (Iterator iterator = items.iterator(); iterator.hasNext(); total += (long) (((Section) iterator.next()).duration * 1000.0F)) ;
        }

        this.totalDuration = total;
        this.resolvedItems = TimeRange.resolveItems(timeRanges, mode);
    }
}
