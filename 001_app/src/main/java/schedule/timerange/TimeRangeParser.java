package schedule.timerange;

import app.schedule.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the schedule time strings of the play tasks and formats times for the dumps.
 * <p>
 * Forms read (the calendar gives the zone and, for clock-only values, the date):
 * <ul>
 * <li>clock: {@code H:mm[:ss]}, {@code 24:00} is the end of the day;</li>
 * <li>time range: {@code 08:00-12:30} (or {@code ~}); {@code 00:00-24:00} is a full day;</li>
 * <li>week range: {@code <weekday>} (a full day) or {@code <weekday> <time range>}, weekday 1 Monday
 * .. 6 Saturday, 0 or 7 Sunday;</li>
 * <li>month range: {@code <day>} or {@code <day> <time range>}, day 1..31;</li>
 * <li>single use: {@code yyyy-MM-dd[ H:mm[:ss]]~yyyy-MM-dd[ H:mm[:ss]]}, or one date for that whole day;</li>
 * <li>date time ({@link #parseTime}): {@code yyyy-MM-dd[ H:mm[:ss]]} or a clock for today.</li>
 * </ul>
 * Weekly and monthly ranges keep the weekday or day of month in the returned times, which is what
 * TimeRangeUtils.alignToPeriod reads back; a range whose end is before its start runs past
 * midnight.
 */
public final class TimeRangeParser {
    private static final Pattern CLOCK = Pattern.compile("(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?");
    private static final Pattern TIME_RANGE = Pattern.compile(
            "\\s*(\\d{1,2}:\\d{1,2}(?::\\d{1,2})?)\\s*[-~]\\s*(\\d{1,2}:\\d{1,2}(?::\\d{1,2})?)\\s*");
    private static final Pattern DAY_RANGE = Pattern.compile("\\s*(\\d{1,2})(?:[\\s,|]+(.+))?");
    private static final Pattern DATE = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})");
    private static final Pattern DATE_TIME = Pattern.compile(
            "\\s*(\\d{4}[-/]\\d{1,2}[-/]\\d{1,2})(?:[\\sT]+(\\d{1,2}:\\d{1,2}(?::\\d{1,2})?))?\\s*");

    private static final long DAY = 86400000L;

    private TimeRangeParser() {
    }

    /** Seconds of the day for a clock string, 86400 for 24:00, or -1. */
    private static int clockSeconds(String clock) {
        if (clock == null) return -1;
        Matcher m = CLOCK.matcher(clock.trim());
        if (!m.matches()) return -1;
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        int s = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        if (min > 59 || s > 59) return -1;
        if (h == 24 && min == 0 && s == 0) return 86400;
        if (h > 23) return -1;
        return h * 3600 + min * 60 + s;
    }

    private static long at(Calendar calendar, int seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + seconds * 1000L;
    }

    /**
     * Builds the range of one day as the calendar now stands: a full day, or the clock range
     * given ({@code null} text means the whole day).
     */
    private static TimeRange dayRange(String clockRange, Calendar calendar) {
        if (clockRange == null || clockRange.trim().isEmpty()) {
            long start = at(calendar, 0);
            return new TimeRange(start, start + DAY, true);
        }
        Matcher m = TIME_RANGE.matcher(clockRange);
        if (!m.matches()) return null;
        int start = clockSeconds(m.group(1));
        int end = clockSeconds(m.group(2));
        if (start < 0 || end < 0 || start == 86400) return null;
        long day = at(calendar, 0);
        if (start == 0 && end == 86400) {
            return new TimeRange(day, day + DAY, true);
        }
        // 24:00 is kept as midnight; the range then ends before it starts and runs to midnight.
        return new TimeRange(day + start * 1000L, day + (end % 86400) * 1000L, false);
    }

    /** A daily range such as {@code 08:00-12:00}, on the calendar's current date; null if not one. */
    public static TimeRange parseTimeRange(String text, Calendar calendar) {
        if (text == null || text.trim().isEmpty()) return null;
        return dayRange(text, calendar);
    }

    /** A weekly range such as {@code 1 08:00-12:00} or {@code 6}; null if not one. */
    public static TimeRange parseWeekRange(String text, Calendar calendar) {
        if (text == null) return null;
        Matcher m = DAY_RANGE.matcher(text);
        if (!m.matches()) return null;
        int weekday = Integer.parseInt(m.group(1));
        if (weekday > 7) return null;
        // Calendar counts Sunday 1 .. Saturday 7.
        calendar.set(Calendar.DAY_OF_WEEK, weekday % 7 + 1);
        return dayRange(m.group(2), calendar);
    }

    /** A monthly range such as {@code 15 08:00-12:00} or {@code 31}; null if not one. */
    public static TimeRange parseMonthRange(String text, Calendar calendar) {
        if (text == null) return null;
        Matcher m = DAY_RANGE.matcher(text);
        if (!m.matches()) return null;
        int day = Integer.parseInt(m.group(1));
        if (day < 1 || day > 31) return null;
        // January has every day of month, so the day is kept as given.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return dayRange(m.group(2), calendar);
    }

    /** An absolute range {@code <date time>~<date time>}, or one date for its whole day; null if not one. */
    public static TimeRange parseSingleUseRange(String text, Calendar calendar) {
        if (text == null || text.trim().isEmpty()) return null;
        String[] parts = text.split("~|,|\\s+-\\s+");
        if (parts.length == 1) {
            Matcher m = DATE_TIME.matcher(parts[0]);
            if (!m.matches() || m.group(2) != null || !applyDay(m.group(1), 0, calendar)) return null;
            long start = at(calendar, 0);
            return new TimeRange(start, start + DAY, true);
        }
        if (parts.length != 2) return null;
        long start = parseDateTime(parts[0], calendar, false);
        long end = parseDateTime(parts[1], calendar, true);
        if (start == -1 || end == -1 || end <= start) return null;
        return new TimeRange(start, end, false);
    }

    /** A date and time ({@code 2024-05-01 08:00:00}) or a clock for today, in ms; -1 if not one. */
    public static long parseTime(String text, Calendar calendar) {
        if (text == null || text.trim().isEmpty()) return -1;
        int seconds = clockSeconds(text);
        if (seconds >= 0) {
            return at(calendar, seconds);
        }
        return parseDateTime(text, calendar, false);
    }

    private static long parseDateTime(String text, Calendar calendar, boolean dateEndsDay) {
        Matcher m = DATE_TIME.matcher(text);
        if (!m.matches() || !applyDay(m.group(1), 0, calendar)) return -1;
        if (m.group(2) == null) {
            return at(calendar, dateEndsDay ? 86400 : 0);
        }
        int seconds = clockSeconds(m.group(2));
        return seconds < 0 ? -1 : at(calendar, seconds);
    }

    /** Sets the calendar's date from {@code yyyy-MM-dd}, moved by offsetDays; false if not a date. */
    public static boolean applyDay(String day, int offsetDays, Calendar calendar) {
        if (day == null) return false;
        Matcher m = DATE.matcher(day.trim());
        if (!m.matches()) return false;
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        calendar.add(Calendar.DAY_OF_MONTH, offsetDays);
        return true;
    }

    /** Sets the calendar's clock from {@code H:mm[:ss]}, moved by offsetSeconds; false if not a clock. */
    public static boolean applyTime(String time, int offsetSeconds, Calendar calendar) {
        int seconds = clockSeconds(time);
        if (seconds < 0) return false;
        calendar.setTimeInMillis(at(calendar, seconds + offsetSeconds));
        return true;
    }

    private static String pattern(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /** {@code yyyy-MM-dd HH:mm:ss.SSS} */
    public static String format(long time) {
        return pattern("yyyy-MM-dd HH:mm:ss.SSS", time);
    }

    /** {@code yyyy-MM-dd} */
    public static String formatDate(long time) {
        return pattern("yyyy-MM-dd", time);
    }

    /** {@code yyyy-MM-dd HH:mm:ss} */
    public static String formatDateTime(long time) {
        return pattern("yyyy-MM-dd HH:mm:ss", time);
    }

    /** {@code HH:mm:ss.SSS} */
    public static String formatTime(long time) {
        return pattern("HH:mm:ss.SSS", time);
    }

    /** {@code HH:mm:ss} */
    public static String formatClock(long time) {
        return pattern("HH:mm:ss", time);
    }

    public static String toClock(long time) {
        return formatClock(time);
    }

    /** A date time, or the bare value for a negative (unset) time. */
    public static String toDisplayTime(long time) {
        return time < 0 ? String.valueOf(time) : formatDateTime(time);
    }

    /** A range bound as its schedule mode shows it (see TimeRangeUtils.formatTime). */
    public static String toRangeString(long time, int mode) {
        return TimeRangeUtils.formatTime(time, mode);
    }
}
