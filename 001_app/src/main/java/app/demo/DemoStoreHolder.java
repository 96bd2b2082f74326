package app.demo;

import ashy.earl.player.IdleScheduler;
import ashy.earl.player.PlayScheduler;

/**
 * Holds the cover player's demo-store scheduler, which has no item of its own to schedule.
 */
public class DemoStoreHolder {
    private static DemoStoreHolder instance;

    private final PlayScheduler scheduler = new IdleScheduler("DemoStoreHolder");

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
