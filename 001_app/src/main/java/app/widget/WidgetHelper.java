package app.widget;

import app.cache2.CacheManager2;
import app.cover.CoverWidgetScheduler;
import app.cover2.PlaySection;

import ipc.aidl.PlayTaskManager;

/**
 * The "widget" player's content: the cover widgets of the screen's play task, scheduled by a
 * CoverWidgetScheduler over the player's cache, and given each new task as it arrives.
 */
public class WidgetHelper {
    private static WidgetHelper instance;

    private final CoverWidgetScheduler scheduler;

    private final PlayTaskManager.PlayTaskListener taskListener = new PlayTaskManager.PlayTaskListener() {
        @Override
        public void onPlayTaskChanged(PlaySection playTask) {
            scheduler.updatePlayList(playTask);
        }
    };

    private WidgetHelper() {
        scheduler = new CoverWidgetScheduler(CacheManager2.getInstance().getOwnerCache("ds_player"));
        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        taskManager.addListener(taskListener);
        PlaySection current = taskManager.getCurrentTask();
        if (current != null) {
            scheduler.updatePlayList(current);
        }
    }

    public static synchronized WidgetHelper getInstance() {
        if (instance == null) {
            instance = new WidgetHelper();
        }
        return instance;
    }

    public CoverWidgetScheduler getScheduler() {
        return scheduler;
    }
}
