package app.util;

import java.util.List;

/**
 * A schedule entry as the players rank and list it.
 */
public interface Schedulable {
    /** Exclusive entries rank 1, others 0. */
    int getPriority();

    /** The entry's ranges as resolved for its period (TimeRange.resolveItems). */
    List getSections();

    /** Start of the limiting window, 0 without one. */
    long getRangeStart();

    long getRangeEnd();
}
