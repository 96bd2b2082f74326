/*
 * Arbitrates which of several prioritized PlayScheduler sources owns one FrameLayout, keeping at
 * most one playing and one preparing ScheduleInfo. Scheduling requests are coalesced into one
 * posted task that runs reschedule. It chooses the next item to prepare from each scheduler's
 * preparing info and from the playing item's stop type and priority, and it arms a timed re-check.
 * scheduleSwitch then decides when the prepared item replaces the playing one, either directly or
 * through an attached ItemSwitcher that reports back via onItemsComeOut. Item events arrive
 * through the StateListener, are forwarded to the owning scheduler and the registered Listeners,
 * and often trigger another switch check.
 */
package ashy.earl.player;

import android.util.Log;
import app.core.Logger2;
import app.core.ObserverList;
import schedule.timerange.TimeUtils;

import app.task.ActionKey;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ItemPlayer {
    /**
     * Task-bound wrapper that lets the delayed re-check posted by reschedule call the private
     * delayCheck with the String carried in its DataEventArgs.
     */
    private static final AsyncMethod delayCheckMethod = new AsyncMethod(ItemPlayer.class, "delayCheck") {
        @Override
        public Object invoke(Object obj, EventArgs eventArgs) {
            return call((ItemPlayer) obj, (DataEventArgs) eventArgs);
        }

        public Void call(ItemPlayer itemPlayer, DataEventArgs dataEventArgs) {
            itemPlayer.delayCheck((String) dataEventArgs.data);
            return null;
        }
    };
    /**
     * Action run by the delayed switch task that scheduleSwitch posts for start-on-time items.
     */
    private static final ActionKey delaySwitchKey = new ActionKey(ItemPlayer.class, "delaySwitch") {
        @Override
        public Object invoke(Object obj, EventArgs eventArgs) {
            return call((ItemPlayer) obj, (EmptyEventArgs) eventArgs);
        }

        public Void call(ItemPlayer itemPlayer, EmptyEventArgs emptyEventArgs) {
            itemPlayer.delaySwitch();
            return null;
        }
    };
    /**
     * Action behind pendingScheduleTask; each coalesced request posted by requestSchedule or start
     * ends in reschedule.
     */
    private static final ActionKey scheduleInfoChangedKey = new ActionKey(ItemPlayer.class, "scheduleInfoChanged") {
        @Override
        public Object invoke(Object obj, EventArgs eventArgs) {
            return call((ItemPlayer) obj, (EmptyEventArgs) eventArgs);
        }

        public Void call(ItemPlayer itemPlayer, EmptyEventArgs emptyEventArgs) {
            itemPlayer.reschedule();
            return null;
        }
    };
    private final String playerName;
    private final FrameLayout container;
    /**
     * Schedulers in constructor order; index 0 receives the highest priority.
     */
    private final PlayScheduler[] items;
    private final List itemList;
    /**
     * Loop captured at construction; every posted task runs here, and assertInLoop compares the
     * caller's loop against it.
     */
    private final TaskExecutor taskLoop;

    // 1: stop, 2: started, 3: paused
    private int state = 1;

    /**
     * Optional transition driver; when null, startSwitch swaps items at once through
     * promotePreparing.
     */
    private ItemSwitcher switcher;
    /**
     * Non-null while a reschedule is queued; requestSchedule skips posting while it is set, so
     * bursts of requests collapse into one run, and switching code holds back while it is set.
     */
    private Task pendingScheduleTask;
    private ObserverList listeners = new ObserverList();
    /**
     * Item currently shown; it is replaced only in promotePreparing and cleared in stop.
     */
    private ScheduleInfo playingItem;
    /**
     * Item chosen by the last reschedule to be prepared next; it becomes playingItem when a switch
     * completes.
     */
    private ScheduleInfo preparingItem;
    private PlayItem.StateListener itemListener = new PlayItem.StateListener() {
        @Override
        public void onStateChanged(PlayItem item, int eventType, Object extra) {
            ItemPlayer.this.dispatchItemState(item, eventType, extra);
        }

        @Override
        public void onExtraState(PlayItem item, int eventType, Object extra) {
            ItemPlayer.this.dispatchItemExtra(item, eventType, extra);
        }
    };
    /**
     * True from startSwitch until the switch finishes or is cancelled; releaseItem throws while it
     * is set.
     */
    private boolean switching;
    /**
     * suspended records a pause request, while frozen records that items were actually paused;
     * resumeItems acts only when frozen is set.
     */
    private boolean suspended;
    private boolean frozen;
    private Task delayCheckPending;
    private Task delaySwitchPending;
    /**
     * Fallback posted when the container has no size yet, so scheduling still proceeds if no
     * layout pass arrives within 5000 ms.
     */
    private Runnable layoutTimeoutRunnable;
    public ItemPlayer(String playerName, FrameLayout container, PlayScheduler... items) {
        this.playerName = playerName;
        this.container = container;
        this.items = items;
        itemList = new ArrayList();
        // Priorities count down from the number of schedulers: with three schedulers the first
        // gets 3, the second 2 and the third 1.
        int priority = items.length;
        for (PlayScheduler item : items) {
            item.setPriority(priority);
            itemList.add(item);
            // Each scheduler starts out stopped for this player; start() later calls start(this)
            // on each one.
            item.stop(this);
            priority--;
        }
        taskLoop = TaskExecutor.current();
    }

    /**
     * Core scheduling pass: it walks the schedulers in priority order, picks at most one
     * ScheduleInfo to prepare, swaps preparingItem when the choice changes, arms a delayed
     * re-check for the earliest known time point, then clears pendingScheduleTask and tries a
     * switch.
     */
    private void reschedule() {
        if (layoutTimeoutRunnable != null) {
            container.removeCallbacks(layoutTimeoutRunnable);
            layoutTimeoutRunnable = null;
        }
        // With a zero-sized container nothing is scheduled. The queued task is dropped so
        // requestSchedule can post again, either on the next global layout or when the 5000 ms
        // timeout runs.
        if (container.getWidth() == 0 || container.getHeight() == 0) {
            if (pendingScheduleTask != null) {
                pendingScheduleTask.cancel();
            }
            pendingScheduleTask = null;
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ItemPlayer.this.requestSchedule(null, "view-layout");
                }
            });
            layoutTimeoutRunnable = () -> ItemPlayer.this.onLayoutTimeout();
            container.postDelayed(layoutTimeoutRunnable, 5000);
            return;
        }
        // nextCheck holds the earliest future elapsedRealtime in ms at which the decision may
        // change; Long.MAX_VALUE means no timed re-check.
        long nextCheck = Long.MAX_VALUE;
        long now = SystemClock.elapsedRealtime();
        // With nothing playing, mainPriority -1 is below every scheduler priority and mainReleased
        // is true, so any scheduler may prepare.
        int mainPriority = -1;
        boolean mainReleased = true;
        if (playingItem != null) {
            mainPriority = playingItem.schedule.getPriority();
            // By default the playing item counts as released once it reports it is ready for
            // another item to prepare; the stop type below can release it earlier.
            mainReleased = playingItem.item.isReadyPrepareOtherDone();
            switch (playingItem.stopType) {
                case 1: // stop on end
                    int stat = playingItem.item.getState();
                    // Prepared, play-end, stopped and error items count as released for a stop-on-end item.
                    if (stat == PlayItem.ERROR || stat == PlayItem.PLAY_END || stat == PlayItem.STOPPED || stat == PlayItem.PREPARED) {
                        mainReleased = true;
                    }
                    break;
                case 2: // stop play now
                    mainReleased = true;
                    break;
                case 4: // stop on time
                    // Example: stopTime 10000 with now 8000 keeps the item held and asks for a
                    // re-check at 10000; at now 10000 or later it is released.
                    if (playingItem.stopTime > now) {
                        nextCheck = playingItem.stopTime;
                    } else {
                        mainReleased = true;
                    }
                    break;
                default:
                    break;
            }
        }
        ScheduleInfo needPrepare = null;
        // Visits schedulers highest priority first. The first one that yields an item to prepare
        // claims the slot, and each later scheduler is told through okPlayChanged(false, ...) that
        // it was preempted.
        for (PlayScheduler item : items) {
            // No scheduler may report a playing item other than the current playingItem.
            ScheduleInfo info = item.getPlayingInfo();
            if (info != null && info != playingItem) {
                throw new IllegalStateException("Should not have two playing item:" + playingItem + " and " + info);
            }
            if (needPrepare != null) {
                // 已经有谁需要准备, 清理其他播放器(因为被抢占了)
                item.okPlayChanged(false, needPrepare);
                continue;
            }
            info = item.getPreparingInfo();
            if (info == null) {
                // A lower-priority scheduler waits while a higher-priority item still holds the
                // player. A scheduler at or above the playing priority that is already marked ok
                // to play is skipped; otherwise it is granted play and its preparing info is read
                // again.
                if (mainPriority > item.getPriority()) {
                    if (!mainReleased) {
                        // 高优先级占用中, 不能准备, 继续看其他播放器有没有播放需求
                        continue;
                    }
                } else {
                    if (item.isOkToPlay()) {
                        continue;
                    }
                }
                item.okPlayChanged(true, null);
                info = item.getPreparingInfo();
            }

            if (info != null) {
                // Notifies the scheduler again and re-reads its preparing info; if it now yields
                // none, this scheduler is passed over.
                item.okPlayChanged(true, null);
                info = item.getPreparingInfo();
                if (info == null) {
                    continue;
                }
                // Start types 1 and 2 claim the slot at once. Type 4 claims it only after its
                // prepare window has opened; until then lower-priority schedulers are still
                // examined.
                switch (info.startType) {
                    case 3: // start never
                        throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + info);
                    case 1:
                    case 2:
                        needPrepare = info;
                        continue;
                    case 4: // start on time
                        // Preparation begins prepareTimeout ahead of startTime: startTime 20000
                        // with a 3000 timeout opens at 17000, so at now 15000 the re-check moves
                        // to 17000 unless an earlier one is already set.
                        long start = info.startTime - info.item.getPrepareTimeout();
                        if (start > now) {
                            if (nextCheck == Long.MAX_VALUE || nextCheck > start) {
                                nextCheck = start;
                            }
                        } else {
                            needPrepare = info;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.verboseFormat("player", "%s[%s]~ scheduleInfoChanged--------------------------------", "ItemPlayer", playerName);
            Logger2.verboseFormat("player", "%s~ playing:     %s", "ItemPlayer", ScheduleInfo.describe(playingItem));
            Logger2.verboseFormat("player", "%s~ prepare:     %s", "ItemPlayer", ScheduleInfo.describe(preparingItem));
            Logger2.verboseFormat("player", "%s~ new prepare: %s", "ItemPlayer", ScheduleInfo.describe(needPrepare));
            Logger2.verboseFormat("player", "%s~ check again: %s", "ItemPlayer", nextCheck == Long.MAX_VALUE ? "nocheck" : TimeUtils.formatTime(nextCheck));
        }

        // The switch is cancelled before the old preparing item is released, because releaseItem
        // throws while switching. Only an IDLE item is prepared.
        if (preparingItem != needPrepare) {
            cancelSwitch();
            releaseItem(preparingItem);
            preparingItem = needPrepare;
            if (preparingItem != null && preparingItem.item.getState() == PlayItem.IDLE) {
                preparingItem.item.prepare(container, itemListener);
            }
        }
        // Any earlier re-check is replaced; the new one fires after nextCheck - now ms, e.g. 2000
        // ms for nextCheck 17000 at now 15000.
        cancelDelayCheck();
        if (nextCheck != Long.MAX_VALUE) {
            delayCheckPending = TaskFactory.createWithArg(delayCheckMethod, ItemPlayer.this);
            taskLoop.postDelayed(delayCheckPending, nextCheck - now);
        }

        // Cleared before scheduleSwitch, because that method and promotePreparing treat a non-null
        // pendingScheduleTask as a queued reschedule and hold back.
        pendingScheduleTask = null;
        // 最后尝试一次切换
        scheduleSwitch();
    }

    private void setState(int stat) {
        if (state == stat) {
            return;
        }
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debugFormat("player", "%s[%s]~ state changed: %s -> %s", "ItemPlayer", playerName, stateName(state), stateName(stat));
        }
        state = stat;
    }

    /**
     * Maps the state codes 1, 2 and 3 to log labels; any other value yields "unknow-" followed by
     * the code.
     */
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "stop";
            case 2:
                return "start";
            case 3:
                return "paused";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * Completes a switch: the old playing item is stopped and released, the prepared item becomes
     * playing and is started, and preparingItem is cleared. If the new item's stop condition
     * already holds, a reschedule is requested so a successor can be chosen.
     */
    private void promotePreparing() {
        // Must be cleared before releaseItem, which throws during a switch.
        switching = false;
        releaseItem(playingItem);
        playingItem = preparingItem;
        preparingItem = null;
        if (playingItem != null) {
            playingItem.item.start();
            if (pendingScheduleTask != null) {
                // 如果有重新调度, 则停下等待.
                return;
            }
            boolean needReschedule = false;
            switch (playingItem.stopType) {
                case 4:
                    // A stop-on-time item whose stopTime has passed, e.g. stopTime 5000 at now
                    // 6000, is already due for replacement.
                    if (playingItem.stopTime <= SystemClock.elapsedRealtime()) {
                        // 释放时间已到
                        needReschedule = true;
                    }
                    break;
                case 1:
                    int stat = playingItem.item.getState();
                    if (stat == PlayItem.ERROR || stat == PlayItem.PLAY_END || stat == PlayItem.STOPPED || stat == PlayItem.PREPARED) {
                        needReschedule = true;
                    }
                    break;
                case 3:
                    break;
                case 2:
                    needReschedule = true;
                    break;
                default:
                    break;
            }
            if (needReschedule) {
                requestSchedule(playingItem.schedule, "stop-need-reschedule");
            }
        }
    }

    /**
     * Begins at most one switch at a time. Both items are told the schedule changed; then either
     * the switcher runs its transition and later calls reportSwitchFinish, or without a switcher
     * the swap happens immediately.
     */
    private void startSwitch(ScheduleInfo dalsaNix, ScheduleInfo prepare) {
        if (switching) {
            return;
        }
        switching = true;
        if (dalsaNix != null) {
            dalsaNix.item.onScheduleChanged(dalsaNix, prepare);
        }
        if (prepare != null) {
            prepare.item.onScheduleChanged(dalsaNix, prepare);
        }
        if (switcher != null) {
            switcher.beginSwitch(dalsaNix, prepare);
        } else {
            promotePreparing();
        }
    }

    /**
     * Decides whether the prepared item may replace the playing one now. The playing item's stop
     * type gives mainReleased and possibly a stop time; the prepared item's start type then
     * chooses between switching at once, posting a delayed switch, or waiting for a later event.
     */
    private void scheduleSwitch() {
        final ScheduleInfo dalsaNix = playingItem;
        final ScheduleInfo prepare = preparingItem;
        cancelDelaySwitch();
        long nextCheck = Long.MAX_VALUE;
        long now = SystemClock.elapsedRealtime();
        boolean mainReleased = true;
        int mainPriority = -1;
        if (dalsaNix != null) {
            mainPriority = dalsaNix.schedule.getPriority();
            // Unlike reschedule, stop types other than 1, 2 and 4 keep the playing item held, and
            // type 1 stays held while the item is still active.
            switch (dalsaNix.stopType) {
                case 1:
                    int stat = dalsaNix.item.getState();
                    if (stat == PlayItem.ERROR || stat == PlayItem.PLAY_END || stat == PlayItem.STOPPED || stat == PlayItem.PREPARED) {
                        mainReleased = true;
                    } else {
                        mainReleased = false;
                    }
                    break;
                case 2:
                    mainReleased = true;
                    break;
                case 4:
                    nextCheck = dalsaNix.stopTime;
                    if (dalsaNix.stopTime > now) {
                        mainReleased = false;
                    } else {
                        mainReleased = true;
                    }
                    break;
                default:
                    mainReleased = false;
                    break;
            }
        }
        // With nothing prepared, a released playing item is switched out to nothing, unless a
        // queued reschedule may still supply a successor.
        if (prepare == null) {
            if (mainReleased && pendingScheduleTask == null) {
                startSwitch(dalsaNix, null);
            }
            return;
        }
        // Any switch in progress is dropped. The PREPARED event calls scheduleSwitch
        // again.
        if (prepare.item.getState() != PlayItem.PREPARED) {
            // 还没准备好
            if (switching) {
                cancelSwitch();
            }
            return;
        }
        switch (prepare.startType) {
            case 3:
                throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + prepare);
            case 4:
                // The delayed switch fires at whichever comes first, the playing item's stop time
                // or the prepared item's start time: stopTime 12000, startTime 15000 and now 10000
                // post a switch after 2000 ms.
                if (nextCheck == Long.MAX_VALUE || nextCheck > prepare.startTime) {
                    nextCheck = prepare.startTime;
                }
                if (nextCheck <= now) {
                    startSwitch(dalsaNix, prepare);
                    return;
                }
                delaySwitchPending = TaskFactory.create(delaySwitchKey, ItemPlayer.this);
                taskLoop.postDelayed(delaySwitchPending, nextCheck - now);
                break;
            case 1:
                if (mainReleased) {
                    startSwitch(dalsaNix, prepare);
                    return;
                }
                // dalsaNix is not null here: mainReleased starts true and only turns false when an
                // item is playing.
                if (dalsaNix.stopType == 3 && prepare.schedule.getPriority() >= mainPriority) {
                    // 高优先级被低优先级顶掉.
                    startSwitch(dalsaNix, prepare);
                    return;
                }
                // else 继续等待旧的释放出来
                break;
            case 2:
                // Start type 2 also preempts a held item whenever its schedule's priority is at
                // least the playing one's.
                if (mainReleased || prepare.schedule.getPriority() >= mainPriority) {
                    startSwitch(dalsaNix, prepare);
                    return;
                }
                break;
            default:
                break;
        }

        // Reached only when this call started no switch; a switch that was already running is
        // ended so the switcher drops its pending transition.
        if (switching) {
            switching = false;
            if (switcher != null) {
                switcher.endSwitch(dalsaNix, prepare);
            }
        }
    }

    /**
     * Guards the public entry points that must run on the construction loop; a call from another
     * loop throws IllegalAccessError.
     */
    private void assertInLoop() {
        if (TaskExecutor.current() != taskLoop) {
            throw new IllegalAccessError("This method must be invoked in create loop[" + taskLoop + "], current is: " + TaskExecutor.current());
        }
    }

    private void cancelDelayCheck() {
        if (delayCheckPending != null) {
            delayCheckPending.cancel();
            delayCheckPending = null;
        }
    }

    private void cancelDelaySwitch() {
        if (delaySwitchPending != null) {
            delaySwitchPending.cancel();
            delaySwitchPending = null;
        }
    }

    private void cancelPendingSchedule() {
        if (pendingScheduleTask != null) {
            pendingScheduleTask.cancel();
            pendingScheduleTask = null;
        }
    }

    /**
     * Ends a running switch with the current pair, which must match the pair given to beginSwitch
     * or the switcher throws.
     */
    private void cancelSwitch() {
        if (!switching) return;
        switching = false;
        if (switcher != null) {
            switcher.endSwitch(playingItem, preparingItem);
        }
    }

    /**
     * Runs the timed re-check: the pending reference is cleared first, any queued reschedule is
     * cancelled, and reschedule runs at once and clears pendingScheduleTask at its end.
     */
    private void delayCheck(String reason) {
        delayCheckPending = null;
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debugFormat("player", "%s[%s]~  delayCheck, reason:%s", "ItemPlayer", playerName, reason);
        }
        if (pendingScheduleTask != null) {
            pendingScheduleTask.cancel();
        }
        reschedule();
    }

    private void delaySwitch() {
        Logger2.verboseFormat("player", "%s~ delaySwitch", "ItemPlayer");
        delaySwitchPending = null;
        scheduleSwitch();
    }

    /**
     * Stops and then releases an item according to its state: active states fall through from
     * stop() to release(), stopped or failed items are only released, and other states are left
     * alone.
     */
    private void releaseItem(ScheduleInfo info) {
        if (info == null) {
            return;
        }

        if (switching) {
            // 在切换过程中销毁item, 断言.
            throw new IllegalStateException("ongoing switching when destroy item:" + info);
        }

        switch (info.item.getState()) {
            case PlayItem.PREPARING:
            case PlayItem.PREPARED:
            case PlayItem.STARTED:
            case PlayItem.PLAY_END:
                info.item.stop();
            case PlayItem.STOPPED:
            case PlayItem.ERROR:
                info.item.release();
                break;
            default:
                break;
        }
    }

    /**
     * Maps a PlayItem back to its ScheduleInfo by identity; an event from an item that is neither
     * playing nor preparing throws.
     */
    private ScheduleInfo findItem(PlayItem item) {
        if (playingItem != null && playingItem.item == item) {
            return playingItem;
        }
        if (preparingItem != null && preparingItem.item == item) {
            return preparingItem;
        }
        throw new IllegalStateException("Item not playing or preparing:" + item);
    }

    private void dispatchItemExtra(PlayItem item, int eventType, Object extra) {
        ScheduleInfo info = findItem(item);
        if (info == null) {
            return;
        }
        // MSG_TYPE_READY_PREPARE_OTHER from a stop type 2 item triggers a reschedule instead of
        // reaching its scheduler; every other extra event reaches the scheduler, and listeners
        // receive all of them.
        if (eventType == PlayItem.MSG_TYPE_READY_PREPARE_OTHER) {
            if (info.stopType == 2) {
                if (pendingScheduleTask == null) {
                    requestSchedule(info.schedule, "item-ready-prepare-other-inner");
                }
            } else {
                info.schedule.itemExtraState(info, eventType, extra);
            }
        } else {
            info.schedule.itemExtraState(info, eventType, extra);
        }

        for (Listener listener : (Iterable<Listener>) listeners) {
            listener.onItemExtra(info, eventType, extra);
        }
    }

    /**
     * Routes item lifecycle events. Each case checks that the event came from the expected slot,
     * forwards it to the item's scheduler and notifies listeners; PLAY_END, ERROR and PREPARED
     * also re-run scheduleSwitch so the player can move on.
     */
    private void dispatchItemState(PlayItem item, int eventType, Object extra) {
        ScheduleInfo info = findItem(item);
        switch (eventType) {
            case PlayItem.PREPARING:
                if (info != preparingItem) {
                    throw new IllegalStateException("Non-preparing item preparing, preparing:" + preparingItem + " vs " + info);
                }
                info.schedule.itemStateChange(info, eventType, extra);
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;
            case PlayItem.STARTED:
                if (info != playingItem) {
                    throw new IllegalStateException("Non-playing item start, playing:" + playingItem + " vs " + info);
                }
                info.schedule.itemStateChange(info, eventType, extra);
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;
            case PlayItem.PLAY_END:
                if (info != playingItem) {
                    throw new IllegalStateException("Non-playing item play end, playing:" + playingItem + " vs " + info);
                }
                // For stop type 2 the player reschedules itself instead of telling the scheduler.
                if (info.stopType == 2) {
                    if (pendingScheduleTask == null) {
                        requestSchedule(info.schedule, "item-play-end-inner");
                    }
                } else {
                    info.schedule.itemStateChange(info, eventType, extra);
                }
                scheduleSwitch();
                // If nothing replaced a finished stop-on-end item and no reschedule is queued, its
                // scheduler is told to stop it, so the player does not stay on an ended item.
                if (pendingScheduleTask == null && preparingItem == null && info == playingItem && info.stopType == 1) {
                    if (Logger2.isLoggable("player", Log.ERROR)) {
                        Logger2.errorFormat("player", "%s[%s]~ item[%s] play end but its scheduler[%s] not handle this!!!", "ItemPlayer", playerName, PlayItem.describe(item), info.schedule);
                    }
                    info.schedule.notifyStopPlayNow("play-end-unhandled");
                }
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;
            case PlayItem.STOPPED:
                info.schedule.itemStateChange(info, eventType, extra);
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;
            case PlayItem.ERROR:
                info.schedule.itemStateChange(info, eventType, extra);
                scheduleSwitch();
                // The error is only logged when no reschedule is queued and nothing is lined up to
                // replace the failed item.
                if (pendingScheduleTask == null) {
                    if (info == playingItem && preparingItem == null) {
                        if (Logger2.isLoggable("player", Log.ERROR)) {
                            Logger2.errorFormat("player", "%s[%s]~ playing item[%s] error but its scheduler[%s] not handle this!!!", "ItemPlayer", playerName, PlayItem.describe(item), info.schedule);
                        }
                    } else if (info == preparingItem) {
                        if (Logger2.isLoggable("player", Log.ERROR)) {
                            Logger2.errorFormat("player", "%s[%s]~ preparing item[%s] error but its scheduler[%s] not handle this!!!", "ItemPlayer", playerName, PlayItem.describe(item), info.schedule);
                        }
                    }
                }
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;

            case PlayItem.PREPARED:
                if (info != preparingItem) {
                    throw new IllegalStateException("Non-preparing item prepared, preparing:" + preparingItem + " vs " + info);
                }
                info.schedule.itemStateChange(info, eventType, extra);
                if (playingItem != null) {
                    // 新准备的已经就位，旧的可以被清除
                    playingItem.item.onClear();
                }

                // While the player is not started, the prepared item is kept, but listeners are
                // not told and no switch is attempted.
                if (state != 2) {
                    return;
                }
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }

                scheduleSwitch();
                break;
            case PlayItem.RELEASED:
            case PlayItem.PAUSED:
            case PlayItem.RESUME:
                info.schedule.itemStateChange(info, eventType, extra);
                for (Listener listener : (Iterable<Listener>) listeners) {
                    listener.onItemState(info, eventType, extra);
                }
                break;
            default:
                break;
        }
    }

    private void onLayoutTimeout() {
        requestSchedule(null, "wait-layout-timeout");
    }

    /**
     * Coalesces scheduling requests: only the first call while nothing is queued posts a task;
     * later calls return until reschedule clears pendingScheduleTask.
     */
    void requestSchedule(PlayScheduler schedule, String reason) {
        if (pendingScheduleTask != null) {
            return;
        }
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debugFormat("player", "%s[%s]~  notify schedule change by %s, reason:%s", "ItemPlayer", playerName, schedule == null ? null : schedule.logTag, reason);
        }
        pendingScheduleTask = TaskFactory.create(scheduleInfoChangedKey, ItemPlayer.this);
        taskLoop.post(pendingScheduleTask);
    }

    /**
     * Reports a switcher's postponement as extra event 14 on the incoming item, or on the outgoing
     * one when nothing comes in; the delay travels as the extra value.
     */
    void onSwitchDelayUpdate(ScheduleInfo disappear, ScheduleInfo comeout, long delay) {
        PlayItem item = (comeout == null ? disappear.item : comeout.item);
        dispatchItemExtra(item, 14, delay);
    }

    /**
     * Callback from ItemSwitcher.reportSwitchFinish; the finished pair must still be the current
     * playing and preparing items.
     */
    void onItemsComeOut(ScheduleInfo disappear, ScheduleInfo comeout) {
        if (playingItem != disappear) {
            throw new IllegalArgumentException("items not match, playing:" + playingItem + ", disappear:" + disappear);
        }
        if (preparingItem != comeout) {
            throw new IllegalArgumentException("items not match, preparing:" + preparingItem + ", comeout:" + comeout);
        }

        promotePreparing();
    }

    /**
     * Marks the player suspended, then pauses the playing and preparing items. It pauses nothing
     * when the playing item is one of the three named items, or when already frozen.
     */
    public void pauseItems() {
        suspended = true;
        if (playingItem != null) {
            String name = playingItem.item.name;
            if ("PageImageItem".equals(name) || "PageVideoItem".equals(name) || "TorralixItem".equals(name)) {
                return;
            }
        }
        if (frozen) {
            return; // 已经暂停了.
        }

        frozen = true;
        if (playingItem != null) {
            playingItem.item.pause();
        }
        if (preparingItem != null) {
            preparingItem.item.pause();
        }
    }
    public void removeListener(Listener listener) {
        assertInLoop();
        listeners.remove(listener);
    }

    /**
     * Only undoes a pause that actually froze the items; afterwards a reschedule is requested so
     * scheduling is evaluated again after the pause.
     */
    public void resumeItems() {
        if (!frozen) {
            return;
        }

        frozen = false;
        suspended = false;
        if (playingItem != null) {
            playingItem.item.resume();
        }
        if (preparingItem != null) {
            preparingItem.item.resume();
        }

        // 重新触发调度
        requestSchedule(null, "resume");
    }

    /**
     * Setting a new switcher during a switch cancels the running switch on the old one, attaches
     * the new one, and re-runs scheduleSwitch so the transition can restart there. Clearing to
     * null leaves a running switch untouched.
     */
    public void setSwitcher(ItemSwitcher newSwitch) {
        if (switcher == newSwitch) {
            return;
        }

        if (newSwitch == null) {
            switcher = null;
            return;
        }

        if (switching) {
            cancelSwitch();
            switcher = newSwitch;
            switcher.attach(this);
            scheduleSwitch();
        } else {
            switcher = newSwitch;
            switcher.attach(this);
        }
    }

    /**
     * A start while suspended only lifts the suspension and resumes a started playing item.
     * Otherwise, from the stop state, it marks the player started, keeps the screen on, starts
     * every scheduler and queues the first reschedule unless a scheduler already requested one.
     */
    public void start() {
        assertInLoop();
        if (suspended) {
            suspended = false;
            if (playingItem != null && playingItem.item.getState() == PlayItem.STARTED) {
                playingItem.item.resume();
            }
            return;
        }

        if (state != 1) {
            return;
        }

        setState(2);

        container.setKeepScreenOn(true);

        for (PlayScheduler item : items) {
            item.start(this);
        }

        if (pendingScheduleTask != null) {
            return; // start过程中有scheduler请求了调度.
        }

        pendingScheduleTask = TaskFactory.create(scheduleInfoChangedKey, ItemPlayer.this);
        taskLoop.post(pendingScheduleTask);
        Logger2.warnFormat("player", "%s[%s]~ start: %s", "ItemPlayer", playerName, pendingScheduleTask);
    }

    /**
     * Does nothing when already stopped or frozen. For the three named item types the suspension
     * is dropped so a full stop follows; a suspended player only pauses its started item.
     */
    public void stop() {
        assertInLoop();
        if (state == 1) {
            return;
        }
        if (frozen) {
            return;
        }
        if (playingItem != null) {
            String name = playingItem.item.name;
            if ("PageImageItem".equals(name) || "PageVideoItem".equals(name) || "TorralixItem".equals(name)) {
                suspended = false;
            }
        }
        if (suspended) {
            if (playingItem != null && playingItem.item.getState() == PlayItem.STARTED) {
                playingItem.item.pause();
            }
            return;
        }

        setState(1);

        container.setKeepScreenOn(false);

        for (PlayScheduler item : items) {
            item.stop(this);
        }

        // Must come before releaseItem, which throws while switching.
        cancelSwitch();

        releaseItem(playingItem);
        playingItem = null;
        releaseItem(preparingItem);
        preparingItem = null;

        // Every timer and queued reschedule is dropped so nothing runs against the stopped player.
        cancelDelayCheck();
        cancelDelaySwitch();
        if (layoutTimeoutRunnable != null) {
            container.removeCallbacks(layoutTimeoutRunnable);
            layoutTimeoutRunnable = null;
        }
        cancelPendingSchedule();
    }

    public void addListener(Listener listener) {
        assertInLoop();
        listeners.add(listener);
    }

    /**
     * Appends each scheduler's log tag followed by its own play list, indented four spaces.
     */
    public void dumpPlayList(StringBuilder buf) {
        buf.append(playerName).append(" play list:\n");
        for (PlayScheduler item : items) {
            buf.append("  ").append(item.logTag).append(":\n");
            item.dumpPlayList(buf, "    ");
        }
    }

    public Context getContext() {
        return container.getContext();
    }

    public ItemSwitcher getSwitcher() {
        return switcher;
    }

    public String getName() {
        return playerName;
    }

    /**
     * 当前播放的项目, 可能为空
     */
    public ScheduleInfo getPlayingItem() {
        return playingItem;
    }

    /**
     * 可能正在准备的项目, 可能为空
     */
    public ScheduleInfo getPreparingItem() {
        return preparingItem;
    }

    public List getItemList() {
        return itemList;
    }

    public static interface Listener {
        /**
         * item的各种状态事件.
         */
        public void onItemState(ScheduleInfo info, int eventType, Object extra);

        /**
         * item的各种额外事件.
         */
        public void onItemExtra(ScheduleInfo info, int eventType, Object extra);
    }

    /**
     * Fans each event out to its own listeners, so a whole group can be registered as one
     * Listener.
     */
    public static class ListenerGroup implements Listener {
        private ObserverList listeners = new ObserverList();

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onItemState(ScheduleInfo info, int eventType, Object extra) {
            for (Listener item : (Iterable<Listener>) this.listeners) {
                item.onItemState(info, eventType, extra);
            }
        }

        @Override
        public void onItemExtra(ScheduleInfo info, int eventType, Object extra) {
            for (Listener item : (Iterable<Listener>) this.listeners) {
                item.onItemExtra(info, eventType, extra);
            }
        }
    }

    /**
     * No-op base, so a listener overrides only the callback it needs.
     */
    public static abstract class ListenerAdapter implements Listener {
        @Override
        public void onItemState(ScheduleInfo info, int eventType, Object extra) {
        }

        @Override
        public void onItemExtra(ScheduleInfo info, int eventType, Object extra) {
        }
    }

}
