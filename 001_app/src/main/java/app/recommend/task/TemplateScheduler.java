/*
 * Plays a list of template sections within a fixed time budget on top of CachePlayer, and reports
 * prepare, start, end and error to a PlayStateListener together with taskId and the code 4.
 * startPlay loads the sections. It either begins a fresh run, which resets playedTime and arms the
 * first-start flags, or, while something already plays, continues within whatever budget is left.
 * onItemStateChanged keeps the budget: the first STARTED of a run arms a MSG_PLAY_END message for
 * the full duration, later STARTED events re-arm it for the time left, and each PLAY_END adds that
 * item's elapsed time to playedTime. When MSG_PLAY_END fires, stopPlay stops everything and the
 * listener gets onPlayEnd. stopPlay also schedules a delayed check that finishes the hosting
 * activity once only the fallback schedule is left.
 */
package app.recommend.task;

import com.dorsazo.player.base.app.AppContext;
import app.cache2.CacheManager;
import app.core.Logger2;
import app.cover2.Section;
import app.interactive.InteractiveContents;
import app.recommend.RecommendController;
import app.resource.ResourceKey;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import ashy.earl.common.task.Task;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.items.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 插片任务
 */

public class TemplateScheduler extends CachePlayer {

    /**
     * Holds the Section taken from each SingleContent in startPlay. This raw list is what
     * playSections receives.
     */
    private List sections = new ArrayList();
    private final CacheManager playerConfig;
    private PlayStateListener listener;
    private Handler handler;
    /**
     * Milliseconds played so far in the current run, summed over PLAY_END events. Only a fresh
     * startPlay resets it to 0.
     */
    private long playedTime;
    /**
     * Budget for the whole run, in seconds. It is converted as (long)(durationSeconds * 1000), so
     * 2.5 becomes 2500 ms.
     */
    private float durationSeconds;
    /**
     * elapsedRealtime taken at the latest STARTED. PLAY_END subtracts it from the current time.
     */
    private long playStartTime;
    /**
     * True until the first STARTED of a run, so onPlayStart fires once per run and the
     * full-duration timer is armed once.
     */
    private boolean isFirstStart = false;
    /**
     * While true, the next state 2 sends onPrepared once and then clears it.
     */
    private boolean needPreparedNotify = false;
    /**
     * Passed to every listener callback. It is updated only when startPlay receives a non-empty
     * list.
     */
    private long taskId;
    /**
     * The what code of the handler message that ends the run when the budget runs out.
     */
    private static final int MSG_PLAY_END = 11;
    /**
     * Holds the pending fallback-finish check, so that startPlay or a later stopPlay can cancel it
     * first.
     */
    private Task timeoutTask = null;

    public TemplateScheduler(CacheManager config) {
        super("TemplateScheduler");
        playerConfig = config;
        // Handler(Callback) binds to the Looper of the thread that constructs it, so the scheduler
        // must be created on a thread that has a Looper.
        handler = new Handler(messageCallback);
    }

