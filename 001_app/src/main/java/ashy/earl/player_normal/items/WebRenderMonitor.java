package ashy.earl.player_normal.items;

import app.core.Logger2;

/**
 * Watches how the web sections render: a page that loaded but did not finish rendering in time
 * counts as a stuck render, a finished render clears the count. The count of stuck renders in a
 * row is logged with each one.
 */
public class WebRenderMonitor {
    public static final WebRenderMonitor instance = new WebRenderMonitor();

    private int stuckInRow;

    private WebRenderMonitor() {
    }

    public synchronized void onPrepareTimeout() {
        stuckInRow++;
        Logger2.warnFormat("player", "%s~ web render timed out, %d in a row", "WebRenderMonitor", stuckInRow);
    }

    public synchronized void onRenderFinish() {
        stuckInRow = 0;
    }
}
