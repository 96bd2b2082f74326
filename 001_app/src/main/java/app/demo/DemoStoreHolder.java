package app.demo;

import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

/**
 * Holds the cover player's demo-store scheduler. It has no item of its own to schedule, so it
 * never takes the cover player from the schedulers after it.
 */
public class DemoStoreHolder {
    private static DemoStoreHolder instance;

    private final PlayScheduler scheduler = new PlayScheduler("DemoStoreHolder") {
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

    public static synchronized DemoStoreHolder getInstance() {
        if (instance == null) {
            instance = new DemoStoreHolder();
        }
        return instance;
    }

    public PlayScheduler getScheduler() {
        return scheduler;
    }
}
