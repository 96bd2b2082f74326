/*
 * Runs the time-range scheduler over exclusive zones only: each update first clears the prepare
 * position when the play list is empty, then hands the zones to updateExclusiveTasks.
 */
package ashy.earl.player_normal.items;

import app.cache2.CacheManager;
import app.cover2.PlaySection;

/**
 * Schedules only the exclusive time range zones.
 */
public class ExclusiveTimeScheduler extends TimerangeScheduler {

    public ExclusiveTimeScheduler(CacheManager owner) {
        super(owner, "ExclusiveTimeScheduler");
    }

    @Override
    public void updateTasks(PlaySection tasks) {
        if (this.getData().isEmpty()) {
            resetNextPrepareUri();
        }
        updateExclusiveTasks(tasks);
    }
}
