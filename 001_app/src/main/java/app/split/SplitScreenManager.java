package app.split;

import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

/**
 * Holds the main player's split-screen scheduler. It has no item of its own to schedule, so it
 * never takes the main player from the schedulers after it.
 */
public class SplitScreenManager {
    private static SplitScreenManager instance;

    private final PlayScheduler scheduler = new PlayScheduler("SplitScreenManager") {
        @Override
        public void dumpPlayList(StringBuilder sb, String pre) {
            sb.append(pre).append("No item").append('\n');
        }

        @Override
        protected void onOkPlayChanged(boolean playable, ScheduleInfo info) {
        }

        @Override
        protected void onStart() {
        }

        @Override
        protected void onStop() {
        }
    };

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
