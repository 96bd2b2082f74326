package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.player_normal.live.LiveConfigData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The live managers' daily window (F7's rule): a config's start/end days and daily start/end times
 * become startPlay / stopEnd / cancel on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DailyTaskTest {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.US);

    private final List<String> calls = new ArrayList<>();

    private DailyTask task() {
        DailyTask t = new DailyTask();
        t.setDailyTaskListener(new DailyTask.DailyTaskListener() {
            @Override public void startPlay() { calls.add("start"); }
            @Override public void stopEnd() { calls.add("stop"); }
            @Override public void cancel() { calls.add("cancel"); }
        });
        return t;
    }

    private static String day(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return DAY.format(c.getTime());
    }

    private static String time(int offsetMinutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, offsetMinutes);
        return TIME.format(c.getTime());
    }

    private static LiveConfigData config(String startDay, String endDay, String startTime, String endTime) {
        return new LiveConfigData("start", "rtsp://cam/1", 7L, 99L, 7L, startDay, endDay, startTime, endTime, 3L);
    }

    private TimeZone savedZone;

    /**
     * DailyTask reads the local time of day through the default time zone; a zone whose offset
     * puts "now" at about noon keeps every window of the tests inside one day, whatever the
     * wall-clock time.
     */
    @Before
    public void pinLocalTimeNearNoon() {
        savedZone = TimeZone.getDefault();
        long msOfDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() % 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3_600_000L - msOfDay), "NearNoon"));
        DAY.setTimeZone(TimeZone.getDefault());
        TIME.setTimeZone(TimeZone.getDefault());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void emptyBeforeAnySchedule() {
        assertEquals("current KFC live task is empty!", new DailyTask().checkDateList());
    }

    @Test
    public void insideTheDailyWindowStartsAtOnce() {
        DailyTask t = task();
        t.kfcScheduleTask(config(day(-1), day(1), time(-30), time(30)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("start"), calls);
        String report = t.checkDateList();
        assertTrue(report, report.contains("start delay: right now ~ to task"));
        assertTrue(report, report.contains("end delay: right now ~ 0 days 00:"));
        assertEquals("start", t.getLiveConfigData().control);
    }

    @Test
    public void insideAWindowCrossingMidnightStartsAtOnce() {
        DailyTask t = task();
        // the daily window from an hour ahead to half an hour ahead crosses midnight: now lies in
        // the one that began yesterday
        t.kfcScheduleTask(config(day(-1), day(1), time(60), time(30)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("start"), calls);
    }

    @Test
    public void aPassedWindowCancels() {
        DailyTask t = task();
        t.kfcScheduleTask(config(day(-3), day(-1), "08:00", "20:00"));
        shadowOf(Looper.getMainLooper()).idle();
        // the cancel message reaches the listener once
        assertEquals(Collections.singletonList("cancel"), calls);
    }

    @Test
    public void aFutureWindowWaitsForItsFirstStart() {
        DailyTask t = task();
        t.kfcScheduleTask(config(day(2), day(5), "08:00", "20:00"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        String report = t.checkDateList();
        // about two days ahead
        assertTrue(report, report.contains("start delay: 1 days") || report.contains("start delay: 2 days"));
    }

    @Test
    public void afterTodaysWindowWaitsForTomorrow() {
        DailyTask t = task();
        t.kfcScheduleTask(config(day(-1), day(3), time(-60), time(-30)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        String report = t.checkDateList();
        assertTrue(report, report.contains("start delay: next day ~ 0 days 2"));
    }

    @Test
    public void stopTaskStopsAndCancels() {
        DailyTask t = task();
        t.stopTask();
        assertEquals(Arrays.asList("stop", "cancel"), calls);
    }
}
