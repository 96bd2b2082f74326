/*
 * Main-thread timer that reports a timeout once no input has arrived for the configured delay,
 * given in seconds. scheduleMessage posts message 1001 after the full delay. When that message
 * arrives, the handler reads the latest input age through LaunchHelper.readFocusedWindowInfo and
 * either reports the timeout or re-posts itself for the time still missing. setDelay must come
 * before scheduleMessage, because a delay of zero or less posts nothing.
 */
package launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PlaybackTimer {
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1001) {
                String[] windowInfo = LaunchHelper.readFocusedWindowInfo();
                boolean timedOut = true;
                // An unavailable dump counts as a timeout at once, because no input age is known.
                if (windowInfo == null || windowInfo.length <= 0) {
                    if (PlaybackTimer.this.listener != null) {
                        PlaybackTimer.this.listener.onTimeout();
                    }
                } else {
                    // Age in ms of the latest input event; while it is younger than the delay, wait for the rest.
                    long inputAge = (long) ParseUtils.parseFloat(windowInfo[1], 0.0f);
                    long remaining = 0L;
                    if (PlaybackTimer.this.delay > 0.0f) {
                        // delay is in seconds, and the age is converted with integer division. For
                        // a delay of 10 and an age of 4300 ms: 10 - 4 = 6, so the check is
                        // re-posted after 6000 ms. An age of 0 (no motion events) or a remaining
                        // time of 0 or less reports the timeout.
                        remaining = (long) (PlaybackTimer.this.delay - inputAge / 1000L);
                        if (remaining > 0L && inputAge != 0L) {
                            timedOut = false;
                        }
                    } else {
                        // With no positive delay the timer stops: remaining stays 0 and nothing
                        // is posted.
                        timedOut = false;
                    }
                    if (timedOut) {
                        if (PlaybackTimer.this.listener != null) {
                            PlaybackTimer.this.listener.onTimeout();
                        }
                    } else if (remaining > 0L) {
                        // Only the rest is waited; the configured delay stays the threshold of the
                        // next check.
                        PlaybackTimer.this.handler.sendEmptyMessageDelayed(1001, remaining * 1000L);
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run as well. The plain Handler
            // built here does nothing there.
            return false;
        }
    };
    private float delay;
    private Handler handler;
    private TimeoutListener listener;

    public interface TimeoutListener {
        void onTimeout();
    }

    public PlaybackTimer() {
        // Bound to the main looper, so checks and the listener callback run on the main thread
        // whichever thread created the timer.
        this.handler = new Handler(Looper.getMainLooper(), this.callback);
    }

    /**
     * Drops the listener and any pending check. This is the only way to remove a listener, since
     * setListener ignores null.
     */
    public void clearListener() {
        this.listener = null;
        this.handler.removeMessages(1001);
    }

    public void cancelMessages() {
        this.handler.removeMessages(1001);
    }

    /**
     * Any earlier pending check is removed first, so repeated calls restart the countdown rather
     * than stacking messages. A delay of 2.5 posts after 2500 ms.
     */
    public void scheduleMessage() {
        this.handler.removeMessages(1001);
        if (this.delay <= 0.0f) {
            return;
        }
        this.handler.sendEmptyMessageDelayed(1001, (long) (this.delay * 1000.0f));
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public void setListener(TimeoutListener timeoutListener) {
        if (timeoutListener == null) {
            return;
        }
        this.listener = timeoutListener;
    }
}
