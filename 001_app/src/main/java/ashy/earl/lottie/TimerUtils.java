/*
 * Drives a fixed daily window of periodic callbacks: startIfInWindow registers a broadcast
 * receiver and a repeating AlarmManager alarm whose intent carries a private action, and each
 * delivered broadcast fans out to every registered TimerListener. Shared static state (started,
 * the start and end timestamps, and the listener list) ties the calls together. The first
 * broadcast that arrives after the stored end time cancels the alarm and unregisters the receiver,
 * which clears started for the next start.
 */
package ashy.earl.lottie;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 每天 10:30 起每 15 分钟通知一次监听者，13:30 之后停止
public abstract class TimerUtils {

    /**
     * The end time captured when the timer last started. It is not recomputed per day.
     */
    static long getEndTimestamp() {
        return endTimestamp;
    }

    /**
     * Callback run from the receiver's onReceive, on the thread that delivers the broadcast.
     */
    static interface TimerListener {
        void onTimeUp();
    }

    private static BroadcastReceiver timeOverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The end check comes before the null and action checks, so any broadcast arriving
            // past the end stops the timer without notifying anyone.
            if (System.currentTimeMillis() > getEndTimestamp()) {
                stopAfterEnd();
                return;
            }
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            Logger2.debug("TimerUtils", "onReceive action: "+action);
            // Only the alarm's own action notifies listeners, and other actions are ignored.
            if ("com.install.player.time.over".equals(action)) {
                onTimeOver();
            }
        }
    };

    static void stopAfterEnd() {
        cancelTimer();
    }

    static void onTimeOver() {
        notifyListeners();
    }

    /**
     * Listeners are never removed, and adding the same listener twice makes it run twice per tick.
     */
    private static List<TimerListener> listeners = new ArrayList<>();

    public static void addListener(TimerListener timerListener) {
        listeners.add(timerListener);
    }

    /**
     * The PendingIntent is rebuilt with the same action and request code 0 so it matches the one
     * given to AlarmManager. unregisterReceiver throws if the receiver isn't registered, so this
     * must only follow startTimer. Resetting started lets startIfInWindow run again.
     */
    private static void cancelTimer() {
        Log.e("TimerUtils", "cancelTimer() ");
        started = false;
        Intent intent = new Intent("com.install.player.time.over");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        AppContext.getContext().unregisterReceiver(timeOverReceiver);
    }

    /**
     * Today's 13:30:00 in the device's default time zone. Only hour, minute and second are
     * overwritten on the current time.
     */
    private static long getEveningEnd() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Today's 10:30:00 in the default time zone, built the same way as the end time.
     */
    private static long getMorningStart() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime().getTime();
    }

    private static void notifyListeners() {
        for (TimerListener timerListener : listeners) {
            timerListener.onTimeUp();
        }
    }

    private static void registerReceiver() {
        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.install.player.time.over");
        // From Android 13, a runtime receiver must declare its export state, and NOT_EXPORTED
        // keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(timeOverReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(timeOverReceiver, intentFilter);
        }
    }

    /**
     * The started flag prevents a second receiver registration and a second alarm. For example, a
     * call at 09:00 starts the timer with a first tick at 10:30, while a call at 14:00 does
     * nothing.
     */
    public static void startIfInWindow() {
        if (started) {
            return;
        }
        // Both sides are compared in whole seconds, so the call still starts during the 13:30:00
        // second itself.
        long now = System.currentTimeMillis() / 1000;
        if (getEveningEnd() / 1000 >= now){
            startTimer();
        }
    }

    private static boolean started;
    private static long startTimestamp;
    private static long endTimestamp;

    /**
     * The receiver is registered before the alarm is set, so it is listening before any broadcast
     * can be delivered.
     */
    private static void startTimer() {
        started = true;
        startTimestamp = getMorningStart();
        endTimestamp = getEveningEnd();

        Log.e("TimerUtils", "startTimer() startTimestamp = " + startTimestamp);
        Log.e("TimerUtils", "startTimer() endTimestamp = " + endTimestamp);

        registerReceiver();

        Intent intent = new Intent("com.install.player.time.over");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm repeats every 15 minutes, inexactly, from today's 10:30. A start time already
        // in the past makes AlarmManager deliver the first broadcast promptly.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimestamp, 15 * DateUtils.MINUTE_IN_MILLIS, pendingIntent);//定时器为15分钟
    }
}
