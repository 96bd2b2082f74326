package app.split;

import ashy.earl.player.IdleScheduler;
import ashy.earl.player.PlayScheduler;

/**
 * Holds the main player's split-screen scheduler, which has no item of its own to schedule.
 */
public class SplitScreenManager {
    private static SplitScreenManager instance;

    private final PlayScheduler scheduler = new IdleScheduler("SplitScreenManager");

    public static synchronized SplitScreenManager getInstance() {
        if (instance == null) {
            instance = new SplitScreenManager();
        }
        return instance;
    }

    public PlayScheduler getScheduler() {
        return scheduler;
    }
}
