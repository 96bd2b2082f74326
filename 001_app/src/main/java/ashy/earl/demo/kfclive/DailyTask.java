/*
 * Runs a repeating daily playback window set by start and end dates and times from live config
 * data, and reports startPlay, stopEnd and cancel to a listener on the main thread.
 * kfcScheduleTask(LiveConfigData) builds date-time strings and parses them into DateData.
 * loverThanSdk26Task turns those into delays and posts delayed messages to a main-looper Handler.
 * MSG_DAILY_END and MSG_DAILY_WAIT_FIRST_START both rerun the scheduling, so the window recurs
 * each day until the cancel message arrives. checkMap keeps readable delays for checkDateList.
 */
package ashy.earl.demo.kfclive;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.Logger2;
import ashy.earl.player_normal.live.LiveConfigData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;

@SuppressWarnings("ALL")
public class DailyTask {
    private final String TAG = DailyTask.class.getSimpleName();

    /**
     * Parsed by kfcScheduleTask(LiveConfigData) and read again by the handler each time it
     * reschedules. Both stay null until parsing succeeds.
     */
    private DateData startDateData = null;
    private DateData endDateData = null;

    /**
     * Keys into checkMap. Each value is a formatted delay or note that checkDateList prints.
     */
    private final String CHECK_START = "START";
    private final String CHECK_END = "END";
    private final String CHECK_CANCEL = "CANCEL";

    private final String CHECK_DATE = "DATE";
    /**
     * Entries are only overwritten, never removed. A key set by an earlier scheduling pass keeps
     * its value until a later pass writes it again.
     */
    private final HashMap<String, String> checkMap = new HashMap<String, String>();

    /**
     * The message codes are 512 start, 513 end, 514 cancel and 515 wait-first-start, so all four
     * stay distinct in the switch.
     */
    private final int MSG_DAILY_START = 512;
    private final int MSG_DAILY_WAIT_FIRST_START = MSG_DAILY_START + 3;
    private final int MSG_DAILY_END = 513;
    private final int MSG_DAILY_CANCEL = 514;

    private DailyTaskListener mDailyTaskListener;

    /**
     * Callbacks posted through mHandler run on the main thread. stopTask calls them on its
     * caller's thread.
     */
    public interface DailyTaskListener {
        void startPlay();

        void stopEnd();

        void cancel();
    }

    public void setDailyTaskListener(DailyTaskListener listener) {
        this.mDailyTaskListener = listener;
    }

    private LiveConfigData mConfigData;

    public LiveConfigData getLiveConfigData() {
        return mConfigData;
    }

    /**
     * The config's days must be "yyyy-MM-dd" and its times "HH:mm", because ":00" is appended and
     * the whole string is parsed with "yyyy-MM-dd HH:mm:ss".
     */
    public void kfcScheduleTask(LiveConfigData configData) {
        mConfigData = configData;
        kfcScheduleTask(configData.getStartDay(), configData.getStartTime(), configData.getEndDay(), configData.getEndTime());
    }

    private void kfcScheduleTask(String inDay, String inStartTime, String stopDay, String stopTime) {
        // A day value D with start time "09:30" becomes "D 09:30:00".
        String startTotalDate = inDay + " " + inStartTime + ":00";
        String endTotalDate = stopDay + " " + stopTime + ":00";
        // On API 26 and above, LocalDateTime.parse throws DateTimeParseException on bad input. The
        // older path catches ParseException and returns null instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startDateData = parseHigherThanSdk26Time(startTotalDate);
            endDateData = parseHigherThanSdk26Time(endTotalDate);
        } else {
            startDateData = parseLoverThanSdk26Time(startTotalDate);
            endDateData = parseLoverThanSdk26Time(endTotalDate);
        }

