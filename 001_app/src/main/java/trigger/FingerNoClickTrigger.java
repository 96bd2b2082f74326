/*
 * Fires after a period without user input: start schedules a check delaySeconds later on the main
 * thread, and the check reads the focused window's idle time through LaunchHelper. If the idle
 * time covers the delay, or no window info is available, it marks a timeout and notifies the
 * parent; otherwise it checks again after another full delay.
 */
package trigger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.Logger2;

import launcher.LaunchHelper;
import launcher.ParseUtils;

public class FingerNoClickTrigger extends Trigger {
    private int delaySeconds;
    private boolean expected = true;
    private boolean timeout;

    private Handler handler;

    public FingerNoClickTrigger(int delaySeconds, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

        this.delaySeconds = delaySeconds;

        handler = new Handler(Looper.getMainLooper(), timeoutCallback);

    }

    @Override
    public boolean isMatched() {
        // expected is only ever true, so this reports whether a timeout has been reached since the
        // last start.
        return (this.timeout == (this.expected));
    }

    @Override
    public void start() {
        timeout = false;
        if (handler != null) {
            // Removing first keeps a restart from leaving two pending checks.
            handler.removeMessages(1111);
            handler.sendEmptyMessageDelayed(1111, delaySeconds * 1000);
        }
    }

    @Override
    public void stop() {
        if (handler != null) {
            handler.removeMessages(1111);
        }
    }

    Handler.Callback timeoutCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1111:
                    String[] windowInfo = LaunchHelper.readFocusedWindowInfo();
                    // 没有窗口信息时直接视为超时
                    if (windowInfo == null || windowInfo.length <= 0) {
                        timeout = true;
                        if (listener != null) {
                            listener.onTriggered(FingerNoClickTrigger.this);
                        }
                        return true;
                    }
                    // The second entry is treated as idle milliseconds; a value that fails to
                    // parse becomes 0 and counts as a timeout.
                    long idleTime = (long) ParseUtils.parseFloat(windowInfo[1], 0.0F);

                    // With a 30 second delay, 12000 ms idle gives 30 - 12 = 18 and re-arms; 45000
                    // ms gives -15 and fires.
                    if ((delaySeconds - idleTime / 1000) <= 0 || idleTime == 0) {
                        Logger2.infoFormat("recommend", "%s handler No Click Ready", "FingerNoClick");

                        timeout = true;
                        if (listener != null) {
                            listener.onTriggered(FingerNoClickTrigger.this);
                        }
                        return true;
                    } else {
                        Logger2.infoFormat("recommend", "%s handler No Click For Time delay", "FingerNoClick");
                        handler.removeMessages(1111);
                        handler.sendEmptyMessageDelayed(1111, delaySeconds * 1000);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

    };
}
