package app.recommend.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cache2.CacheManager;
import app.core.Logger2;
import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;
import app.rensavel.ChannelManager;
import ashy.earl.player.PlayError;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import torralix.TorralixPlayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the pages of vs tasks (theme 6) on the page player for their task's time. The tasks'
 * contents come from the interactive content cache; the pages of each task are collected when the
 * tasks change and played when the task triggers. Tells its PlayStateListener like the other
 * interactive schedulers: onPrepared when a run's first page prepares, onPlayStart when it starts,
 * onPlayEnd when the time is up, onPlayError when a page fails.
 */
public class InteractivePageScheduler extends BasePageScheduler {
    private static final int MSG_PLAY_END = 14;
    private final Map<Long, List<TorralixPlayList.PlayPage>> taskPages = new HashMap<>();
    private final Handler handler;
    private PlayStateListener listener;
    private long taskId;
    private boolean runStarting;
    private boolean runPlaying;
    private float duration;

    public InteractivePageScheduler(CacheManager cacheManager) {
        super(cacheManager, "InteractivePageScheduler", "interactive_page", ChannelManager.getInstance());
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PLAY_END) {
                    stopAllPages();
                    if (listener != null) {
                        listener.onPlayEnd(null, taskId, 6);
                    }
                }
                return false;
            }
        });
    }

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    /** The contents the pages show (their vs contents). */
    public void setScheduleContents(InteractiveContents contents) {
        setContents(contents == null ? null : contents.vsContents);
    }

    /** Keeps the pages of every vs content of these tasks, by task id. */
    public void collectSections(List<InteractiveTask> tasks) {
        taskPages.clear();
        for (InteractiveTask task : tasks) {
            if (task.newAction == null || task.newAction.contents == null) {
                continue;
            }
            for (InteractiveTask.Content content : task.newAction.contents) {
                if (content.themeId == 6) {
                    taskPages.put(content.taskId, pagesOf(content));
                }
            }
        }
    }

    /** Plays the pages of this vs content for its duration. */
    public void onScheduleChanged(InteractiveTask.Content content) {
        List<TorralixPlayList.PlayPage> pages = pagesOf(content);
        if (pages.isEmpty() && taskPages.containsKey(content.taskId)) {
            pages = taskPages.get(content.taskId);
        }
        if (pages.isEmpty()) {
            Logger2.debugFormat("recommend", "%s~ task %d has no page", "InteractivePageScheduler", content.taskId);
            return;
        }
        taskId = content.taskId;
        duration = content.duration;
        runStarting = true;
        runPlaying = true;
        handler.removeMessages(MSG_PLAY_END);
        playPages(pages, "interactive-task-" + content.taskId);
    }

    public PageItem.ScheduleInfo getPlayingPage() {
        return getPlayingInfo();
    }

    public void stopAllPages() {
        handler.removeMessages(MSG_PLAY_END);
        runStarting = false;
        runPlaying = false;
        stopPlayNow("interactive page stop");
    }

    private static List<TorralixPlayList.PlayPage> pagesOf(InteractiveTask.Content content) {
        List<TorralixPlayList.PlayPage> pages = new ArrayList<>();
        if (content.pageResources != null) {
            for (InteractiveTask.ResourceIndex index : content.pageResources) {
                if (index != null && index.pages != null) {
                    pages.addAll(index.pages);
                }
            }
        }
        return pages;
    }

    @Override
    protected void onPagePrepared(TorralixPlayList.PlayPage page) {
        super.onPagePrepared(page);
        if (runStarting) {
            runStarting = false;
            if (listener != null) {
                listener.onPrepared(null, taskId, 6);
            }
        }
    }

    @Override
    protected void onPageStart(TorralixPlayList.PlayPage page) {
        super.onPageStart(page);
        if (runPlaying) {
            runPlaying = false;
            if (listener != null) {
                listener.onPlayStart(null, taskId, 6);
            }
            handler.sendEmptyMessageDelayed(MSG_PLAY_END, (long) (duration * 1000));
        }
    }

    @Override
    protected void onPageError(TorralixPlayList.PlayPage page, boolean isPlaying, PlayError error) {
        super.onPageError(page, isPlaying, error);
        if (isPlaying) {
            stopAllPages();
            if (listener != null) {
                listener.onPlayError(null, taskId, 6);
            }
        }
    }
}
