package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppContext;

/**
 * Keeps the display of the player on: once observing, a screen that goes off (power key, sleep
 * timeout) is woken again at once.
 */
public class ScreenKeeper {
    private static final long WAKE_HOLD_MS = 1000;

    private BroadcastReceiver receiver;
    private int wakeUps;

    public void startObserving() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    wakeUp(context);
                }
            }
        };
        AppContext.getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void stopObserving() {
        if (receiver == null) {
            return;
        }
        AppContext.getContext().unregisterReceiver(receiver);
        receiver = null;
    }

    /** How many times the screen was woken. */
    public int getWakeUps() {
        return wakeUps;
    }

    @SuppressWarnings("deprecation")
    private void wakeUp(Context context) {
        wakeUps++;
        Logger2.debugFormat("app", "%s~ screen off, wake it up", "ScreenKeeper");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "player:screen-keeper");
        lock.acquire(WAKE_HOLD_MS);
    }
}
