package schedule;

import android.os.SystemClock;

import app.core.Logger2;

/**
 * What the schedule side keeps of the game apps the player hands the screen to: how many were
 * launched and when the last one was (elapsed realtime, 0 before any).
 */
public class DataHelper {
    private static DataHelper instance;

    private int gameLaunches;
    private long lastGameLaunch;

    public static synchronized DataHelper getInstance() {
        if (instance == null) {
            instance = new DataHelper();
        }
        return instance;
    }

    public synchronized void onGameLaunch() {
        gameLaunches++;
        lastGameLaunch = SystemClock.elapsedRealtime();
        Logger2.debugFormat("player", "%s~ game launch #%d", "DataHelper", gameLaunches);
    }

    public synchronized int getGameLaunches() {
        return gameLaunches;
    }

    public synchronized long getLastGameLaunch() {
        return lastGameLaunch;
    }
}
