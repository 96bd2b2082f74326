/*
 * Works out when day schedules are active. fillRange finds a schedule's current or next occurrence
 * at a query time: it aligns each time entry into the query's period with alignToPeriod, steps one
 * period with shiftForward or shiftBack, and clips the result to the schedule's overall range.
 * nextStartTime folds those occurrences into the next boundary time and lets exclusive schedules
 * override any time that falls inside them. All calendar work goes through one shared static
 * Calendar in the Asia/Shanghai zone, and each helper sets it before reading it. TimeRange carries
 * results and uses -1 for none.
 */
package schedule.timerange;

import app.core.Logger2;
import app.core.StringUtils;
import app.schedule.DaySchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public abstract class TimeRangeUtils {

    /**
     * Immutable pairing of a time span with the DaySchedule it came from; equality and hashing
     * cover all three fields.
     */
    public static final class ScheduleRange {
        public final long startTime;
        public final long endTime;
        public final DaySchedule schedule;

        public ScheduleRange(long startTime, long endTime, DaySchedule schedule) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.schedule = schedule;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || ScheduleRange.class != o.getClass()) return false;
            ScheduleRange that = (ScheduleRange) o;
            return startTime == that.startTime && endTime == that.endTime && Objects.equals(schedule,
                that.schedule);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startTime, endTime, schedule);
        }
    }

    /**
     * ranges is expected to hold ScheduleRange items. exclusive comes from the first item only and is
     * false when the list is empty.
     */
    public static final class Schedule {
        public final long startTime;
        public final long endTime;
        public final boolean exclusive;
        public final List<ScheduleRange> ranges;

        /**
         * A null list throws NullPointerException from isEmpty, and a first element that is not a
         * ScheduleRange throws ClassCastException; the list reference is stored as given.
         */
        public Schedule(long startTime, long endTime, List ranges) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.ranges = ranges;
            this.exclusive = !ranges.isEmpty() && ((ScheduleRange) ranges.get(0)).schedule.isExclusive();
        }

        /**
         * exclusive is left out because it follows from ranges.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || Schedule.class != o.getClass()) return false;
            Schedule schedule = (Schedule) o;
            return startTime == schedule.startTime && endTime == schedule.endTime && Objects.equals(ranges,
                schedule.ranges);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startTime, endTime, ranges);
        }
    }

    /**
     * Shared by every calendar helper below; each call sets its time before reading fields, and
     * all results follow this fixed zone rather than the device's.
     */
    private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"),
                                                                  Locale.CHINA);

    /**
     * Returns the next start or end time after {@code queryTime} over all schedules, or -1 if there is none.
     */
    public static long nextStartTime(long queryTime, List schedules) {

        if (null == schedules || schedules.isEmpty()) {
            return -1;
        }
        // Holds the ranges of exclusive schedules only. After the loop it is used to check whether the
        // chosen time falls inside one of them.
        List<TimeRange> sameDaySchedules = new ArrayList(2);
        TimeRange temp = new TimeRange();
        long nextStartTime = Long.MAX_VALUE;
        long startTime = Long.MAX_VALUE;
        for (DaySchedule item : (List<DaySchedule>) schedules) {
            fillRange(queryTime, item, temp);
            if (temp.start == -1) {
                continue;
            }
            // An occurrence whose start is after its end is not tolerated: this throws an Error
            // naming both times as formatted by TimeRangeParser.
            if (temp.start > temp.end) {
                throw new Error(
                    "startTime[" + TimeRangeParser.format(temp.start) + "] > stopTime{" + TimeRangeParser.format(
                        temp.end) + "] !");
            }
            // nextStartTime tracks exclusive schedules only. It takes the end of a running range,
            // otherwise the start of an upcoming one.
            if (item.isExclusive()) {
                sameDaySchedules.add(new TimeRange(temp.start, temp.end));
                if (queryTime >= temp.start) {
                    if (temp.end < nextStartTime) {
                        nextStartTime = temp.end;
                    }
                } else if (temp.start < nextStartTime) {
                    nextStartTime = temp.start;
                }
            }
            long curStartTime;
            // Each schedule offers one candidate, the end of a running occurrence or the start of
            // an upcoming one, and startTime keeps the smallest. Example at queryTime 10: a plain
            // schedule at [12,20] offers 12 and an exclusive one at [5,15] offers 15, so startTime
            // is 12 and nextStartTime is 15; since 12 lies inside [5,15], the exclusive check
            // below returns 15 instead.
            if (temp.start <= queryTime ? !(temp.end < startTime) : !(temp.start < startTime)) {
                continue;
            }
            curStartTime = temp.start <= queryTime ? temp.end : temp.start;
            startTime = curStartTime;
        }
        // If the chosen time lies inside an exclusive range, the nearest exclusive boundary replaces it.
        if (nextStartTime != Long.MAX_VALUE && TimeRange.anyContains(sameDaySchedules, startTime)) {
            startTime = nextStartTime;
        }
        // Long.MAX_VALUE still here means no schedule produced a candidate.
        return startTime == Long.MAX_VALUE ? -1 : startTime;
    }

    /**
     * The current or next occurrence of {@code schedule} at {@code queryTime}, or null when it has
     * none.
     */
    public static TimeRange occurrence(long queryTime, DaySchedule schedule) {
        // Each call builds its own TimeRange, so the returned object is not shared with other
        // callers.
        TimeRange out = new TimeRange();
        fillRange(queryTime, schedule, out);
        return out.start == -1 ? null : out;
    }

    /**
     * Fills {@code out} with the current or next range of {@code note} relative to {@code queryTime},
     * or with -1 when there is none.
     */
    private static void fillRange(long queryTime, DaySchedule note, TimeRange out) {
        // Resetting first means every early return below leaves the -1 marker for no occurrence.
        long start = -1;
        out.end = start;
        out.start = start;
        if (null == note) {
            return;
        }
        // range bounds the whole schedule, compared at whole seconds: once its end has passed
        // nothing remains, and before its start the whole range is reported as the next occurrence
        // without looking at the time entries.
        app.schedule.TimeRange range = note.getRange();
        if (range != null) {
            if (truncateToSecond(range.end) < queryTime) {
                return;
            }
            if (truncateToSecond(range.start) > queryTime) {
                out.start = truncateToSecond(range.start);
                out.end = truncateToSecond(range.end);
                return;
            }
        }
        List<app.schedule.TimeRange> times = note.getRanges();
        int period = note.getPeriod();
        // Without time entries only period 1 yields an occurrence, the overall range itself, which
        // by this point has started and not yet ended; any other period gives none.
        if (null == times || times.isEmpty()) {
            if (period == 1) {
                if (range != null && truncateToSecond(range.end) >= queryTime) {
                    out.start = truncateToSecond(range.start);
                    out.end = truncateToSecond(range.end);
                }
            }
            return;
        }

        // One day in milliseconds.
        start = 86400000;
        // best holds the boundary of the chosen candidate, the end of a running occurrence or the
        // start of an upcoming one, so the entry whose next change comes first wins.
        long best = Long.MAX_VALUE;
        for (app.schedule.TimeRange timeRange : times) {
            long startTime;
            long end;
            // A full-day entry starts at midnight of its aligned day and lasts a fixed 86400000
            // ms; other entries align start and end separately, and an end earlier than the start
            // is taken to cross midnight, e.g. 22:00 to 02:00 becomes 22:00 to 02:00 the next day.
            if (timeRange.fullDay) {
                startTime = alignToPeriod(timeRange.start, true, period, queryTime);
                end = startTime + start;
            } else {
                startTime = alignToPeriod(timeRange.start, false, period, queryTime);
                end = alignToPeriod(timeRange.end, false, period, queryTime);
                if (end < startTime) {
                    end += start;
                }
            }
            // If the end is still before the start, the schedule logs an error and yields no
            // occurrence at all, discarding any candidate kept from earlier entries.
            if (end < startTime) {
                Logger2.errorFormat("player", "%s~ end > start!!! schedule:%s, range:%s", "TimerangeUtils", note,
                    timeRange);
                out.start = -1;
                out.end = -1;
                return;
            }
            // An occurrence already over in this period moves one period ahead; for period types
            // outside 2 to 5 the shift leaves times unchanged, so the entry stays in the past and
            // is skipped below.
            if (end < queryTime) {
                startTime = shiftForward(startTime, period);
                end = shiftForward(end, period);
            } else if (startTime > queryTime) {
                // The previous period's occurrence may still be running.
                long prevStart = shiftBack(startTime, period);
                // The previous end is realigned into prevStart's period rather than shifted, with
                // the same midnight wrap. Example, daily 22:00 to 02:00 queried at 01:00: today's
                // 22:00 start is ahead, while yesterday 22:00 to today 02:00 is still running, so
                // that one is used.
                long prevEnd = timeRange.fullDay ? prevStart + 86400000 : alignToPeriod(end, false, period,
                    prevStart);
                if (prevEnd < prevStart) {
                    prevEnd += start;
                }
                if (prevEnd > queryTime) {
                    startTime = prevStart;
                    end = prevEnd;
                }
            }
            // Example at query 10: a running [5,30] sets best to 30, then an upcoming [20,25]
            // replaces it because its start 20 is below 30.
            if (end >= queryTime) {
                if (startTime < queryTime) {
                    if (end < best) {
                        out.start = startTime;
                        out.end = end;
                        best = end;
                    }
                } else if (startTime < best) {
                    out.start = startTime;
                    out.end = end;
                    best = startTime;
                }
            }
        }
        // When no entry matched, out.end is still -1, so after clamping it cannot exceed out.start
        // and the check below clears the result.
        if (range != null) {
            if (truncateToSecond(range.start) > out.start) {
                out.start = truncateToSecond(range.start);
            }
            if (truncateToSecond(range.end) < out.end) {
                out.end = truncateToSecond(range.end);
            }
            if (out.end <= out.start || queryTime > out.end) {
                out.end = -1;
                out.start = -1;
            }
        }
    }

    // Period types: 2 = day, 3 = week, 4 = month, 5 = year.
    public static long shiftBack(long millis, int periodType) {
        int day;
        StringUtils.init();
        Calendar cal = calendar;
        cal.setTimeInMillis(millis);
        // Other period types return millis unchanged.
        if (periodType == 2) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        } else if (periodType == 3) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        } else if (periodType == 4) {
            // For days 29 to 31 a plain month step would clamp to a shorter month's last day, so
            // whole months are tried until one keeps the day, e.g. March 31 steps back to January
            // 31, skipping February.
            day = cal.get(Calendar.DAY_OF_MONTH);
            if (day > 28) {
                // Go back until a month that has this day of month.
                int i = -1;
                while (true) {
                    cal.setTimeInMillis(millis);
                    cal.add(Calendar.MONTH, i);
                    if (cal.get(Calendar.DAY_OF_MONTH) == day) {
                        return cal.getTimeInMillis();
                    }
                    i--;
                }
            } else {
                cal.add(Calendar.MONTH, -1);
            }
        } else if (periodType == 5) {
            cal.add(Calendar.YEAR, -1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Mirror of shiftBack, one period ahead, with the same period types and millis unchanged for
     * any other type.
     */
    public static long shiftForward(long millis, int periodType) {
        int day;
        StringUtils.init();
        Calendar cal = calendar;
        cal.setTimeInMillis(millis);
        if (periodType == 2) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        } else if (periodType == 3) {
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (periodType == 4) {
            // Same month handling as shiftBack, e.g. January 31 moves to March 31 because February
            // cannot hold day 31.
            day = cal.get(Calendar.DAY_OF_MONTH);
            if (day > 28) {
                // Go forward until a month that has this day of month.
                int i = 1;
                while (true) {
                    cal.setTimeInMillis(millis);
                    cal.add(Calendar.MONTH, i);
                    if (cal.get(Calendar.DAY_OF_MONTH) == day) {
                        break;
                    }
                    i++;
                }
            } else {
                cal.add(Calendar.MONTH, 1);
            }
        } else if (periodType == 5) {
            cal.add(Calendar.YEAR, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Moves the time of {@code t} into the period containing {@code timeRef}.
     */
    public static long alignToPeriod(long t, boolean ignoreFields, int periodType, long timeRef) {
        int timeRefYear;
        int timeRefMonth;
        int timeRefWeekDay;
        int timeRefDay;
        int timeRefHour;
        int timeRefMinute;
        int timeRefSecond;
        int year;
        int month;
        int weekDay;
        int day;
        int hour;
        int minute;
        int second;
        StringUtils.init();
        Calendar cal = calendar;
        cal.setTimeInMillis(timeRef);
        timeRefYear = cal.get(Calendar.YEAR);
        timeRefMonth = cal.get(Calendar.MONTH);
        timeRefWeekDay = cal.get(Calendar.DAY_OF_WEEK);
        timeRefDay = cal.get(Calendar.DAY_OF_MONTH);
        timeRefHour = cal.get(Calendar.HOUR_OF_DAY);
        timeRefMinute = cal.get(Calendar.MINUTE);
        timeRefSecond = cal.get(Calendar.SECOND);
        cal.setTimeInMillis(t);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        // clear resets every field, milliseconds included, before the chosen fields are set.
        cal.clear();
        // Period 1 gives midnight of timeRef's day; period 2 puts t's time of day on timeRef's
        // date whatever ignoreFields says.
        if (periodType == 1) {
            cal.set(timeRefYear, timeRefMonth, timeRefDay, 0, 0, 0);
        } else if (periodType == 2) {
            cal.set(timeRefYear, timeRefMonth, timeRefDay, hour, minute, second);
        } else if (periodType == 3) {
            // Period 3 stays in timeRef's week, as the calendar's locale defines it, and moves to
            // t's weekday at t's time, or at midnight when ignoreFields is set.
            cal.setTimeInMillis(timeRef);
            cal.set(Calendar.DAY_OF_WEEK, weekDay);
            if (ignoreFields) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
            }
        } else if (periodType == 4) {
            cal.getMaximum(Calendar.DAY_OF_MONTH);
            if (ignoreFields) {
                cal.set(timeRefYear, timeRefMonth, day, 0, 0, 0);
            } else {
                cal.set(timeRefYear, timeRefMonth, day, hour, minute, second);
            }
            // The lenient calendar rolls a missing day into the next month, e.g. day 31 in April
            // becomes May 1, so months are advanced until the day exists, giving May 31.
            if (day > 28) {
                // Skip months that do not have this day of month.
                int monthsAhead = 0;
                while (cal.get(Calendar.DAY_OF_MONTH) != day) {
                    monthsAhead++;
                    if (ignoreFields) {
                        cal.set(timeRefYear, timeRefMonth + monthsAhead, day, 0, 0, 0);
                    } else {
                        cal.set(timeRefYear, timeRefMonth + monthsAhead, day, hour, minute, second);
                    }
                }
            }
        } else if (periodType == 5) {
            // Period 5 keeps t's month, day and time in timeRef's year without applying
            // ignoreFields; February 29 in a non-leap year rolls over to March 1.
            cal.set(timeRefYear, month, day, hour, minute, second);
        } else {
            // Any other period type returns t itself, with only its milliseconds dropped.
            cal.setTimeInMillis(t);
        }
        // Every path ends on a whole second.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Formats millis in the shared zone: types 1 and 2 give the time of day, 3 prefixes a weekday
     * number, 4 the day of month, 5 month and day, 6 the full date with milliseconds; other types
     * give an empty string.
     */
    public static String formatTime(long millis, int type) {
        StringUtils.init();
        Calendar cal = calendar;
        cal.setTimeInMillis(millis);
        switch (type) {
            case 1:
            case 2:
                return String.format(
                    Locale.CHINA,
                    "%02d:%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            case 3:
                // Calendar counts Sunday as 1, so (DAY_OF_WEEK + 6) % 7 gives Sunday 0, Monday 1,
                // through Saturday 6.
                return String.format(
                    Locale.CHINA,
                    "%02d- %02d:%02d:%02d",
                    (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            case 4:
                return String.format(
                    Locale.CHINA,
                    "%02d- %02d:%02d:%02d",
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            case 5:
                // Calendar.MONTH counts from 0, hence the + 1 to print January as 01.
                return String.format(
                    Locale.CHINA,
                    "%02d/%02d- %02d:%02d:%02d",
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            case 6:
                return String.format(
                    Locale.CHINA,
                    "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    cal.get(Calendar.MILLISECOND));
            default:
                return "";
        }
    }

    /**
     * Integer division truncates toward zero, e.g. 12345 becomes 12000 and -1500 becomes -1000.
     */
    private static long truncateToSecond(long millis) {
        return (millis / 1000) * 1000;
    }

    /**
     * Mutable start and end pair in milliseconds; the no-argument constructor sets both to -1, the
     * value the helpers above read as no occurrence.
     */
    public static final class TimeRange {
        public long start;
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public TimeRange() {
            this.start = -1;
            this.end = -1;
        }

        /**
         * Both ends are inclusive, so a time equal to a boundary counts as inside.
         */
        public boolean contains(long v) {
            return start <= v && end >= v;
        }

        /**
         * A null or empty list contains nothing.
         */
        public static boolean anyContains(List<TimeRange> sameDaySchedules, long v) {
            if (null == sameDaySchedules || sameDaySchedules.isEmpty()) {
                return false;
            }
            for (TimeRange item : sameDaySchedules) {
                if (item.contains(v)) {
                    return true;
                }
            }
            return false;
        }
    }
}