        // If either parse yields null, nothing is rescheduled, and messages already queued stay
        // pending because nothing removes them here.
        if (startDateData != null && endDateData != null) {
            kfcScheduleTask(startDateData, endDateData);
        }
    }

    @SuppressLint("DefaultLocale")
    private String formattedTime(long ms) {
        // Splits milliseconds into day, hour, minute and second fields. For example, 90061000 ms
        // gives 90061 s, so 1 s, 1501 min giving 1 min, 25 h giving 1 h, and 1 day, formatted as
        // "1 days 01:01:01". Negative input gives negative fields.
        long secondsDisplay = (ms / 1000) % 60;
        long minutesDisplay = (ms / (1000 * 60)) % 60;
        long hoursDisplay = (ms / (1000 * 60 * 60)) % 24;
        long displayedDays = ms / (1000 * 60 * 60 * 24);

        return String.format("%d days %02d:%02d:%02d", displayedDays, hoursDisplay, minutesDisplay, secondsDisplay);
    }

    private void higherThanSdk26Task(DateData startDate, DateData cancelDate) {
        LocalDateTime currentDateTime = LocalDateTime.now();

        LocalDate startLocalDate = LocalDate.of(startDate.year, startDate.month, startDate.day);
        LocalDate cancelLocalDate = LocalDate.of(cancelDate.year, cancelDate.month, cancelDate.day);
        LocalTime startTime = LocalTime.of(startDate.hour, startDate.minute);
        LocalTime cancelTime = LocalTime.of(cancelDate.hour, cancelDate.minute);

        if ((currentDateTime.toLocalDate().isAfter(startLocalDate) && currentDateTime.toLocalDate().isBefore(cancelLocalDate)) ||
                (currentDateTime.toLocalDate().isEqual(startLocalDate) && currentDateTime.toLocalTime().isBefore(startTime))) {

            //今天日期在任务区间内 || 再未开始前
            long Duration_to_startTime = Duration.between(currentDateTime, LocalDateTime.of(startLocalDate, startTime)).toMillis();
            long Duration_to_endTime = Duration.between(startTime, cancelTime).toMillis();
            if (currentDateTime.toLocalTime().isAfter(startTime)) {
                long Duration_to_next_startTime = Duration.between(currentDateTime, LocalDateTime.of(startLocalDate.plusDays(1), startTime)).toMillis();
            }
        } else {
            //当前时间不在任务期间内
            long Duration_to_next_startTime = Duration.between(currentDateTime, LocalDateTime.of(startLocalDate, startTime)).toMillis();
        }
    }


    /**
     * Checks run in a fixed order. First, past the final cancel date, cancel at once. Second,
     * before the first start date, wait and rerun. Otherwise, compute today's window and post
     * start, end and cancel messages.
     */
    private void loverThanSdk26Task(DateData startDate, DateData cancelDate) {
        Calendar currentDateTime = Calendar.getInstance();

        // GregorianCalendar months are zero-based, while DateData months are 1-based, hence the
        // subtraction.
        Calendar startDateTime = new GregorianCalendar(startDate.year, startDate.month - 1, startDate.day, startDate.hour, startDate.minute, 0);
        Calendar cancelDateTime = new GregorianCalendar(cancelDate.year, cancelDate.month - 1, cancelDate.day, cancelDate.hour, cancelDate.minute, 0);

        // Fields are joined without zero padding, so 09:05 shows as "9:5".
        String startDTime = startDate.year + "-" + startDate.month + "-" + startDate.day + " " + startDate.hour + ":" + startDate.minute;
        String cancelDTime = cancelDate.year + "-" + cancelDate.month + "-" + cancelDate.day + " " + cancelDate.hour + ":" + cancelDate.minute;
        checkMap.put(CHECK_DATE, startDTime + " ~ " + cancelDTime);

        // Begins as the current date and time with only hour, minute, second and millisecond
        // replaced, so it is today's occurrence of the daily start.
        Calendar startTime = new GregorianCalendar();
        startTime.set(Calendar.HOUR_OF_DAY, startDate.hour);
        startTime.set(Calendar.MINUTE, startDate.minute);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Calendar cancelTime = new GregorianCalendar();
        cancelTime.set(Calendar.HOUR_OF_DAY, cancelDate.hour);
        cancelTime.set(Calendar.MINUTE, cancelDate.minute);
        cancelTime.set(Calendar.SECOND, 0);
        cancelTime.set(Calendar.MILLISECOND, 0);

        if (currentDateTime.after(cancelDateTime)) {
            String warnMsg = "scheduleStartTask [currentDateTime after cancelDate] ~ the required time slot has passed";
            Logger2.warn(TAG, warnMsg);
            // Clears any earlier schedule so no stale start or end fires after the cancel.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(MSG_DAILY_CANCEL);
            return;
        }
        if (currentDateTime.before(startDateTime)) {//current time is before req.H/M
            mHandler.removeCallbacksAndMessages(null);

            long start = startDateTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
            String logMsg = "loverThanSdk26Task [CurrentDateTime before StartDate] ~ diff = " + formattedTime(start);
            Logger2.debug(TAG, logMsg);
            checkMap.put(CHECK_START, formattedTime(start));
            // At delivery the current time has reached startDateTime, so the rerun skips this
            // branch and schedules today's window.
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_WAIT_FIRST_START, start);
            return;
        }
        // An end hour/minute earlier than the start hour/minute means the daily window crosses
        // midnight; before today's end the window began yesterday, otherwise the end moves to the
        // next day; e.g. start 22:00 and end 02:00 give an end at 02:00 tomorrow after 02:00.
        if (cancelTime.before(startTime)) {//cancel h/m smaller than start h/m ,means cancel day is next day
            // Before today's end in a midnight-crossing window, the window opened yesterday, so
            // moving the start back one day puts "now" inside it.
            if (currentDateTime.before(cancelTime)) {
                startTime.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                cancelTime.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Computed after any midnight shift, so they are measured against the adjusted start and
        // end.
        long startDiff = startTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
        long endDiff = cancelTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
        long cancelDiff = cancelDateTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
        // Clearing first and then posting the cancel means the start and end messages posted below
        // share the queue with exactly one cancel.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MSG_DAILY_CANCEL, cancelDiff);
        String logMsg = "loverThanSdk26Task [CurrentDateTime distance to cancelDate] ~ cancelDelay = " + formattedTime(cancelDiff);
        Logger2.debug(TAG, logMsg);
        checkMap.put(CHECK_CANCEL, formattedTime(cancelDiff));
        // Before today's start: post both. With the current time at 08:00 and a 09:00–17:00
        // window, the start fires in 1 h and the end in 9 h.
        if (currentDateTime.before(startTime)) {//current time is before req.H/M
            String logMsg_s = "loverThanSdk26Task [CurrentDateTime before StartTime] ~ startDelay = " + formattedTime(startDiff);
            String logMsg_e = "loverThanSdk26Task [CurrentDateTime before StartTime] ~ endDelay = " + formattedTime(endDiff);
            Logger2.debug(TAG, logMsg_s);
            Logger2.debug(TAG, logMsg_e);
            checkMap.put(CHECK_START, formattedTime(startDiff));
            checkMap.put(CHECK_END, formattedTime(endDiff));
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_START, startDiff);
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_END, endDiff);
        } else if (currentDateTime.compareTo(startTime) >= 0 && currentDateTime.compareTo(cancelTime) <= 0) {//betwwen h/m
            String logmsg = "loverThanSdk26Task [CurrentDateTime right now] ~ endDelay = " + formattedTime(endDiff);
            Logger2.debug(TAG, logmsg);
            checkMap.put(CHECK_START, "right now ~ to task");
            checkMap.put(CHECK_END, "right now ~ " + formattedTime(endDiff));
            mHandler.sendEmptyMessage(MSG_DAILY_START);
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_END, endDiff);
        } else {//current time is after end h/m
            // Past today's end, both move to tomorrow. With the current time at 18:00 and a
            // 09:00–17:00 window, the start fires in 15 h and the end in 23 h.
            startTime.add(Calendar.DAY_OF_MONTH, 1);
            cancelTime.add(Calendar.DAY_OF_MONTH, 1);
            long shouldStart = startTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
            long shouldCancel = cancelTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
            checkMap.put(CHECK_START, "next day ~ " + formattedTime(shouldStart));
            checkMap.put(CHECK_END, "next day ~ " + formattedTime(shouldCancel));

            String logStartMsg = "loverThanSdk26Task [CurrentDateTime to next StartTime] ~ startDelay = " + formattedTime(shouldStart);
            String logcncelMsg = "loverThanSdk26Task [CurrentDateTime to next StartTime] ~ endDelay = " + formattedTime(shouldCancel);
            Logger2.debug(TAG, logStartMsg);
            Logger2.debug(TAG, logcncelMsg);
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_START, shouldStart);
            mHandler.sendEmptyMessageDelayed(MSG_DAILY_END, shouldCancel);
        }
    }


    private DateData parseHigherThanSdk26Time(String time) {
        // Uses the same pattern as the pre-26 parser, so both produce identical DateData for valid
        // input.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTime = LocalDateTime.parse(time, formatter);

        int year = dateTime.getYear();
        int monthValue = dateTime.getMonthValue();
        int dayOfMonth = dateTime.getDayOfMonth();
        int hour = dateTime.getHour();
        int minute = dateTime.getMinute();

        return new DateData(year, monthValue, dayOfMonth, hour, minute);
    }

    /**
     * Api < 26
     */
    private DateData parseLoverThanSdk26Time(String time) {
        // SimpleDateFormat is lenient by default and uses the device's default time zone, so
        // out-of-range fields roll over instead of failing.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Date date;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and adding 1 matches the 1-based month of the API 26 path.
        final int monthValue = calendar.get(Calendar.MONTH) + 1;
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        return new DateData(year, monthValue, dayOfMonth, hour, minute);
    }

    /**
     * Bound to the main looper, so every message, and therefore every listener callback from it,
     * runs on the main thread whatever thread scheduled it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DAILY_WAIT_FIRST_START:
                    // Reached when the first start date arrives. Rescheduling now posts today's
                    // start and end.
                    kfcScheduleTask(startDateData, endDateData);
                    break;
                case MSG_DAILY_START://开始定时时间到触发
                    if (mDailyTaskListener != null) {
                        mDailyTaskListener.startPlay();
                    }
                    break;
                case MSG_DAILY_END://结束定时时间到触发
                    if (mDailyTaskListener != null) {
                        mDailyTaskListener.stopEnd();
                    }
                    // After stopping, rescheduling computes the next day's start and end and
                    // re-posts the cancel, which keeps the daily cycle going.
                    kfcScheduleTask(startDateData, endDateData);
                    break;
                case MSG_DAILY_CANCEL://取消任务
                    if (mDailyTaskListener != null) {
                        mDailyTaskListener.cancel();
                    }
                    // The listener gets cancel here once; pending messages are then dropped.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
            }
            // Returning false lets Handler.handleMessage run as well.
            return false;
        }
    });

    /**
     * Drops every pending message, then calls stopEnd and cancel directly. startDateData and
     * endDateData are kept, but nothing reschedules until kfcScheduleTask is called again.
     */
    public void stopTask() {
        mHandler.removeCallbacksAndMessages(null);
        if (mDailyTaskListener != null) {
            mDailyTaskListener.stopEnd();
        }

        if (mDailyTaskListener != null) {
            mDailyTaskListener.cancel();
        }
    }

    /**
     * Both the initial call and the handler's reschedules go through this guard, and it calls the
     * Calendar-based loverThanSdk26Task regardless of SDK version.
     */
    private void kfcScheduleTask(DateData startDate, DateData cancelDate) {
        if (startDate != null && cancelDate != null) {
            loverThanSdk26Task(startDate, cancelDate);
        }
    }


    /**
     * Holds a minute-precision date-time with a 1-based month. equals and hashCode compare all
     * five fields.
     */
    private class DateData {
        int year;
        int month;
        int day;
        int hour;
        int minute;

        public DateData(int year, int month, int day, int hour, int minute) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DateData dateData = (DateData) o;
            return year == dateData.year &&
                    month == dateData.month &&
                    day == dateData.day &&
                    hour == dateData.hour &&
                    minute == dateData.minute;
        }

        @Override
        public int hashCode() {
            return Objects.hash(year, month, day, hour, minute);
        }

        @Override
        public String toString() {
            return "DateData{" +
                    "year=" + year +
                    ", month=" + month +
                    ", day=" + day +
                    ", hour=" + hour +
                    ", minute=" + minute +
                    '}';
        }
    }


    /**
     * Returns a fixed message when nothing has been scheduled. Otherwise, any key not yet written
     * prints as "null", for example CHECK_CANCEL while only the wait-for-first-start branch has
     * run.
     */
    public String checkDateList() {
        final StringBuffer stringBuffer = new StringBuffer();
        if (checkMap.isEmpty()) {
            stringBuffer.append("current KFC live task is empty!");
            return stringBuffer.toString();
        }

        stringBuffer.append("KFC live date:\n").append(checkMap.get(CHECK_DATE) + "\n\n");
        stringBuffer.append("current KFC live task:\n").append(" start delay: ").append(checkMap.get(CHECK_START)).append("\n")
                .append("   end delay: ").append(checkMap.get(CHECK_END)).append("\n")
                .append("cancel delay: ").append(checkMap.get(CHECK_CANCEL)).append("\n");

        return stringBuffer.toString();
    }
}
