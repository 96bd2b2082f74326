package app.schedule;

import java.util.List;

/**
 * A schedule entry played on a period (ScheduleMode): its time ranges, the window that limits
 * them, and whether it is exclusive (its ranges win over the others').
 */
public interface DaySchedule {
    /** The limiting window, or null for none. */
    TimeRange getRange();

    List<TimeRange> getRanges();

    /** The ScheduleMode value (1 full day, 2 daily, 3 weekly, 4 monthly, 5 yearly, 6 single use). */
    int getPeriod();

    boolean isExclusive();
}
