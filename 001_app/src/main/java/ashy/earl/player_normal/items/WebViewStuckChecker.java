/*
 * Counts WebView stalls through the shared INSTANCE and kills this app's own process once the
 * static count reaches five; reset sets the count back to zero.
 */
package ashy.earl.player_normal.items;

import android.os.Process;

import android.util.Log;
import app.core.Logger2;

public final class WebViewStuckChecker {

    public static final WebViewStuckChecker INSTANCE = new WebViewStuckChecker();
    private static final int STUCK_MAX = 5;
    private static int stuckCount = 0;

    private WebViewStuckChecker() {
    }

    public void recordStuck() {
        // Pre-increment means the fifth recordStuck call kills the process.
        if (++stuckCount >= STUCK_MAX) {
            String message = "WebViewStuckChecker~ stuck too many times[" + stuckCount + " vs " + STUCK_MAX + "], reboot player...";
            if (Logger2.isLoggable("app", Log.ERROR)) {
                Logger2.error("app", null, message);
            }

            Process.killProcess(Process.myPid());
        }
    }

    public void reset() {
        stuckCount = 0;
    }
}
