package timerange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.schedule.ScheduleMode;
import app.schedule.TimeRange;
import schedule.timerange.TimeRangeParser;
import torralix.TorralixPlayList;

/**
 * Which page schedules run when: server time strings parsed as the schedule request parses them
 * (Asia/Shanghai), then asked of the calculator the page schedulers use.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRangeCalculatorTest {
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    private static Calendar calendar() {
        return Calendar.getInstance(SHANGHAI, Locale.CHINA);
    }

    /** 2024-05-06 (a Monday) + days at hh:mm in Shanghai. */
    private static long at(int dayOffset, int hour, int minute) {
        Calendar c = calendar();
        c.clear();
        c.set(2024, Calendar.MAY, 6 + dayOffset, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static TorralixPlayList.PlayTask task(int mode, boolean exclusive, TimeRange... ranges) {
        return new TorralixPlayList.PlayTask(mode, 1, exclusive, Collections.emptyList(),
                java.util.Arrays.asList(ranges), null, 0, 0);
    }

    @Test
    public void dailyRangesRunInsideTheirHoursAndTheNextCheckIsTheNextBoundary() {
        TimeRangeCalculator calculator = new TimeRangeCalculator();
        TorralixPlayList.PlayTask morning = task(ScheduleMode.TIME_RANGE, false,
                TimeRangeParser.parseTimeRange("08:00-12:00", calendar()));
        TorralixPlayList.PlayTask night = task(ScheduleMode.TIME_RANGE, false,
                TimeRangeParser.parseTimeRange("22:00-02:00", calendar()));
        List<TorralixPlayList.PlayTask> all = java.util.Arrays.asList(morning, night);

        List<TimeGroup> atTen = calculator.computeGroups(at(0, 10, 0), all);
        assertEquals(1, atTen.size());
        assertTrue(atTen.get(0).getPayload() == morning);
        assertEquals(at(0, 12, 0), atTen.get(0).getPoints().get(0).getEnd());
        assertEquals(at(0, 12, 0), calculator.findNextCheck(at(0, 10, 0), all).getTime());

        // Between the two nothing runs; the night range starts next.
        assertTrue(calculator.computeGroups(at(0, 13, 0), all).isEmpty());
        assertEquals(at(0, 22, 0), calculator.findNextCheck(at(0, 13, 0), all).getTime());

        // Past midnight yesterday's night range still runs, until 02:00.
        List<TimeGroup> atOne = calculator.computeGroups(at(1, 1, 0), all);
        assertEquals(1, atOne.size());
        assertTrue(atOne.get(0).getPayload() == night);
        assertEquals(at(1, 2, 0), atOne.get(0).getPoints().get(0).getEnd());
    }

    @Test
    public void weeklyAndSingleUseRangesRunOnlyOnTheirDays() {
        TimeRangeCalculator calculator = new TimeRangeCalculator();
        TorralixPlayList.PlayTask monday = task(ScheduleMode.WEEK_RANGE, false,
                TimeRangeParser.parseWeekRange("1 09:00-10:00", calendar()));
        TorralixPlayList.PlayTask once = task(ScheduleMode.SINGLE_USE, false,
                TimeRangeParser.parseSingleUseRange("2024-05-07 08:00~2024-05-07 09:30", calendar()));
        List<TorralixPlayList.PlayTask> all = java.util.Arrays.asList(monday, once);

        assertEquals(1, calculator.computeGroups(at(0, 9, 30), all).size());
        assertTrue(calculator.computeGroups(at(1, 9, 45), all).isEmpty());
        List<TimeGroup> tuesday = calculator.computeGroups(at(1, 8, 30), all);
        assertEquals(1, tuesday.size());
        assertTrue(tuesday.get(0).getPayload() == once);
        // After the single use only next Monday is left.
        assertEquals(at(7, 9, 0), calculator.findNextCheck(at(1, 10, 0), all).getTime());
    }

    @Test
    public void malformedRangesAreRejected() {
        assertNull(TimeRangeParser.parseTimeRange("25:00-26:00", calendar()));
        assertNull(TimeRangeParser.parseTimeRange("08:00", calendar()));
        assertNull(TimeRangeParser.parseWeekRange("8 10:00-11:00", calendar()));
        assertNull(TimeRangeParser.parseMonthRange("32", calendar()));
        assertNull(TimeRangeParser.parseSingleUseRange("2024-05-07 10:00~2024-05-07 09:00", calendar()));
        assertEquals(-1, TimeRangeParser.parseTime("yesterday", calendar()));
        TimeRange fullDay = TimeRangeParser.parseTimeRange("00:00-24:00", calendar());
        assertNotNull(fullDay);
        assertTrue(fullDay.fullDay);
    }
}