    /**
     * Cancels and forgets the pending fallback check, and does nothing when none is pending.
     */
    private void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * After 500ms, finishes the hosting activity when only the fallback schedule
     * is playing or about to play.
     */
    private void scheduleFallbackFinish() {
        // An earlier check is dropped first, so only the most recent 500 ms window counts.
        cancelTimeoutTask();
        // Nothing is scheduled unless RecommendController reports that its player has started.
        if (!RecommendController.getInstance().isPlayerStarted()) {
            return;
        }
        timeoutTask = AppContext.getMainLoop().postTaskDelayed(new Task() {
            @Override
            public void run() {
                // The task runs 500 ms later, when the player may be gone, so a null player skips
                // the check.
                ItemPlayer player = getItemPlayer();
                if (player == null) return;
                ScheduleInfo focused = player.getPlayingItem();
                ScheduleInfo pending = player.getPreparingItem();
                // canFinish is true in three cases: the fallback plays and nothing is preparing,
                // anything plays and the fallback is preparing, or nothing plays and either
                // nothing or the fallback is preparing. For example, a template still playing with
                // no next item leaves canFinish false.
                boolean canFinish = false;
                if (focused != null) {
                    if ("FallbackScheduler".equals(focused.schedule.logTag) && pending == null) {
                        canFinish = true;
                    } else if (pending != null && "FallbackScheduler".equals(pending.schedule.logTag)) {
                        canFinish = true;
                    }
                } else {
                    canFinish = pending == null || "FallbackScheduler".equals(pending.schedule.logTag);
                }
                if (!canFinish) return;
                // The player's context is cast to Activity, so the player must have been built
                // with an Activity context.
                Activity activity = (Activity) player.getContext();
                activity.finish();
            }
        }, 500);
    }

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey item, long pendingTime) {
        // Each resource arrives as a ResourceKey and is cast to Section for the overload below.
        // Any other kind throws ClassCastException.
        return buildPlayItem((Section) item, pendingTime);
    }

    /**
     * Only PREPARING, STARTED and PLAY_END are handled, after the superclass has seen the change.
     */
    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object arg) {
        super.onItemStateChanged(item, state, arg);
        switch (state) {
            case PlayItem.PREPARING:
                // needPreparedNotify limits onPrepared to once per run, even when several items
                // prepare.
                if (needPreparedNotify) {
                    if (listener != null) {
                        listener.onPrepared(this, taskId, 4);
                    }
                    needPreparedNotify = false;
                }
                break;
            case PlayItem.STARTED:
                if (isFirstStart) {
                    if (listener != null) {
                        listener.onPlayStart(this, taskId, 4);
                    }
                    Logger2.infoFormat("recommend", "%s~ Template Task Play Start", TemplateScheduler.class.getSimpleName());
                    // On the first start, the end message is armed for the full budget. For
                    // example, durationSeconds 15.0 gives 15000 ms.
                    handler.removeMessages(MSG_PLAY_END);
                    handler.sendEmptyMessageDelayed(MSG_PLAY_END, (long) (durationSeconds * 1000));
                    isFirstStart = false;
                } else {
                    // On later items, only the remaining budget is armed. A 15000 ms budget with
                    // 6200 ms played gives 8800 ms. At 0 or below, the message already queued is
                    // left in place.
                    long time = (long) (durationSeconds * 1000) - playedTime;
                    Logger2.debugFormat("recommend", "%s~ onNext shrink play time to: %dms all time %dms", TemplateScheduler.class.getSimpleName(), time, (long) (durationSeconds * 1000));
                    if (time > 0) {
                        handler.removeMessages(MSG_PLAY_END);
                        handler.sendEmptyMessageDelayed(MSG_PLAY_END, time);
                    }
                }
                // Stamped on every STARTED so that PLAY_END can add only this item's elapsed time.
                playStartTime = SystemClock.elapsedRealtime();
                break;
            case PlayItem.PLAY_END:
                // Adds this item's elapsed time since its STARTED. An item started at 10000 and
                // ended at 13500 adds 3500 ms.
                playedTime += (SystemClock.elapsedRealtime() - playStartTime);
                Logger2.debugFormat("recommend", "%s~[onItemPlayEnd] mAlreadyPlayTime to: %dms", TemplateScheduler.class.getSimpleName(), playedTime);
                break;
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo focused) {
        super.onOkPlayChanged(okPlay, focused);
        // Only a change to not-ok is acted on, and only while getCurrentPlayInfo returns an item.
        if (!okPlay) {
            ScheduleInfo play = getCurrentPlayInfo();
            if (null == play) return;
            stopPlayNow("tpl-task error interrupt to end");
            if (listener != null) {
                // onPlayError passes a null scheduler, whereas onPlayEnd from the handler passes
                // this.
                listener.onPlayError(null, taskId, 4);
            }
        }
    }

    /**
     * Clears the list, stops at once and re-arms both first-run flags, so the next STARTED is
     * treated as the first of a run. playedTime is left as it is here.
     */
    public void stopPlay() {
        sections.clear();
        stopPlayNow("insert template force stop");
        isFirstStart = true;
        needPreparedNotify = true;
        scheduleFallbackFinish();
    }

    /**
     * Delegates to getPlayingInfo. onOkPlayChanged treats a null result as nothing playing.
     */
    public ScheduleInfo getCurrentPlayInfo() {
        return getPlayingInfo();
    }

    public long getTaskId() {
        return taskId;
    }


    /**
     * A null or empty list clears the sections and returns. Duration, taskId and any pending end
     * message are kept.
     */
    public void startPlay(List res, long taskId, float duration) {
        // A pending fallback finish is cancelled before the empty-list check, so even an empty
        // call stops that check.
        cancelTimeoutTask();
        sections.clear();
        if(res == null || res.isEmpty()){
            Logger2.debugFormat("recommend", "%s~[Template] resource null  ", TemplateScheduler.class.getSimpleName());
            return;
        }
        durationSeconds = duration;
        this.taskId = taskId;
        for (Object r : res) {
            // Every element must be a SingleContent. Any other type throws ClassCastException
            // partway through the loop, after earlier sections were already added.
            InteractiveContents.SingleContent content = (InteractiveContents.SingleContent) r;
            sections.add(content.section);
        }
        // The old end message is removed. The branch that is already playing re-arms it at once,
        // and the fresh branch leaves arming to the first STARTED.
        handler.removeMessages(MSG_PLAY_END);

        Logger2.debugFormat("recommend", "%s~ setPlayResource getPlayingInfo=%s isFirstStart=%b", TemplateScheduler.class.getSimpleName(), getPlayingInfo(), isFirstStart);

        // While something plays, the new list shares the same budget: 20 s with 20000 ms played
        // leaves 0, so everything stops and onPlayEnd is reported with null.
        if (getPlayingInfo() != null) {
            long playTime = (long) (durationSeconds * 1000) - playedTime;
            Logger2.debugFormat("recommend", "%s~ onNext shrink play time to: %dms", TemplateScheduler.class.getSimpleName(), playTime);
            if (playTime <= 0) {
                notifyStopPlayNow("tpl-task for time out stop-all");
                sections.clear();
                if (listener != null) {
                    listener.onPlayEnd(null, this.taskId, 4);
                }
            } else {
                handler.sendEmptyMessageDelayed(MSG_PLAY_END, playTime);
                playSections(sections, playerConfig, "insert tpl-task-changed");
            }
        } else {
            // On a fresh run, budget counting restarts from 0, and the first STARTED arms the end
            // message for the full duration.
            playSections(sections, playerConfig, "insert tpl-task-changed");
            isFirstStart = true;
            needPreparedNotify = true;
            playedTime = 0;
        }
    }

    @Override
    protected PlayItem buildPlayItem(Section item, long bufferDuration) {
        // bufferDuration is passed straight to SectionItem. A section marked as delayed-cache is
        // reported ready at once through onReady.
        SectionItem playItem = new SectionItem(item, playerConfig, false, bufferDuration);
        if (item.isDelayedCache()) {
            playItem.onReady();
        }
        return playItem;
    }

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_PLAY_END) {
                Logger2.infoFormat("recommend", "%s~ Template Task Play End", TemplateScheduler.class.getSimpleName());
                // stopPlay also clears the list. onPlayEnd follows with this scheduler, after
                // stopPlay has reset the flags.
                sections.clear();
                stopPlay();
                if (listener != null) {
                    listener.onPlayEnd(TemplateScheduler.this, taskId, 4);
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which is the empty
            // default for a plain Handler.
            return false;
        }
    };
}
