/*
 * Drives page playback for one named player: it ranks a set of PageItem schedulers by array order,
 * decides which schedule info is preparing and which is playing, and relays state to a remote side
 * through PlayerCommandHandler. Schedule changes are coalesced: notifyScheduleChanged posts a
 * single task that runs onScheduleChanged, which picks the next item to prepare and may post a
 * delayed recheck. reschedulePrepare then decides whether a prepared item takes over now or after
 * a delayed switch task. Page events arrive through itemListener into onItemEvent, which forwards
 * them to the owning scheduler and promotes preparing to playing on start. Incoming messages are
 * forwarded to the TorralixPageScheduler playlist and the PageItemTask switch session, which
 * exists only after setPlayer has run.
 */
package ashy.earl.torralix_page.core;

import app.task.ActionKey;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.torralix_page.core.MessageCodec.MsgCacheStates;
import ashy.earl.torralix_page.core.MessageCodec.MsgCancelSwitch;
import ashy.earl.torralix_page.core.MessageCodec.MsgOkPlay;
import ashy.earl.torralix_page.core.MessageCodec.MsgPlayState;
import ashy.earl.torralix_page.core.MessageCodec.MsgPrepare;
import ashy.earl.torralix_page.core.MessageCodec.MsgStart;
import ashy.earl.torralix_page.core.MessageCodec.MsgStop;
import ashy.earl.torralix_page.core.MessageCodec.MsgSwitchPage;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.SwitchInfo;
import ashy.earl.player.TransitionPlayer;
import app.rensavel.ChannelManager;
import collection.LongSparseMap;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import device.DeviceCheck;
import rensavel.TorralixReporter;
import app.util3.TimeFormat;
import app.core.Logger2;
import app.page.PageVideoItem;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageItemPlayer {
    public final String playerName;

    /**
     * Last value passed to setOkPlay; repeated calls with the same value are ignored.
     */
    private boolean okPlay;


    /**
     * Reason sent with the indicator state; it is stored only when the indicator flips and is
     * resent on reconnect.
     */
    private String indicatorReason;

    /**
     * Lookup by scheduler name, filled in the constructor and used by createItem to route prepare
     * messages.
     */
    private final HashMap schedulersByName;
    /**
     * Item currently on screen; findItemInfo, the stop rules and getPlayingId all read it, and it
     * is null when nothing plays.
     */
    private PageItem.ScheduleInfo playingInfo;
    /**
     * Item chosen by onScheduleChanged to play next; advanceToPlaying moves it into playingInfo
     * and clears it.
     */
    private PageItem.ScheduleInfo preparingInfo;

    private boolean paused;
    private boolean indicatorOn;
    private final TorralixPageScheduler playlist;
    /**
     * Delayed recheck posted by onScheduleChanged for a time-based start or stop; it is replaced
     * on every pass.
     */
    private Task pendingCheckTask;
    /**
     * Delayed task posted by reschedulePrepare that re-runs it when a timed switch is due.
     */
    private Task pendingSwitchTask;
    /**
     * Non-null while a schedule-change pass is queued; it suppresses duplicate notifications and
     * several automatic advances until the pass runs.
     */
    private Task notifyTask;
    private final ChannelManager channel;
    private final PageServer sharedCache;
    private final PlayerCommandHandler messenger;

    /**
     * GroupPlayer instances keyed by page id, kept in sync by the listener's add and remove
     * callbacks and read by dispatchMessage.
     */
    private final SparseArray itemsById;
    /**
     * Schedulers in priority order; the first element gets the highest priority value in the
     * constructor.
     */
    private PageItem[] schedulers;
    private TransitionPlayer player;
    /**
     * Switch step registered with the TransitionPlayer; it stays null until setPlayer is called.
     */
    private PageItemTask switchSession;

    /**
     * Latest MsgCacheStates per resource, kept so they can be resent when a connection is made.
     */
    private final HashMap cacheInfos;
    private final TorralixReporter surfaceRegistry;
    private final TaskExecutor taskRunner;

    /**
     * Handler behind notifyScheduleChanged; the posted task runs one full onScheduleChanged pass
     * on this player.
     */
    private static final ActionKey scheduleChangedTask = new ActionKey(PageItemPlayer.class, "pageScheduleChanged") {
        @Override
        public Object invoke(Object targetObj, EventArgs args) {
            return handle((PageItemPlayer) targetObj, (EmptyEventArgs) args);
        }

        public Void handle(PageItemPlayer player, EmptyEventArgs args) {
            player.onScheduleChanged();
            return null;
        }
    };
    private final PagePlayer.PlayerListener itemListener = new PagePlayer.PlayerListener() {
        @Override
        public void onReadyPrepareNext(PagePlayer player) {
            PageItem scheduler = PageItemPlayer.this.findScheduler(player.pageName);
            if (scheduler != null) {
                scheduler.pageReadyPrepareNext();
                if (preparingInfo == null && notifyTask == null) {
                    notifyScheduleChanged(scheduler, "prepare-next-ready");
                }
            }
        }

        @Override
        public void onPlayerRemoved(GroupPlayer item) {
            itemsById.remove(item.pageId);
        }

        @Override
        public void onPlayerAdded(GroupPlayer item) {
            itemsById.put(item.pageId, item);
        }

        @Override
        public void onStateChanged(PagePlayer player, int state, String msg) {
            PageItemPlayer.this.onItemEvent(player, state, msg);
        }

        @Override
        public LongSparseMap buildPlayerData(GroupPlayer.GroupConfig config) {
            return null;
        }
    };

    public PageItemPlayer(String name, long screen, PageItem... schedule) {
        // On the main screen the shared page manager is used; on other screens the page subsystem
        // registered for that screen is looked up.
        this(name, screen, ScreenSubsystemRegistry.isMainScreen(screen) ? TorralixPageManager.getInstance() : (TorralixPageManager) ScreenSubsystemRegistry.getInstance().getSubSystem(screen, ScreenSubsystemRegistry.SubSystem.page), schedule);
    }

    /**
     * Runs when the delayed switch fires: the task reference is dropped first, so the new pass can
     * post a fresh one.
     */
    private void clearPendingSwitch() {
        this.pendingSwitchTask = null;
        this.reschedulePrepare();
    }

    /**
     * Stops the page only in states 2 to 7 and 9; pages in other states, including 1 and 8, are
     * left untouched.
     */
    private void releaseItem(PageItem.ScheduleInfo preparingInfo) {
        if (preparingInfo == null) return;
        switch (preparingInfo.page.getState()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                preparingInfo.page.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the playing item before the preparing one, so a page held in both places resolves to
     * playing; any other page throws.
     */
    private PageItem.ScheduleInfo findItemInfo(PagePlayer page) {
        PageItem.ScheduleInfo info;
        if (playingInfo != null && playingInfo.page == page) {
            info = playingInfo;
        } else if (preparingInfo == null || preparingInfo.page != page) {
            throw new IllegalStateException("Page not playing or preparing:" + page);
        } else {
            info = preparingInfo;
        }
        return info;
    }

    /**
     * Linear search by exact name; pageName must not be null because equals is called on it.
     */
    private PageItem findScheduler(String pageName) {
        if (schedulers == null) {
            return null;
        }
        for (PageItem scheduler : schedulers) {
            if (pageName.equals(scheduler.name)) {
                return scheduler;
            }
        }
        return null;
    }

    /**
     * Selects the next item to prepare and posts a recheck for the earliest pending time. It first
     * decides whether the current item may be replaced, then walks the schedulers from highest to
     * lowest priority.
     */
    private void onScheduleChanged() {
        // Long.MAX_VALUE means no timed recheck is needed.
        long tryPlay = Long.MAX_VALUE;
        int curPriority;
        boolean shouldStopPlay;
        long now = SystemClock.elapsedRealtime();
        if (playingInfo != null) {
            curPriority = playingInfo.schedule.priority;
            // stopAt 2 always allows a stop, stopAt 1 depends on the page state, stopAt 4 depends
            // on stopAtTime, and any other value keeps the item playing.
            switch (playingInfo.stopAt) {
                case 2:
                    shouldStopPlay = true;
                    break;
                case 1:
                    int playingState = playingInfo.page.getState();
                    switch (playingState) {
                        case 7:
                        case 8:
                        case 9:
                            shouldStopPlay = true;
                            break;
                        case 3:
                        case 6:
                            // In states 3 and 6 the item may be replaced only once its page
                            // reports the next item prepared.
                            shouldStopPlay = playingInfo.page.isNextPrepared();
                            break;
                        default:
                            shouldStopPlay = false;
                            break;
                    }
                    break;
                case 4:
                    // The check is placed 4000 ms before the stop time: with stopAtTime = now +
                    // 10000, tryPlay is now + 6000, so shouldStopPlay is false and a recheck is
                    // posted after 6000 ms.
                    tryPlay = playingInfo.stopAtTime - 4000L;
                    if (tryPlay <= now) {
                        shouldStopPlay = true;
                    } else {
                        shouldStopPlay = false;
                    }
                    break;
                default:
                    shouldStopPlay = false;
                    break;
            }
        } else {
            // With nothing playing, any scheduler may take over and curPriority is below every
            // assigned priority, which are all at least 1.
            curPriority = -1;
            shouldStopPlay = true;
        }
        PageItem.ScheduleInfo nextPlay = null;
        for (PageItem scheduler : schedulers) {
            PageItem.ScheduleInfo curPlay = scheduler.getPlayingInfo();
            // Only one item may be playing across all schedulers, and it must be the one this
            // player tracks.
            if (curPlay != null && curPlay != playingInfo) {
                throw new IllegalStateException("Should not have two playing item:" + playingInfo + " and " + curPlay);
            }
            // Once a higher-ranked scheduler has supplied the next item, every lower-ranked one is
            // told it may not play.
            if (nextPlay != null) {
                scheduler.okPlayChanged(false);
            } else {
                PageItem.ScheduleInfo nextScheduler = scheduler.getPreparingInfo();
                if (nextScheduler == null) {
                    // A lower-priority scheduler is granted play only when the current item may
                    // stop. Otherwise a scheduler not yet allowed is granted, which may make it
                    // produce a preparing item.
                    if (curPriority > scheduler.priority) {
                        if (shouldStopPlay) {
                            scheduler.okPlayChanged(true);
                            nextScheduler = scheduler.getPreparingInfo();
                        }
                    } else if (!scheduler.isOkToPlay()) {
                        scheduler.okPlayChanged(true);
                        nextScheduler = scheduler.getPreparingInfo();
                    }
                }
                if (nextScheduler != null) {
                    scheduler.okPlayChanged(true);
                    long startAt;
                    switch (nextScheduler.startAt) {
                        case 1:
                            // curPlay is this scheduler's own playing info, so startAt 1 waits
                            // until this scheduler plays nothing or the current item may stop.
                            if (curPlay == null || shouldStopPlay) {
                                nextPlay = nextScheduler;
                            }
                            break;
                        case 2:
                            nextPlay = nextScheduler;
                            break;
                        case 3:
                            throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + nextScheduler);
                        case 4:
                            // A timed start is also taken 4000 ms early. If that moment is still
                            // ahead, the earliest such moment becomes the recheck time; otherwise
                            // the item is chosen now.
                            startAt = nextScheduler.startAtTime - 4000L;
                            if (startAt > now) {
                                if (tryPlay == Long.MAX_VALUE || tryPlay > startAt) {
                                    tryPlay = startAt;
                                }
                            } else {
                                nextPlay = nextScheduler;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.verboseFormat("page", "%s[%s]~ pageScheduleChanged--------------------------------", "PageItemPlayer", this.playerName);
            Logger2.verboseFormat("page", "%s~ pause play:  %b", "PageItemPlayer", this.paused);
            Logger2.verboseFormat("page", "%s~ playing:     %s", "PageItemPlayer", PageItem.ScheduleInfo.describeInfo(this.playingInfo));
            Logger2.verboseFormat("page", "%s~ prepare:     %s", "PageItemPlayer", PageItem.ScheduleInfo.describeInfo(this.preparingInfo));
            Logger2.verboseFormat("page", "%s~ new prepare: %s", "PageItemPlayer", PageItem.ScheduleInfo.describeInfo(nextPlay));
            Logger2.verboseFormat("page", "%s~ check again: %s", "PageItemPlayer", tryPlay == Long.MAX_VALUE ? "nocheck" : TimeFormat.formatLocalTime(tryPlay));
        }
        // While paused, both pages are stopped but both infos are kept, so unpausing triggers a
        // fresh pass over the same items.
        if (this.paused) {
            this.releaseItem(preparingInfo);
            this.releaseItem(playingInfo);
            this.notifyTask = null;
            return;
        }
        // The old preparing item is stopped only when a different item replaces it; selecting the
        // same item again leaves it running.
        if (preparingInfo != nextPlay) {
            this.releaseItem(preparingInfo);
            preparingInfo = nextPlay;
            // Only a page in state 1 is started, and the playing page is released first.
            if (nextPlay != null && nextPlay.page.getState() == 1) {
                if (playingInfo != null) {
                    playingInfo.page.release();
                }
                nextPlay.page.start();
            }
        }
        // Any earlier recheck is cancelled so that at most one is pending, aimed at the earliest
        // time found in this pass.
        this.cancelScheduleTask();
        if (tryPlay != Long.MAX_VALUE) {
            this.pendingCheckTask = TaskFactory.bindArg(delayCheckTask, this)
                    .build();
            this.taskRunner.postDelayed((ScheduledTask) this.pendingCheckTask, tryPlay - now);
        }
        // Cleared before reschedulePrepare because its automatic advance only runs when no pass is
        // queued.
        this.notifyTask = null;
        this.reschedulePrepare();
    }

    /**
     * Routes a page state event to the scheduler owning that page; findItemInfo throws for a page
     * that is neither playing nor preparing.
     */
    private void onItemEvent(PagePlayer page, int event, String arg) {
        PagePlayer player = page;
        PageItem.ScheduleInfo pageInfo = findItemInfo(player);
        switch (event) {
            case 7: {
                // Event 7 reports an error to the scheduler. If the scheduler neither queued a
                // pass nor left a new preparing item, the omission is logged.
                pageInfo.schedule.pageError(pageInfo, PlayError.ofType(PlayError.TYPE_PAGE_ERROR).message(arg).build());
                this.reschedulePrepare();
                if (this.notifyTask == null) {
                    if (pageInfo == playingInfo && preparingInfo == null) {
                        if (Logger2.isLoggable("page", Log.ERROR)) {
                            Logger2.errorFormat("page", "%s[%s]~ playing item[%s] error but its scheduler[%s] not handle this!!!", "PageItemPlayer", this.playerName, PagePlayer.describe(player), pageInfo.schedule);
                        }
                    } else if (pageInfo == preparingInfo && Logger2.isLoggable("page", Log.ERROR)) {
                        Logger2.errorFormat("page", "%s[%s]~ preparing item[%s] error but its scheduler[%s] not handle this!!!", "PageItemPlayer", this.playerName, PagePlayer.describe(player), pageInfo.schedule);
                    }
                }
                break;
            }
            case 2: {
                // Preparing (event 2) and prepared (event 3) events are only valid for the current
                // preparing item.
                if (pageInfo != preparingInfo) {
                    throw new IllegalStateException("Non-preparing item preparing, preparing:" + preparingInfo + " vs " + pageInfo);
                }
                pageInfo.schedule.pagePreparing(pageInfo);
                break;
            }
            case 3: {
                if (pageInfo != preparingInfo) {
                    throw new IllegalStateException("Non-preparing item prepared, preparing:" + preparingInfo + " vs " + pageInfo);
                }
                pageInfo.schedule.pagePrepared(pageInfo);
                // A finished prepare may allow an immediate or timed switch, so the switch
                // decision is re-run before asking for the next item to prepare.
                this.reschedulePrepare();
                if (preparingInfo == null && notifyTask == null) {
                    notifyScheduleChanged(pageInfo.schedule, "prepared-do-next-prepare");
                }
                break;
            }
            case 6: {
                // Event 6 means the preparing page has started, so it is promoted to playing
                // before the check; the check then fails if a different page started.
                this.advanceToPlaying();
                if (pageInfo != playingInfo) {
                    throw new IllegalStateException("Non-playing item start, playing:" + playingInfo + " vs " + pageInfo);
                }
                pageInfo.schedule.pageStart(pageInfo);
                // The start is reported with the item id and duration; event 8 reports the end for
                // the same id.
                this.surfaceRegistry.markPageStart(pageInfo.item.id, pageInfo.item.duration);
                break;
            }
            case 9: {
                if (pageInfo != playingInfo) {
                    throw new IllegalStateException("Non-playing item play end, playing:" + playingInfo + " vs " + pageInfo);
                }
                pageInfo.schedule.pagePlayEnd(pageInfo);
                this.reschedulePrepare();
                // If the scheduler did not react to the play end, stopAt 1 forces an immediate
                // stop, and other stop modes ask the scheduler to recompute its info.
                if (notifyTask == null && preparingInfo == null && pageInfo == playingInfo) {
                    if (pageInfo.stopAt == 1) {
                        if (Logger2.isLoggable("page", Log.ERROR)) {
                            Logger2.errorFormat("page", "%s[%s]~ item[%s] play end but its scheduler[%s] not handle this!!!", "PageItemPlayer", this.playerName, PagePlayer.describe(player), pageInfo.schedule);
                        }
                        pageInfo.schedule.postStopPlayNow("play-end-unhandled");
                    } else {
                        pageInfo.schedule.scheduleInfoChanged("play-end");
                    }
                }
                break;
            }
            case 8: {
                pageInfo.schedule.pageStop(pageInfo);
                this.surfaceRegistry.reportPageEnd(pageInfo.item.id);
                break;
            }
        }
    }

    /**
     * Stops the old playing page and promotes the preparing info; with nothing preparing, playing
     * becomes null. Unless a pass is already queued, it checks whether the new item should already
     * be replaced.
     */
    private void advanceToPlaying() {
        this.releaseItem(playingInfo);
        playingInfo = preparingInfo;
        preparingInfo = null;
        if (playingInfo != null) {
            if (notifyTask != null) {
                return;
            }
            boolean needResched = false;
            // Same stop rules as reschedulePrepare: stopAt 2 always, stopAt 1 in states 3, 7, 8 or
            // 9, stopAt 4 once stopAtTime has passed.
            switch (playingInfo.stopAt) {
                case 2:
                    needResched = true;
                    break;
                case 1:
                    int playingState = playingInfo.page.getState();
                    switch (playingState) {
                        case 7:
                        case 9:
                        case 8:
                        case 3:
                            needResched = true;
                            break;
                    }
                    break;
                case 4:
                    needResched = playingInfo.stopAtTime <= SystemClock.elapsedRealtime();
                    break;
            }
            if (needResched) {
                notifyScheduleChanged(playingInfo.schedule, "stop-need-reschedule");
            }
        }
    }

    /**
     * With an item preparing, its page is asked to prepare with a null argument; with none, the
     * playing item is released and playing becomes null.
     */
    private void advanceToNext() {
        if (preparingInfo != null) {
            preparingInfo.page.prepare(null);
        } else if (playingInfo != null) {
            advanceToPlaying();
        }
    }

    /**
     * Decides whether the prepared item should replace the playing one now, later through
     * pendingSwitchTask, or not yet. Unlike onScheduleChanged, stopAt 4 uses the exact stopAtTime,
     * and state 3 counts as stoppable without checking the next prepare.
     */
    private void reschedulePrepare() {
        long canChange = Long.MAX_VALUE;
        int curPriority;
        boolean shouldStopPlay;
        // Every call drops the previous switch timer, so at most one is pending.
        this.cancelSwitchTask();
        long now = SystemClock.elapsedRealtime();
        if (playingInfo != null) {
            curPriority = playingInfo.schedule.priority;
            switch (playingInfo.stopAt) {
                case 2:
                    shouldStopPlay = true;
                    break;
                case 1:
                    int playingState = playingInfo.page.getState();
                    switch (playingState) {
                        case 7:
                        case 9:
                        case 8:
                        case 3:
                            shouldStopPlay = true;
                            break;
                        default:
                            shouldStopPlay = false;
                            break;
                    }
                    break;
                case 4:
                    // canChange keeps the stop time so that a timed start can be pulled forward to
                    // it.
                    canChange = playingInfo.stopAtTime;
                    shouldStopPlay = canChange <= now;
                    break;
                default:
                    shouldStopPlay = false;
                    break;
            }
        } else {
            curPriority = -1;
            shouldStopPlay = true;
        }
        if (preparingInfo == null) {
            // With nothing preparing, a stoppable item is ended right away, unless a queued pass
            // may still pick a successor.
            if (shouldStopPlay && notifyTask == null) {
                advanceToNext();
            }
        } else if (preparingInfo.page.getState() != 3) {
            // not prepare finish
        } else {
            long nextChange = canChange;
            switch (preparingInfo.startAt) {
                case 1:
                    if (shouldStopPlay) {
                        advanceToNext();
                    }
                    break;
                case 2:
                    // An immediate start also wins when its scheduler ranks at or above the
                    // current one; with nothing playing curPriority is -1, so it always advances.
                    if (shouldStopPlay || preparingInfo.schedule.priority >= curPriority) {
                        advanceToNext();
                    }
                    break;
                case 3:
                    throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + preparingInfo);
                case 4:
                    // When the current item stops at or after the timed start, the switch is moved
                    // ahead of startAtTime by the transition end time. Otherwise the earlier stop
                    // time is used: with stopAtTime = now + 2000 and startAtTime = now + 8000, the
                    // switch task is posted after 2000 ms.
                    if (nextChange == Long.MAX_VALUE || nextChange >= preparingInfo.startAtTime) {
                        // switch ahead of the start time, 300ms earlier still while the current page is done
                        nextChange = preparingInfo.startAtTime - GroupPlayer.alphaSwitchInfo.endTime;
                        if (preparingInfo.page.isCurrentDone()) {
                            nextChange -= 300;
                        }
                    }
                    if (nextChange <= now || (shouldStopPlay && playingInfo != null)) {
                        advanceToNext();
                    } else {
                        this.pendingSwitchTask = TaskFactory.bind(delaySwitchTask, this).build();
                        this.taskRunner.postDelayed((ScheduledTask) this.pendingSwitchTask, nextChange - now);
                    }
                    break;
            }
        }
    }

    /**
     * Both cancel helpers do nothing when no task is pending.
     */
    private void cancelScheduleTask() {
        if (this.pendingCheckTask != null) {
            this.pendingCheckTask.cancel();
            this.pendingCheckTask = null;
        }
    }

    private void cancelSwitchTask() {
        if (this.pendingSwitchTask != null) {
            this.pendingSwitchTask.cancel();
            this.pendingSwitchTask = null;
        }
    }

    /**
     * Handler for the delayed recheck; it reads the event data as the reason string that
     * onDelayCheck logs.
     */
    private static final AsyncMethod delayCheckTask = new AsyncMethod(PageItemPlayer.class, "delayCheck") {
        @Override
        public Object invoke(Object targetObj, EventArgs args) {
            return handle((PageItemPlayer) targetObj, (DataEventArgs) args);
        }

        public Void handle(PageItemPlayer player, DataEventArgs args) {
            player.onDelayCheck((String) args.data);
            return null;
        }
    };
    private static final ActionKey delaySwitchTask = new ActionKey(PageItemPlayer.class, "delaySwitch") {
        @Override
        public Object invoke(Object targetObj, EventArgs args) {
            return handle((PageItemPlayer) targetObj, (EmptyEventArgs) args);
        }

        public Void handle(PageItemPlayer player, EmptyEventArgs args) {
            player.clearPendingSwitch();
            return null;
        }
    };

    /**
     * Any queued notification is cancelled, because this direct pass replaces it and then clears
     * notifyTask itself.
     */
    private void onDelayCheck(String msg) {
        this.pendingCheckTask = null;
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.debugFormat("page", "%s[%s]~  delayCheck, reason:%s", "PageItemPlayer", this.playerName, msg);
        }
        if (this.notifyTask != null) {
            this.notifyTask.cancel();
        }
        this.onScheduleChanged();
    }

    /**
     * Writes one "name - logTag" line per scheduler, followed by that scheduler's playlist
     * indented by one space.
     */
    public void dumpSchedulers(StringBuilder ret) {
        if (this.schedulers == null) {
            ret.append("No schedulers!!!");
            return;
        }
        PageItem[] pageItems = this.schedulers;
        for (PageItem s : pageItems) {
            ret.append(s.name);
            ret.append(" - ");
            ret.append(s.logTag);
            ret.append("\n");
            s.dumpPlayList(ret, " ");
        }
    }

    Map getCacheInfos() {
        return this.cacheInfos;
    }

    PagePlayer.PlayerListener getItemListener() {
        return this.itemListener;
    }

    public TorralixPageScheduler getPlaylist() {
        return this.playlist;
    }

    /**
     * -1 when nothing is playing.
     */
    long getPlayingId() {
        return playingInfo == null ? -1 : playingInfo.item.id;
    }

    /**
     * Returns null when there are no schedulers; createItem puts this list in its error reply.
     */
    List getSchedulerNames() {
        if (schedulers == null) {
            return null;
        }
        List l = new ArrayList(schedulers.length);
        for (PageItem p : schedulers) {
            l.add(p.name);
        }
        return l;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Coalesces requests: while a pass is queued, later calls only return, so many events in one
     * turn cause a single onScheduleChanged. The scheduler argument may be null and is used only
     * for logging.
     */
    void notifyScheduleChanged(PageItem scheduler, String reason) {
        if (this.notifyTask != null) {
            return;
        }
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.debugFormat("page", "%s[%s]~  notify schedule change by %s, reason:%s", "PageItemPlayer", this.playerName, scheduler == null ? null : scheduler.logTag, reason);
        }
        this.notifyTask = TaskFactory.bind(scheduleChangedTask, this).build();
        this.taskRunner.post((ScheduledTask) this.notifyTask);
    }

    /**
     * Revoking play tells every scheduler, stops both pages and forgets them. Granting only queues
     * a pass, which picks the items again.
     */
    void setOkPlay(boolean yes) {
        if (this.okPlay == yes) {
            return;
        }
        Logger2.debugFormat("page", "%s[%s]~ okPlayChanged: %b", "PageItemPlayer", this.playerName, yes);
        this.okPlay = yes;
        PageItem[] pageItems = this.schedulers;
        for (PageItem p : pageItems) {
            p.okPlayChanged(yes);
        }
        if (!yes) {
            this.releaseItem(playingInfo);
            playingInfo = null;
            this.releaseItem(preparingInfo);
            preparingInfo = null;
        } else {
            this.notifyScheduleChanged(null, "okPlay");
        }
    }

    /**
     * Only a change queues a pass; that pass stops the pages while paused or resumes normal
     * selection.
     */
    public void setPaused(boolean yes) {
        if (this.paused == yes) {
            return;
        }
        this.paused = yes;
        Logger2.debug("PageItemPlayer", "pausePlay: " + yes);
        this.notifyScheduleChanged(null, "pause-play-" + yes);
    }

    /**
     * The switch step is removed from the previous player before a new PageItemTask is bound to
     * the playlist and the new player.
     */
    public void setPlayer(TransitionPlayer player) {
        if (this.player != null) {
            this.player.removeStep(this.switchSession);
        }
        this.switchSession = new PageItemTask(this.playlist, player);
        this.switchSession.setItemPlayer(this);
        player.addStep(this.switchSession);
        this.player = player;
    }

    /**
     * Only the first scheduler whose name matches the resource is told; TextUtils.equals lets a
     * null resource match only a null name.
     */
    void onCacheChanged(String resource) {
        PageItem[] pageItems = this.schedulers;
        for (PageItem p : pageItems) {
            if (TextUtils.equals(resource, p.name)) {
                p.cacheChanged();
                return;
            }
        }
    }

    /**
     * Stores and sends a new state only when the cache list differs. The state is stored even when
     * the handler is not in front, so onConnectionChanged can send it later.
     */
    void updateCache(String resource, List caches) {
        MsgCacheStates info = (MsgCacheStates) this.cacheInfos.get(resource);
        if (info == null || !java.util.Objects.equals(info.cache, caches)) {
            info = new MsgCacheStates(this.playerName, resource, caches);
            this.cacheInfos.put(resource, info);
            if (this.messenger.isInFront()) {
                this.messenger.sendMessage(51, info);
            }
        }
    }

    /**
     * Messages for any session other than the current switch session are ignored.
     */
    void onSessionReady(MsgCancelSwitch m) {
        if (this.switchSession.getIndex() != m.session) {
            return;
        }
        this.switchSession.cancel();
    }

    /**
     * The report methods send a code 54 MsgPlayState only when the handler is in front and the
     * session is not -1; otherwise nothing is sent.
     */
    void reportError(int session, String reason) {
        if (this.messenger.isInFront() && session != -1) {
            MsgPlayState state = new MsgPlayState(this.playerName, session, "error", reason);
            this.messenger.sendMessage(54, state);
        }
    }

    void reportPostPrepared(int session) {
        if (this.messenger.isInFront() && session != -1) {
            MsgPlayState state = new MsgPlayState(this.playerName, session, "post-prepared", null);
            this.messenger.sendMessage(54, state);
        }
    }

    /**
     * A prepared report carries "need-post-prepare" as its detail when a post-prepare step
     * follows, and no detail otherwise.
     */
    void reportPrepared(int id, boolean postPrepare) {
        if (this.messenger.isInFront() && id != -1) {
            String status;
            if (postPrepare) {
                status = "need-post-prepare";
            } else {
                status = null;
            }
            MsgPlayState state = new MsgPlayState(this.playerName, id, "prepared", status);
            this.messenger.sendMessage(54, state);
        }
    }

    void reportRelease(int session) {
        if (this.messenger.isInFront() && session != -1) {
            MsgPlayState state = new MsgPlayState(this.playerName, session, "release", null);
            this.messenger.sendMessage(54, state);
        }
    }

    void reportSwitched(int session) {
        if (this.messenger.isInFront() && session != -1) {
            MsgPlayState state = new MsgPlayState(this.playerName, session, "switched", null);
            this.messenger.sendMessage(54, state);
        }
    }

    /**
     * Sends code 52 only on a change while in front; the stored value is resent on the next
     * connect.
     */
    void setIndicator(boolean ok, String reason) {
        if (this.indicatorOn == ok) {
            return;
        }
        this.indicatorOn = ok;
        this.indicatorReason = reason;
        if (!this.messenger.isInFront()) {
            return;
        }
        MsgOkPlay message = new MsgOkPlay(this.playerName, ok, reason);
        this.messenger.sendMessage(52, message);
    }

    /**
     * Priorities count down from the scheduler count: with three schedulers the first gets 3, the
     * second 2 and the last 1, so earlier entries outrank later ones.
     */
    public PageItemPlayer(String playerName, long screen, TorralixPageManager server, PageItem... schedulers) {
        this.schedulersByName = new HashMap();
        this.itemsById = new SparseArray();
        this.indicatorOn = false;
        this.cacheInfos = new HashMap();
        this.surfaceRegistry = TorralixReporter.getSharedInstance();
        this.playerName = playerName;
        this.channel = ScreenSubsystemRegistry.isMainScreen(screen) ? ChannelManager.getInstance() : (ChannelManager) ScreenSubsystemRegistry.getInstance().getSubSystem(screen, ScreenSubsystemRegistry.SubSystem.channel);
        this.taskRunner = TaskExecutor.current();
        this.playlist = new TorralixPageScheduler();
        this.sharedCache = server.getListener();
        this.messenger = server.getCacheController();
        // The playlist gets a back reference here, before any scheduler is set up.
        this.playlist.setPageScheduler(this);
        this.schedulers = schedulers;
        int p = schedulers.length;
        for (PageItem scheduler : schedulers) {
            this.schedulersByName.put(scheduler.name, scheduler);
            scheduler.priority = p;
            scheduler.setup(this.sharedCache, this.messenger, this);
            p--;
        }
    }


    /**
     * Returns false when no GroupPlayer with that session id is registered, so the caller can
     * handle the message otherwise.
     */
    boolean dispatchMessage(ChannelManager.ClientInfo2 client, MsgPlayState state) {
        GroupPlayer play = (GroupPlayer) this.itemsById.get(state.session);
        if (play == null) {
            return false;
        }
        play.onPlayStateChanged(client, state);
        return true;
    }

    /**
     * Replies with an error when the scheduler is unknown or cannot build the item. Otherwise it
     * tags the item with the session, reports "preparing" and hands the item to the playlist.
     */
    void createItem(MsgPrepare m) {
        PageItem scheduler = (PageItem) this.schedulersByName.get(m.scheduler);
        if (scheduler == null) {
            MsgPlayState state = new MsgPlayState(this.playerName, m.session, "error", "Can't find scheduler[" + m.scheduler + "], support is:" + this.getSchedulerNames());
            this.messenger.sendMessage(54, state);
            return;
        }
        PlayItem item = scheduler.onCreateItem(m.type, m.id, m.initData);
        if (item == null) {
            MsgPlayState state = new MsgPlayState(this.playerName, m.session, "error", "Can't find play item for " + m + " in scheduler[" + scheduler.name + "]!");
            this.messenger.sendMessage(54, state);
            return;
        }
        item.setTag(m.session);
        MsgPlayState info = new MsgPlayState(this.playerName, m.session, "preparing", null);
        this.messenger.sendMessage(54, info);
        this.playlist.prepareItem(item);
    }

    /**
     * A disconnect stops all playlist sessions and finishes the switch step. A connect resends the
     * indicator state and every stored cache state.
     */
    void onConnectionChanged(boolean connect1) {
        if (!connect1) {
            this.playlist.stopAll();
            this.switchSession.finish();
            return;
        }
        MsgOkPlay ok = new MsgOkPlay(this.playerName, this.indicatorOn, this.indicatorReason);
        this.messenger.sendMessage(52, ok);
        for (MsgCacheStates info : (Collection<MsgCacheStates>) this.cacheInfos.values()) {
            this.messenger.sendMessage(51, info);
        }
    }

    void onItemAdded(MsgStart start) {
        this.playlist.startSession(start.session, start.ntpTime);
    }

    void onItemRemoved(MsgStop s) {
        this.playlist.stopSession(s.session);
    }

    /**
     * A session that differs from the waiting switch session is refused with an error reply.
     */
    void onSwitchSession(MsgSwitchPage m) {
        if (this.switchSession.getIndex() != m.session) {
            MsgPlayState state = new MsgPlayState(this.playerName, m.session, "error", "switch session is not match last wait switch session: " + m.session + " vs " + this.switchSession.getIndex());
            this.messenger.sendMessage(54, state);
            return;
        }
        // easing is the delay in ms from now until the remote start time, mapped to local elapsed
        // time; a start that maps to 1500 ms ahead gives 1500, a past start gives a negative
        // value.
        long easing = this.channel.getSyncStats().toLocalTime(m.startNtpTime) - SystemClock.elapsedRealtime();
        ScheduleInfo fromItem = this.switchSession.getFrom();
        ScheduleInfo nextItem = this.switchSession.getTo();
        // The switch is run as a full switch only when a next item exists and the outgoing item is
        // absent or a video item.
        boolean inDoSwitch = (fromItem == null || (fromItem.item instanceof PageVideoItem)) & (nextItem != null);
        // Video to video on a device that is not low end uses a fixed 10 ms switch; every other
        // case uses the duration from the message.
        if (fromItem != null
                && (fromItem.item instanceof PageVideoItem)
                && nextItem != null
                && (nextItem.item instanceof PageVideoItem)
                && !DeviceCheck.isLowEnd()) {
            this.switchSession.run(inDoSwitch, new SwitchInfo(1, 10L), easing);
        } else {
            Log.e("ddd", "switch...." + easing);
            this.switchSession.run(inDoSwitch, new SwitchInfo(1, m.duration), easing);
        }
    }
}
