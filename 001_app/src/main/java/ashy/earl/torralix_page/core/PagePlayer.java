/*
 * Plays one page as a timed sequence of tile groups, each driven by its own GroupPlayer.
 * buildGroups cuts every tile's repeating sections into groups keyed by start offset. start()
 * prepares the first group, the owner's prepare() switches it in, and onSwitched then starts the
 * page clock and posts delayed tasks for page end, readying the next page and preparing the
 * following group. Later groups are prepared ahead of their start and switched in by onPrepared or
 * onDelaySwitch. Callbacks and delayed tasks all update shared fields such as state, groupIndex,
 * players and the four task handles, and state changes go to the PlayerListener.
 */
package ashy.earl.torralix_page.core;

import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import android.os.SystemClock;
import android.util.Log;

import app.core.Logger2;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import collection.LongSparseMap;
import torralix.TorralixPlayList.PlayPage;
import torralix.TorralixPlayList.PlayTile;
import torralix.TorralixPlayList.SectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class PagePlayer implements GroupPlayer.GroupPlayerListener {
    private static final String TAG_PAGE = "page";
    /**
     * Lead time before page end at which nextPrepared is set and the listener is asked to prepare
     * the next page.
     */
    private static final long READY_NEXT_ELAPSE = 4000L;
    /**
     * Lead time before a group's start offset at which its GroupPlayer is created and prepared.
     */
    private static final long PREPARE_NEXT_ELAPSE = 4000L;
    /**
     * In buildGroups, no section is placed at an offset that falls within this margin of the page
     * end.
     */
    private static final long PLAY_PAGE_SHIFT_ELAPSED = 1500L;

    /**
     * Page states; their names are looked up through GroupPlayer.stateName when logging.
     */
    private static final int STATE_NEW = 1;
    private static final int STATE_INIT = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_PAGE_WAITING = 4;
    private static final int STATE_PAGE_PLAYING = 6;
    private static final int STATE_FAILED = 7;
    private static final int STATE_STOPPED = 8;
    private static final int STATE_COMPLETED = 9;

    /**
     * Each ActionKey adapts one delayed task: invoke casts the bound target to PagePlayer and
     * calls the matching static runner, which forwards to the instance method.
     */
    private static final ActionKey RA_nextPlayTask = new ActionKey(PagePlayer.class, "doNextPlayTask") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return runNextPlayTask((PagePlayer) target, (EmptyEventArgs) args);
        }

        public Void runNextPlayTask(PagePlayer player, EmptyEventArgs args) {
            PagePlayer.runNextPlay(player);
            return null;
        }
    };
    private static final ActionKey RA_delaySwitchTask = new ActionKey(PagePlayer.class, "doDelaySwitch") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return runDelaySwitchTask((PagePlayer) target, (EmptyEventArgs) args);
        }

        public Void runDelaySwitchTask(PagePlayer player, EmptyEventArgs args) {
            PagePlayer.runDelaySwitch(player);
            return null;
        }
    };
    private static final ActionKey RA_playEndTask = new ActionKey(PagePlayer.class, "doPlayEnd") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return runPlayEndTask((PagePlayer) target, (EmptyEventArgs) args);
        }

        public Void runPlayEndTask(PagePlayer player, EmptyEventArgs args) {
            PagePlayer.runPlayEnd(player);
            return null;
        }
    };
    private static final ActionKey RA_readyPrepareTask = new ActionKey(PagePlayer.class, "doReadyPrepareNext") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return runReadyPrepareTask((PagePlayer) target, (EmptyEventArgs) args);
        }

        public Void runReadyPrepareTask(PagePlayer player, EmptyEventArgs args) {
            PagePlayer.runReadyPrepare(player);
            return null;
        }
    };
    final String pageTag, pageName;
    /**
     * Shared across instances and pre-incremented in the constructor, so the first PagePlayer gets
     * id 1.
     */
    private static int nextId;

    private final HashMap<String, Object> extras;
    private final PageServer resources;
    private final List<GroupPlayer.GroupConfig> groups;
    private final PlayerListener listener;
    private final PlayPage pageData;
    /**
     * Moves NEW to INIT in start, to READY when the first group is prepared, to PAGE_WAITING in
     * prepare, to PAGE_PLAYING when it switches in, then COMPLETED; FAILED comes from a group
     * error and STOPPED from stop.
     */
    private int state = STATE_NEW;

    final int id;
    private GroupPlayer currentPlayer;
    /**
     * Index in groups of currentPlayer; set to 0 by start and only incremented afterwards, never
     * past groups.size() - 1.
     */
    private int groupIndex;
    /**
     * Each runner clears its own handle before doing its work, so a later cancel never acts on a
     * task that already ran.
     */
    private Task nextPlayHandle;
    private Task delaySwitchHandle;
    private Task playEndHandle;
    private Task readyPrepareHandle;
    /**
     * Once set by release, playNextGroup and onSwitched stop creating or scheduling further
     * groups.
     */
    private boolean released;
    /**
     * Captured at construction; every delayed task of this page is posted to this executor.
     */
    private final TaskExecutor scheduler = TaskExecutor.current();
    private Timeline timeline = new Timeline();
    /**
     * Set when the page is within READY_NEXT_ELAPSE of its end or its last group has ended; read
     * through isNextPrepared.
     */
    private boolean nextPrepared;
    /**
     * Group players created and not yet reported stopped; callbacks from any other player are
     * logged and dropped.
     */
    private List<GroupPlayer> players = new ArrayList<>();

    public interface PlayerListener {
        LongSparseMap buildPlayerData(GroupPlayer.GroupConfig config);

        void onReadyPrepareNext(PagePlayer player);
        void onStateChanged(PagePlayer player, int newState, String reason);

        void onPlayerAdded(GroupPlayer player);
        void onPlayerRemoved(GroupPlayer player);
    }

    PagePlayer(String pageTag, String pageName, PlayPage pageInfo, HashMap<String, Object> extras,
               PageServer controller, PlayerListener listener) {
        this.pageTag = pageTag;
        this.pageName = pageName;
        this.extras = extras;
        pageData = pageInfo;
        resources = controller;
        // buildGroups returns null for a missing, empty or zero-duration page or a tile without
        // sections, and the constructor turns that into an exception.
        groups = buildGroups(pageInfo);
        this.listener = listener;
        if (groups == null) {
            throw new IllegalArgumentException("Page data error!");
        }
        id = ++nextId;
    }

    /**
     * Static entry points that the ActionKey adapters call when a posted task fires.
     */
    static void runDelaySwitch(PagePlayer player) {
        player.onDelaySwitch();
    }

    static void runNextPlay(PagePlayer player) {
        player.playNextGroup();
    }

    static void runPlayEnd(PagePlayer player) {
        player.onPlayEnd();
    }

    static void runReadyPrepare(PagePlayer player) {
        player.onReadyPrepare();
    }

    /**
     * These cancel helpers do nothing when no task is pending, and they null the handle so a
     * repeated cancel is harmless.
     */
    private void cancelDelaySwitch() {
        if (delaySwitchHandle != null) {
            delaySwitchHandle.cancel();
            delaySwitchHandle = null;
        }
    }

    private void cancelNextPlay() {
        if (nextPlayHandle != null) {
            nextPlayHandle.cancel();
            nextPlayHandle = null;
        }
    }

    private void cancelPlayEnd() {
        if (playEndHandle != null) {
            playEndHandle.cancel();
            playEndHandle = null;
        }
    }

    private void cancelReadyPrepare() {
        if (readyPrepareHandle != null) {
            readyPrepareHandle.cancel();
            readyPrepareHandle = null;
        }
    }

    private void onDelaySwitch() {
        // Fires at a group's start offset when it was prepared early; it switches only if the
        // current group player still reports the READY value, building its data through the
        // listener.
        delaySwitchHandle = null;
        if (currentPlayer != null && currentPlayer.getState() == STATE_READY) {
            currentPlayer.switchPage(pageTag, listener.buildPlayerData(currentPlayer.config));
        }
    }

    /**
     * The handle is cleared first, so onStopped sees no pending play. The player goes into
     * players before prepare, so callbacks raised during prepare pass the contains check.
     */
    private void playNextGroup() {
        nextPlayHandle = null;
        if (released) return;
        // Past the last group nothing is created and groupIndex stays on the final group.
        int nextIndex = groupIndex + 1;
        if (nextIndex >= groups.size()) {
            return;
        }

        groupIndex = nextIndex;
        GroupPlayer.GroupConfig group = groups.get(nextIndex);
        currentPlayer = new GroupPlayer(group, resources, this);
        listener.onPlayerAdded(currentPlayer);
        players.add(currentPlayer);
        currentPlayer.prepare(pageTag, pageName, extras);
    }

    private void onPlayEnd() {
        playEndHandle = null;
        // Re-checks the page clock rather than trusting the timer: if it fired early it reposts
        // itself for the remainder, e.g. duration 10000 at elapsed 9800 gives a 200 ms delay.
        // Completion is reported only from PAGE_PLAYING, so a stopped or failed page keeps its
        // state.
        final long elapsed = timeline.elapsedMillis();
        if (elapsed >= pageData.duration) {
            if (state == STATE_PAGE_PLAYING) {
                setState(STATE_COMPLETED);
            }
            return;
        }

        long delay = pageData.duration - elapsed;
        Logger2.debugFormat(TAG_PAGE, "%s[%d]~ doPlayEnd, delay %dms", "PagePlayer", id, delay);
        playEndHandle = TaskFactory.bind(RA_playEndTask, this).build();
        scheduler.postDelayed((ScheduledTask) playEndHandle, delay);
    }

    private void onReadyPrepare() {
        readyPrepareHandle = null;
        final long elapsed = timeline.elapsedMillis();
        // Same re-check with the 4000 ms lead: duration 10000 at elapsed 5000 reposts after 1000
        // ms, while at 6000 or later it marks nextPrepared and notifies the listener.
        if (elapsed + READY_NEXT_ELAPSE >= pageData.duration) {
            nextPrepared = true;
            listener.onReadyPrepareNext(this);
            return;
        }

        long delay = pageData.duration - READY_NEXT_ELAPSE - elapsed;
        Logger2.debugFormat(TAG_PAGE, "%s[%d]~ doReadyPrepareNext, delay %dms", "PagePlayer",
                id, delay);
        readyPrepareHandle = TaskFactory.bind(RA_readyPrepareTask, this).build();
        scheduler.postDelayed((ScheduledTask) readyPrepareHandle, delay);
    }

    private void setState(int newState) {
        changeState(newState, "");
    }

    private void changeState(int newState, String message) {
        // A transition to the current state is dropped, so the listener hears only real changes.
        if (this.state == newState) return;
        if (Logger2.isLoggable(TAG_PAGE, Log.DEBUG)) {
            // setState passes an empty message, so the short format is used only for a null
            // message, such as one coming from onError.
            if (message == null)
                Logger2.debugFormat(TAG_PAGE, "%s[%d]~ state change %s -> %s", "PagePlayer", id,
                        GroupPlayer.stateName(this.state), GroupPlayer.stateName(newState));
            else
                Logger2.debugFormat(TAG_PAGE, "%s[%d]~ state change %s -> %s: %s", "PagePlayer", id,
                        GroupPlayer.stateName(this.state), GroupPlayer.stateName(newState), message);
        }
        this.state = newState;
        // The field is updated before the callback, so getState inside onStateChanged already
        // returns the new state.
        listener.onStateChanged(this, newState, message);
    }

    public static String describe(PagePlayer player) {
        return null;
    }

    // Splits every tile's sections into groups keyed by their start offset within the page.
    static List<GroupPlayer.GroupConfig> buildGroups(PlayPage pageInfo) {
        // Any tile without sections makes the whole page unsplittable, not just that tile.
        if (pageInfo == null || pageInfo.tiles == null || pageInfo.tiles.isEmpty() || pageInfo.duration <= 0) {
            return null;
        }

        LongSparseMap<LongSparseMap<SectionInfo>> groups = new LongSparseMap<>();
        for (PlayTile tile : pageInfo.tiles) {
            if (tile.sections == null || tile.sections.isEmpty())
                return null;

            final int infoCount = tile.sections.size();
            // Page-relative start of this tile's next section.
            long offset = 0;
            // Sections repeat cyclically through index % infoCount once the first pass has placed
            // something, until a start would fall within PLAY_PAGE_SHIFT_ELAPSED of the end.
            // Example: duration 10000 with sections 3000 and 4000 gives starts 0, 3000 and 7000;
            // the next start, 10000, fails 10000 + 1500 < 10000.
            for (int index = 0; (offset + PLAY_PAGE_SHIFT_ELAPSED < pageInfo.duration)
                    && (index < infoCount || offset > 0); ) {
                SectionInfo info = tile.sections.get(index % infoCount);
                ++index;
                // A section with a non-positive duration is skipped once offset is above 0, but it
                // ends this tile's placement while offset is still 0.
                if (info.duration <= 0) {
                    if (offset > 0) continue;
                    else break;
                }
                if (offset < pageInfo.duration) {
                    LongSparseMap<SectionInfo> group = groups.get(offset);
                    if (group == null) {
                        group = new LongSparseMap<>();
                        groups.put(offset, group);
                    }
                    // 处理开始部分只播放剩余内容的情况
                    if (tile.firstTileCutTime > 0 && index == 1) {
                        // Only the tile's very first section is shortened, and offset advances by
                        // the shortened length: with firstTileCutTime 1000 and sections 3000, 4000
                        // in a 10000 ms page, the starts become 0, 2000 and 6000.
                        info = new SectionInfo(info.sectionId, info.sectionType,
                                info.duration - tile.firstTileCutTime);
                    }
                    offset += info.duration;
                    group.put(tile.screenId, info); // 同一屏幕多次内容会被过滤！
                    // Caps one offset's group at 2000 screens; exceeding it ends placement for the
                    // current tile only, and later tiles still run.
                    if (group.size() > 2000) {
                        Logger2.errorFormat(TAG_PAGE, "%s~ sortGroupPlayInfo too many sections",
                                "PagePlayer");
                        break;
                    }
                } else if (index < infoCount - 1) {
                    Logger2.warnFormat(TAG_PAGE, "%s~ sortGroupPlayInfo ignore out of range " +
                                    "content, startOffset[%d] >= page-duration[%d], section:%s",
                            "PagePlayer", offset, pageInfo.duration, info);
                } else {
                    break;
                }
            }
        }

        // Each offset bucket becomes a GroupConfig in the map's iteration order; its duration is
        // the longest section in it, and the screen ids and sections stay index-aligned.
        List<GroupPlayer.GroupConfig> result = new ArrayList<>(groups.size());
        int count = groups.size();
        long maxDuration = 0;
        for (int i = 0; i < count; ++i) {
            long startTime = groups.keyAt(i);
            LongSparseMap<SectionInfo> group = groups.valueAt(i);
            long[] tiles = new long[group.size()];
            SectionInfo[] infos = new SectionInfo[group.size()];
            long duration = 0;
            for (int j = 0; j < tiles.length; ++j) {
                tiles[j] = group.keyAt(j);
                infos[j] = group.valueAt(j);
                if (duration < infos[j].duration) {
                    duration = infos[j].duration;
                }
            }
            if (duration > maxDuration) maxDuration = duration;
            result.add(new GroupPlayer.GroupConfig(startTime, duration, tiles, infos));
        }
        return result;
    }

    void prepare(LongSparseMap<SectionInfo> playerData) {
        // Called by the owner after READY is reported, with the first group's data; requiring
        // READY and groupIndex 0 limits it to one call, made before any later group exists.
        if (state != STATE_READY) {
            throw new IllegalStateException("You can only invoke prepare in state[" +
                    GroupPlayer.stateName(STATE_READY) + "] current is: " + GroupPlayer.stateName(state));
        }
        if (groupIndex != 0 || currentPlayer == null) {
            throw new IllegalStateException(String.format(Locale.CHINA,
                    "Not first group player, index:%d, player:%s, players:%s",
                    groupIndex, currentPlayer, players));
        }
        setState(STATE_PAGE_WAITING);
        currentPlayer.switchPage(pageTag, playerData);
    }

    @Override
    public void onError(GroupPlayer player, String message) {
        // Callbacks from group players that were already stopped or never owned are ignored.
        if (!players.contains(player)) {
            Logger2.errorFormat(TAG_PAGE, "%s~ groupPlayEnd no such play:%s, group plays:%s",
                    "PagePlayer", player, players);
            return;
        }
        changeState(STATE_FAILED, message);
    }

    @Override
    public void onPlayEnd(GroupPlayer player) {
        if (!players.contains(player)) {
            Logger2.errorFormat(TAG_PAGE, "%s~ groupPlayEnd no such play:%s, group plays:%s",
                    "PagePlayer", player, players);
            return;
        }

        // Only the last group's end sets nextPrepared; the end of an earlier group changes nothing
        // here.
        if (groupIndex >= groups.size() - 1) {
            nextPrepared = true;
        }
    }

    @Override
    public void onStopped(GroupPlayer player) {
        // remove also serves as the ownership check, so a duplicate stop callback is logged
        // instead of being reported twice.
        if (!players.remove(player)) {
            Logger2.errorFormat(TAG_PAGE, "%s~ groupStop no such play:%s, group plays:%s",
                    "PagePlayer", player, players);
            return;
        }
        listener.onPlayerRemoved(player);
        if (players.isEmpty() && nextPlayHandle == null) {
            Logger2.debugFormat(TAG_PAGE, "%s[%d]~ groupStop no more next play", "PagePlayer", id);
        }
    }

    @Override
    public void onSwitched(GroupPlayer player) {
        // The player is matched by its config's position in groups, so only the current group may
        // proceed.
        int index = groups.indexOf(player.config);
        if (index == -1 || index != groupIndex) {
            Logger2.errorFormat(TAG_PAGE, "%s~ groupSwitched not working player[%d]:%s, group plays:%s",
                    "PagePlayer", groupIndex, player, players);
            return;
        }
        // The first group's switch starts the page clock and posts both page-level timers: with
        // duration 10000, page end at 10000 ms and next-page readiness at 6000 ms.
        if (index == 0) {
            if (state != STATE_PAGE_WAITING) {
                Logger2.errorFormat(TAG_PAGE, "%s~ groupSwitched ignore group switched by state[%s], play:%s",
                        "PagePlayer", GroupPlayer.stateName(state), player);
                return;
            }
            setState(STATE_PAGE_PLAYING);
            timeline.resume();
            playEndHandle = TaskFactory.bind(RA_playEndTask, this).build();
            scheduler.postDelayed((ScheduledTask) playEndHandle, pageData.duration);
            readyPrepareHandle = TaskFactory.bind(RA_readyPrepareTask, this).build();
            scheduler.postDelayed((ScheduledTask) readyPrepareHandle, pageData.duration - READY_NEXT_ELAPSE);
        } else {
            timeline.pause();
        }

        player.start(pageTag);
        // After starting the group, preparation of the next one is posted 4000 ms before its
        // start, e.g. a start of 7000 at elapsed 100 gives 2900 ms; a start closer than 4000 ms
        // gives a zero or negative delay.
        if (groupIndex + 1 >= groups.size()) return;
        if (nextPlayHandle != null) {
            nextPlayHandle.cancel();
        }
        // startId holds the group's start offset as built by buildGroups.
        long t = groups.get(groupIndex + 1).startId;
        if (released) return;
        nextPlayHandle = TaskFactory.bind(RA_nextPlayTask, this).build();
        scheduler.postDelayed((ScheduledTask) nextPlayHandle, t - timeline.elapsedMillis() - PREPARE_NEXT_ELAPSE);
    }

    @Override
    public void onPrepared(GroupPlayer player) {
        int index = groups.indexOf(player.config);
        if (index == -1 || index != groupIndex) {
            Logger2.errorFormat(TAG_PAGE, "%s~ groupPrepared not working player[%d vs %d]:%s, group plays:%s",
                    "PagePlayer", groupIndex, index, player, players);
            return;
        }
        // The first group only moves the page to READY; switching it in waits for prepare().
        if (index == 0) {
            if (state != STATE_INIT) {
                Logger2.errorFormat(TAG_PAGE, "%s~ groupPrepared ignore group prepared by state[%s], play:%s",
                        "PagePlayer", GroupPlayer.stateName(state), player);
                return;
            }
            setState(STATE_READY);
            return;
        }
        // A later group switches at once if the switch transition, ending alphaSwitchInfo.endTime
        // from now, would pass its start; otherwise it waits for its start offset. With endTime
        // 1000 and start 7000, elapsed 6500 switches now and elapsed 3000 waits 4000 ms.
        long elapse = timeline.elapsedMillis() + GroupPlayer.alphaSwitchInfo.endTime;
        if (elapse > player.config.startId) {
            player.switchPage(pageTag, listener.buildPlayerData(player.config));
            return;
        }
        // Keeps at most one delayed switch pending.
        cancelDelaySwitch();
        delaySwitchHandle = TaskFactory.bind(RA_delaySwitchTask, this).build();
        scheduler.postDelayed((ScheduledTask) delaySwitchHandle, player.config.startId - timeline.elapsedMillis());
    }

    int getState() {
        return state;
    }

    boolean isNextPrepared() {
        return nextPrepared;
    }

    boolean isCurrentDone() {
        // Before start there is no group player, so the answer is false.
        if (currentPlayer == null) {
            return false;
        }
        return currentPlayer.isNeedPostPrepare();
    }

    /**
     * Only from NEW. INIT is set before prepare, so an immediate onPrepared passes its state
     * check.
     */
    void start() {
        if (state != STATE_NEW) {
            throw new IllegalStateException("You can only invoke prepare in state[" +
                    GroupPlayer.stateName(STATE_NEW) + "] current is: " + GroupPlayer.stateName(state));
        }

        groupIndex = 0;
        GroupPlayer.GroupConfig group = groups.get(0);
        currentPlayer = new GroupPlayer(group, resources, this);
        listener.onPlayerAdded(currentPlayer);
        players.add(currentPlayer);
        setState(STATE_INIT);
        currentPlayer.prepare(pageTag, pageName, extras);
    }

    void stop() {
        // Allowed from any state except STOPPED, including before start.
        if (state == STATE_STOPPED) {
            throw new IllegalStateException("You can only invoke stop not in state[" +
                    GroupPlayer.stateName(STATE_STOPPED));
        }
        // All timers are cancelled before the group players stop, so no pending task can create or
        // switch a group afterwards.
        cancelNextPlay();
        cancelDelaySwitch();
        cancelPlayEnd();
        cancelReadyPrepare();
        // Each group player is stopped and reported removed here; players is cleared afterwards,
        // so any later onStopped for them takes the not-found branch.
        for (GroupPlayer player : this.players) {
            player.stop(pageTag);
            listener.onPlayerRemoved(player);
        }
        this.players.clear();
        setState(STATE_STOPPED);
    }

    void release() {
        // Blocks further groups and cancels the pending one; the page-end and readiness timers and
        // any running group players are left as they are.
        released = true;
        cancelNextPlay();
        timeline.pause();
    }

    /**
     * Measures page time from resume with SystemClock.elapsedRealtime, which keeps counting in
     * deep sleep; until resume, startTime is -1 and elapsedMillis has no meaning.
     */
    private static class Timeline {
        public long elapsedMillis() {
            if (pauseTime == -1) {
                return SystemClock.elapsedRealtime() - startTime;
            }
            long tmp = SystemClock.elapsedRealtime();
            // With a pause point set, elapsed time freezes at that point once the clock has passed
            // it.
            return tmp > pauseTime ? pauseTime - startTime : tmp - startTime;
        }

        public void pause() {
            // Does nothing unless a pause point is set; once the clock is past it, startTime moves
            // forward by the overshoot so that time is excluded, and the pause point is cleared.
            if (pauseTime == -1) {
                return;
            }

            long tmp = SystemClock.elapsedRealtime();
            if (tmp > pauseTime) {
                startTime += (tmp - pauseTime);
                pauseTime = -1;
            } else {
                pauseTime = -1;
            }
        }

        public void resume() {
            // A timeline can be started only once; a second resume throws.
            if (startTime != -1) {
                throw new IllegalAccessError("timeline already start!!!");
            }

            startTime = SystemClock.elapsedRealtime();
        }

        private long startTime = -1;
        private long pauseTime = -1;
    }
}
