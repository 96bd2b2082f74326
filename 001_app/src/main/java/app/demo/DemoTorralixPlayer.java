/*
 * The source answers prepare requests by finding the content item with the requested taskId. It
 * reports its files as cache-ready media, with or without a duration depending on type, and
 * reports cache state for every item. The scheduler keeps a task list and a current index.
 * Whenever readiness, cache or stop events arrive, it searches round-robin from that index for the
 * first task whose cache is ready. updatePlaylist feeds the source; taskChanged feeds the
 * scheduler.
 */
package app.demo;

import app.core.Logger2;
import app.resource.ResourceInfo;
import ashy.earl.common.task.Task;
import com.dorsazo.player.base.app.AppBase;
import torralix.TorralixPlayList;
import torralix.content.TorralixContents;
import rensavel.TorralixPlayManager;
import rensavel.TorralixPlayScheduler;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo wiring: a cache source reports media for Torralix contents, and a scheduler cycles through
 * a task list. Both are registered with TorralixPlayManager.
 */
public class DemoTorralixPlayer extends AppBase {

    private final DemoPlayerTask playerTask = new DemoPlayerTask();

    private final DemoPlaylistSource playlistSource = new DemoPlaylistSource();

    DemoTorralixPlayer() {
        // Both objects are final fields initialized before this line, so registration happens at
        // construction, before init.
        TorralixPlayManager.getInstance().addScheduler(playlistSource, playerTask);
    }

    void updatePlaylist(List items) {
        playlistSource.setItems(items);
    }

    @Override
    protected void init() {
        Logger2.debugFormat("demo", "%s~ init...", "DemoTorralixPlayer");

        // init has nothing to wait for, so it marks itself initialized immediately.
        markInited();
    }

    void taskChanged(List items) {
        playerTask.setPlayList(items);
    }

    private static class DemoPlaylistSource extends TorralixPlayManager.PlayScheduler {

        private List items = new ArrayList<>();

        private DemoPlaylistSource() {
            super("demo");
        }

        private List buildPlayItems(List list) {
            // A null or empty input returns null, which callers treat as media not found.
            // Otherwise there is one ResourceInfo per file, carrying only csUrl; every other field
            // is zero, false or null.
            if (list == null || list.isEmpty()) return null;
            List playItems = new ArrayList<>();
            for (TorralixContents.TorralixContent.CsData file : (List<TorralixContents.TorralixContent.CsData>) list) {
                ResourceInfo res = new ResourceInfo(0, null, null, file.csUrl, 0, 0, 0,
                        null, null, null, 0, false, 0, null, null);
                playItems.add(res);
            }
            return playItems;
        }

        @Override
        protected void stop() {
        }

        @Override
        protected void onPrepare(long taskId) {
            // An empty list, or no item with the requested taskId, reports not found. With
            // duplicate taskIds the first match wins.
            if (items.isEmpty()) {
                reportMediaNotFound();
                return;
            }
            TorralixContents.TorralixContent data = null;
            for (TorralixContents.TorralixContent item : (List<TorralixContents.TorralixContent>) items) {
                if (item.taskId == taskId) {
                    data = item;
                    break;
                }
            }
            if (data == null) {
                reportMediaNotFound();
                return;
            }
            // Type 1 is reported without a duration. Type 2 converts seconds to milliseconds, e.g.
            // 2.5 becomes 2500. Any other type reports nothing at all.
            if (data.type == 1) {
                List files = buildPlayItems(data.csData);
                if (files == null || files.isEmpty()) {
                    reportMediaNotFound();
                } else {
                    reportCacheReadyMedia(files, null, data);
                }
            } else if (data.type == 2) {
                List files = buildPlayItems(data.csData);
                if (files == null || files.isEmpty()) {
                    reportMediaNotFound();
                } else {
                    reportCacheReady(files, (long) (data.duration * 1e3), data);
                }
            }
        }

        @Override
        protected List getCache() {
            // Each item is reported with its uri, its taskId and a fixed state value of 1; null is
            // returned when there are no items.
            if (items.isEmpty()) return null;
            List states = new ArrayList<>(items.size());
            for (TorralixContents.TorralixContent item : (List<TorralixContents.TorralixContent>) items) {
                states.add(new TorralixPlayManager.CacheState(item.uri, item.taskId, 1));
            }
            return states;
        }

