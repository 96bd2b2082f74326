/*
 * Keeps the list of full-day pages and replays it whenever the schedule changes. onScheduleChanged
 * rebuilds the list from schedules with mode 1, non-null tasks and no range, then calls playPages
 * at once. onContentChanged forwards the content list to the base playlist.
 */
package ashy.earl.torralix_page.normal.player;

import app.cache2.CacheManager;
import app.rensavel.ChannelManager;
import torralix.TorralixPlayList;
import app.core.Logger2;
import app.page2.PageContents;
import app.page2.PageTasks;

import java.util.ArrayList;
import java.util.List;

class FulldayPageScheduler extends BasePageScheduler {
    /**
     * Cleared and refilled on each schedule change; getPages2 returns this live list, not a copy.
     */
    private final List pages = new ArrayList<>();

    FulldayPageScheduler(CacheManager cacheClient, ChannelManager channel) {
        super(cacheClient, "fullday", "FulldayPageScheduler", channel);
    }

    List getPages2() {
        return pages;
    }

    void onScheduleChanged(PageTasks tasks) {
        Logger2.debugFormat("page", "%s~ scheduleChanged:%s",
                "FulldayPageScheduler", tasks);

        // Clearing first means null tasks leave the list empty, and playPages is still called with
        // that empty list.
        pages.clear();

        if (tasks != null && tasks.schedules != null) {
            for (TorralixPlayList.PlayTask schedule : tasks.schedules) {
                // mode ==1 && 无range时说明是全天播放
                if (schedule.mode == 1 && schedule.tasks != null && schedule.range == null) {
                    pages.addAll(schedule.tasks);
                }
            }
        }

        // 立即播放
        playPages(pages, Integer.MAX_VALUE, -1, "play-task-changed");
    }

    void onContentChanged(PageContents contents) {
        // A null wrapper and a null inner list both become setContents(null).
        if (contents == null || contents.contents == null) {
            setContents(null);
        } else {
            setContents(contents.contents);
        }
    }
}
