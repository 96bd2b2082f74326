package clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorsazo.player.base.app.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners, on the main thread, when the wall clock, the date or the time zone is changed
 * (the system's time broadcasts).
 */
public final class TimeChangeWatcher {
    public enum TimeChangeType {
        Time, Date, Timezone
    }

    public interface Listener {
        void onTimeChanged(TimeChangeType which);
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static boolean registered;

    private TimeChangeWatcher() {
    }

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TimeChangeType type;
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                type = TimeChangeType.Timezone;
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                type = TimeChangeType.Date;
            } else {
                type = TimeChangeType.Time;
            }
            for (Listener listener : listeners) {
                listener.onTimeChanged(type);
            }
        }
    };

    public static synchronized void addListener(Listener listener) {
        listeners.add(listener);
        if (!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            AppContext.getContext().registerReceiver(receiver, filter);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