        void setItems(List items) {
            // Copies into the existing list, so later changes to the caller's list do not leak in;
            // null just clears. Every change asks for a cache upload.
            this.items.clear();
            if (items != null)
                this.items.addAll(items);
            requestCacheUpload();
        }
    }

    private static class DemoPlayerTask extends TorralixPlayScheduler {

        private final List items = new ArrayList<>();
        private Task scheduledTask;
        private TorralixPlayList.TaskData currentItem;
        /**
         * Position where the next round-robin search begins; reset to 0 when a non-empty list
         * arrives.
         */
        private int currentIndex;

        public DemoPlayerTask() {
            super("demo", 3);
        }

        private void cancelScheduled() {
            if (scheduledTask != null) {
                scheduledTask.cancel();
                scheduledTask = null;
            }
        }

        @Override
        public long getStartUs() {
            // Returns the current task's duration field, or 0 when nothing is playing.
            return currentItem == null ? 0 : currentItem.duration;
        }

        @Override
        protected void onPlayStart() {
            schedulePlay("cache-changed");
        }

        @Override
        protected void onReadyChanged(boolean ready) {
            schedulePlay("ok-to-play-" + ready);
        }

        @Override
        protected void onPlayLayer(long taskId, int reason) {
            currentItem = null;
            // currentItem is cleared first, so a later pick may choose the same task again. Reason
            // 3 triggers no new pick; any other reason does.
            if (reason == 3) return;
            schedulePlay(TorralixPlayManager.TorralixPlayer.describeStopReason(reason));
        }

        void setPlayList(List items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            onPlayListChanged();
        }

        private void onPlayListChanged() {
            // Both branches reschedule; only a non-empty list resets the index.
            if (items.isEmpty()) {
                schedulePlay("play-list-changed");
            } else {
                currentIndex = 0;
                schedulePlay("play-list-changed");
            }
        }

        private void schedulePlay(String reason) {
            // When not ready, any pending task is cancelled and nothing is chosen.
            if (!isReady()) {
                cancelScheduled();
                return;
            }
            if (items.isEmpty()) {
                if (Logger2.isLoggable("demo", Log.DEBUG))
                    Logger2.debugFormat("demo", "%s~ schedulePlay[%s] stop by task list is empty", "DemoTorralixPlayer", reason);
                stopPlay();
                cancelScheduled();
                return;
            }
            int size = items.size();
            int offset = 0;
            TorralixPlayList.TaskData next = null;
            // Round-robin from currentIndex: with size 3 and index 2 it checks 2, 0, 1, and the
            // first cache-ready task wins. next is null when none is ready.
            for (; offset < size; offset++) {
                next = (TorralixPlayList.TaskData) items.get((currentIndex + offset) % size);
                if (isCacheReady(next.taskId)) {
                    break;
                }
                next = null;
            }
            // The same task object means it is already playing. If nothing is playing and nothing
            // is ready, both are null and this branch returns without calling stopPlay.
            if (next == currentItem) {
                if (Logger2.isLoggable("demo", Log.DEBUG))
                    Logger2.debugFormat("demo", "%s~ schedulePlay[%s] ignored by current task playing, task:%s", "DemoTorralixPlayer", reason, next);
                return;
            } else if (next == null) {
                if (Logger2.isLoggable("demo", Log.DEBUG))
                    Logger2.debugFormat("demo", "%s~ schedulePlay[%s] stop by current task is null", "DemoTorralixPlayer", reason);
                stopPlay();
            } else {
                currentItem = next;
                // The index moves to the task found, not past it. A repeat call therefore finds
                // the same task and is ignored until a stop clears currentItem.
                currentIndex = (currentIndex + offset) % size;
                if (Logger2.isLoggable("demo", Log.DEBUG))
                    Logger2.debugFormat("demo", "%s~ start play %d", "DemoTorralixPlayer", next.taskId);
                startPlay(next.taskId);
            }
        }
    }
}
