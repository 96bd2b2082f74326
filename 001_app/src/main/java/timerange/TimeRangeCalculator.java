package timerange;

import app.schedule.DaySchedule;
import app.schedule.ScheduleMode;

import schedule.timerange.TimeRangeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Which schedules run at a given time and when that can next change, over TimeRangeUtils. The
 * schedules' times are kept in the zone they were parsed in; the device zone is recorded so that
 * a zone change is noticed by the owner (it recomputes on every time change).
 */
public class TimeRangeCalculator {
    private TimeZone timeZone = TimeZone.getDefault();

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * The schedules whose current occurrence contains {@code time}, in the given order, each with
     * that occurrence. Empty when none runs.
     */
    public List<TimeGroup> computeGroups(long time, List<? extends DaySchedule> schedules) {
        if (schedules == null || schedules.isEmpty()) {
            return Collections.emptyList();
        }
        List<TimeGroup> groups = new ArrayList<>();
        for (DaySchedule schedule : schedules) {
            TimeRangeUtils.TimeRange occurrence = TimeRangeUtils.occurrence(time, schedule);
            // A full-day schedule without ranges or window has no occurrence: it runs all the time.
            if (occurrence == null && schedule.getPeriod() == ScheduleMode.FULL_DAY && schedule.getRange() == null
                    && (schedule.getRanges() == null || schedule.getRanges().isEmpty())) {
                groups.add(new TimeGroup(schedule, Collections.emptyList(), Collections.emptyList()));
                continue;
            }
            if (occurrence == null || !occurrence.contains(time)) {
                continue;
            }
            groups.add(new TimeGroup(schedule,
                    Collections.singletonList(new TimePoint(occurrence.start, occurrence.end)),
                    Collections.singletonList(new NextTime(occurrence.end))));
        }
        return groups;
    }

    /** The next start or end of any schedule after {@code time}, or null for none. */
    public NextTime findNextCheck(long time, List<? extends DaySchedule> schedules) {
        long next = TimeRangeUtils.nextStartTime(time, schedules);
        return next == -1 ? null : new NextTime(next);
    }
}
