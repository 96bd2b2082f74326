/*
 * Formats epoch milliseconds as "yyyy/MM/dd-HH:mm:ss.SSS" in the Asia/Shanghai zone or the device
 * zone, using two shared Calendar instances. Because formatTime sets the time on the calendar it
 * is given, the public wrappers synchronize on the class. The time-zone receiver takes the same
 * lock before resetting the local calendar's zone. The static initializer registers that receiver
 * on AppContext's context when the class is first used, so that context must be available by then.
 */
package app.util3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorsazo.player.base.app.AppContext;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFormat {
    private static final Calendar SHANGHAI_CALENDAR;
    private static final Calendar LOCAL_CALENDAR;
    static {
        SHANGHAI_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        LOCAL_CALENDAR = Calendar.getInstance();
        // Keep the local calendar in step with the system time zone.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (TimeFormat.class) {
                    getLocalCalendar().setTimeZone(TimeZone.getDefault());
                }
            }
        };
        IntentFilter filter;
        filter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
        // From API 33 the registration passes an export flag. A not-exported receiver still gets
        // this system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(br, filter);
        }
    }

    static Calendar getLocalCalendar() {
        return LOCAL_CALENDAR;
    }

    /**
     * Not locked itself, so callers that pass a shared calendar must hold the class lock. Month
     * gets +1 because Calendar months start at 0. For example, ts 0 on the Shanghai calendar
     * (UTC+8) gives "1970/01/01-08:00:00.000".
     */
    public static String formatTime(long ts, Calendar calendar) {
        calendar.setTimeInMillis(ts);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(
                Locale.CHINA,
                "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND)));
        return sb.toString();
    }

    public synchronized static String formatShanghaiTime(long ts) {
        return formatTime(ts, SHANGHAI_CALENDAR);
    }

    public synchronized static String formatLocalTime(long ts) {
        return formatTime(ts, LOCAL_CALENDAR);
    }
}
