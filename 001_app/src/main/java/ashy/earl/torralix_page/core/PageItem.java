/*
 * Abstract per-scheduler page source that tracks two schedules, the one currently playing and the
 * one posted for preparation, and hands new ones to its PageItemPlayer. Subclasses build a
 * schedule with newSchedule, configure it with ScheduleBuilder and call post. That stores the
 * schedule as preparing and notifies the player only while ok-to-play is set. The package-level
 * final methods (pageStart, pageStop, pageError and the rest) update the two slots where needed
 * and forward to the abstract hooks. setup must run first, because posting, stopping, cache checks
 * and dumping all go through the player or page server it installs.
 */
package ashy.earl.torralix_page.core;

import android.os.SystemClock;

import app.core.Logger2;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import torralix.TorralixPlayList;
import app.schedule.TimeRange;

import java.util.HashMap;
import java.util.List;

public abstract class PageItem {
    int priority;
    /**
     * Scheduler name; it is the key for cache lookups in PageServer and for updateCache on the
     * player.
     */
    final String name;
    /**
     * Prefix used in warnings and in describeInfo output.
     */
    final String logTag;
    /**
     * Last reported cache list, kept so setup can push it to a player attached later, since
     * reportCacheChanged skips the push while no player is set.
     */
    private List<TorralixPageManager.CacheState> mClientCaches;
    private PageServer mPageServer;
    private PageItemPlayer mItemPlayer;
    private PlayerCommandHandler mPageClient;
    /**
     * Starts false, so schedules posted before okPlayChanged(true) are stored but not forwarded to
     * the player.
     */
    private boolean mOkToPlay = false;
    /**
     * Posted but not yet started; cleared when pageStart promotes it, when pageStop receives it,
     * or when notifyStopPlayAt cancels it.
     */
    private ScheduleInfo mPreparingInfo;
    /**
     * Set by pageStart and cleared only by pageStop with the same instance.
     */
    private ScheduleInfo mPlayingInfo;

    protected PageItem(String schedulerName, String tag) {
        name = schedulerName;
        logTag = tag;
    }

    static PageItemPlayer itemPlayerOf(PageItem item) {
        return item.mItemPlayer;
    }

    static PageServer pageServerOf(PageItem item) {
        return item.mPageServer;
    }

    /**
     * ScheduleBuilder.post goes through this to store its info and announce it.
     */
    static void postScheduleFor(PageItem item, ScheduleInfo info, String reason) {
        item.postNewScheduleInfo(info, reason);
    }

    protected abstract void onReadyPrepareNext();

    protected abstract void onOkPlayChanged(boolean okToPlay);

    protected abstract void onCacheChanged();

    protected abstract void onPageStart(TorralixPlayList.PlayPage page);

    protected void onPageStop(TorralixPlayList.PlayPage item) {

    }

    protected abstract void onPagePlayEnd(TorralixPlayList.PlayPage item);

    protected abstract void onPageError(TorralixPlayList.PlayPage item, boolean isPlaying, PlayError error);

    public abstract void dumpPlayList(StringBuilder sb, String indent);

    protected void onPagePreparing(TorralixPlayList.PlayPage item) {

    }

    protected void onPagePrepared(TorralixPlayList.PlayPage item) {

    }

    /**
     * The info is recorded before the ok-to-play check, so getPreparingInfo reflects it even when
     * the player is not told; posting null empties the preparing slot, which postStopPlayNow
     * relies on.
     */
    private void postNewScheduleInfo(ScheduleInfo item, String reason) {
        mPreparingInfo = item;
        if (!mOkToPlay) {
            Logger2.warnFormat("player", "%s~ postNewScheduleInfo ignored by not ok to play!", logTag);
            return;
        }

        // Needs setup to have run, since mItemPlayer is only assigned there.
        mItemPlayer.notifyScheduleChanged(this, reason);
    }

    final void cacheChanged() {
        onCacheChanged();
    }

    protected final void dumpPageInfo(TorralixPlayList.PlayPage page, StringBuilder buffer) {
        dumpPageInfo(page, buffer, true);
    }

    protected final PageItemPlayer getItemPlayer() {
        return mItemPlayer;
    }

    final String getPlayerName() {
        return mItemPlayer.playerName;
    }

    protected final ScheduleInfo getPlayingInfo() {
        return mPlayingInfo;
    }

    protected final ScheduleInfo getPreparingInfo() {
        return mPreparingInfo;
    }

    /**
     * True only when a preparing info exists and its PagePlayer reports state 1, 2 or 3; any other
     * state gives false.
     */
    protected boolean hasPreparinItem() {
        if (mPreparingInfo == null) {
            return false;
        }
        switch (mPreparingInfo.page.getState()) {
            case 1:
            case 3:
            case 2:
                return true;
        }
        return false;
    }

    protected final boolean isOkToPlay() {
        return mOkToPlay;
    }

    protected final boolean isPageCached(TorralixPlayList.PlayPage item) {
        return mPageServer.isCached(item, name);
    }

    /**
     * The default throws, so a subclass that creates play items must override this or the
     * three-argument form.
     */
    protected PlayItem onCreateItem(String schedulerName, long shareId) {
        throw new RuntimeException("onCreateItem not impl!");
    }

    /**
     * The default drops params and falls back to the two-argument form.
     */
    protected PlayItem onCreateItem(String schedulerName, long shareId, HashMap<String, String> params) {
        return onCreateItem(schedulerName, shareId);
    }

    /**
     * Call only after setup, because the builder's constructor reads the page server and the item
     * player's listener.
     */
    protected ScheduleBuilder newSchedule(TorralixPlayList.PlayPage page, String schedulerName) {
        return new ScheduleBuilder(page, schedulerName);
    }

    /**
     * time is on the elapsedRealtime clock and may be at most 10 seconds ahead: with now at 50000
     * ms, 61000 gives 11000 > 10000 and throws, while past times pass the guard.
     */
    public void notifyStopPlayAt(long time, String reason) {
        // Guard long time stop!
        if (time - SystemClock.elapsedRealtime() > 10 * 1000) {
            throw new IllegalArgumentException("Stop at time too far away");
        }

        boolean doFurther = false;
        // A playing info already set to stop AT_TIME keeps its earlier time; only the first
        // request re-times it.
        if (mPlayingInfo != null && mPlayingInfo.stopAt != ScheduleInfo.AT_TIME) {
            mPlayingInfo.stopAt = ScheduleInfo.AT_TIME;
            mPlayingInfo.stopAtTime = time;
            mPlayingInfo.timeIndex = -1;
            doFurther = true;
        }
        // The preparing info is cancelled outright rather than timed, and this item stops tracking
        // it.
        if (mPreparingInfo != null) {
            mPreparingInfo.stopAt = ScheduleInfo.AT_RIGHT_NOW;
            mPreparingInfo.timeIndex = -1;
            mPreparingInfo = null;
            doFurther = true;
        }

        // The player is told once even when both infos changed.
        if (doFurther) {
            scheduleInfoChanged(reason);
        }
    }

    /**
     * Repeating the current value never reaches onOkPlayChanged.
     */
    final void okPlayChanged(boolean okToPlay) {
        if (mOkToPlay == okToPlay) {
            return;
        }

        mOkToPlay = okToPlay;
        onOkPlayChanged(okToPlay);
    }

    final void pageError(ScheduleInfo info, PlayError err) {
        // isPlaying compares by identity: it is true only when the failing info is the very object
        // held as playing.
        onPageError(info.item, info == mPlayingInfo, err);
    }

    final void pagePlayEnd(ScheduleInfo info) {
        onPagePlayEnd(info.item);
    }

    final void pagePrepared(ScheduleInfo info) {
        onPagePrepared(info.item);
    }

    final void pagePreparing(ScheduleInfo info) {
        onPagePreparing(info.item);
    }

    final void pageReadyPrepareNext() {
        onReadyPrepareNext();
    }

    /**
     * If the started info was the pending one, the preparing slot is freed so hasPreparinItem and
     * getPreparingInfo see nothing pending.
     */
    final void pageStart(ScheduleInfo info) {
        mPlayingInfo = info;
        if (mPlayingInfo == mPreparingInfo) {
            mPreparingInfo = null;
        }
        onPageStart(info.item);
    }

    /**
     * Clears whichever slot holds this exact instance; an info matching neither still reaches
     * onPageStop.
     */
    final void pageStop(ScheduleInfo info) {
        if (info == mPlayingInfo) {
            mPlayingInfo = null;
        } else if (info == mPreparingInfo) {
            mPreparingInfo = null;
        }
        onPageStop(info.item);
    }

    /**
     * Both infos are marked to stop right now, then null is posted as the new preparing info,
     * emptying that slot; the playing slot stays set until pageStop arrives.
     */
    protected void postStopPlayNow(String reason) {
        boolean doFurther = false;
        if (mPlayingInfo != null) {
            mPlayingInfo.stopAt = ScheduleInfo.AT_RIGHT_NOW;
            doFurther = true;
        }
        if (mPreparingInfo != null) {
            mPreparingInfo.stopAt = ScheduleInfo.AT_RIGHT_NOW;
            doFurther = true;
        }

        if (doFurther) {
            postNewScheduleInfo(null, reason);
        }
    }

    /**
     * The list is kept even without a player so setup can replay it.
     */
    protected final void reportCacheChanged(List<TorralixPageManager.CacheState> caches) {
        mClientCaches = caches;
        if (mItemPlayer != null) {
            mItemPlayer.updateCache(name, caches);
        }
    }

    /**
     * Same ok-to-play gate as postNewScheduleInfo, but the preparing slot is left untouched.
     */
    protected void scheduleInfoChanged(String reason) {
        if (!mOkToPlay) {
            Logger2.warnFormat("player", "%s~ postNewScheduleInfo ignored by not ok to play!", logTag);
            return;
        }

        mItemPlayer.notifyScheduleChanged(this, reason);
    }

    final void setup(PageServer pageServer, PlayerCommandHandler pageClient, PageItemPlayer player) {
        mItemPlayer = player;
        mPageServer = pageServer;
        mPageClient = pageClient;
        // Passes the list stored by reportCacheChanged, which is null if none was reported yet.
        mItemPlayer.updateCache(name, mClientCaches); // Init item player's cache.
    }

    /**
     * A false groupDetail makes the page server print only the page summary line.
     */
    protected final void dumpPageInfo(TorralixPlayList.PlayPage page, StringBuilder buffer,
                                      boolean groupDetail) {
        final String prefix = " ";
        mPageServer.appendPageInfo(page, buffer, prefix, name, groupDetail);
    }

    /**
     * Mutable plan for one page: what to play, the PagePlayer that plays it and when to start and
     * stop; the builder and the stop requests change its public fields in place.
     */
    public static class ScheduleInfo {
        /**
         * startAt defaults to AT_RIGHT_NOW and stopAt to AT_PLAYEND; AT_TIME relies on the
         * matching startAtTime or stopAtTime value.
         */
        static final int AT_PLAYEND = 1;
        static final int AT_RIGHT_NOW = 2;
        static final int AT_NEVER = 3;
        static final int AT_TIME = 4;

        // Basic
        public final TorralixPlayList.PlayPage item;
        public final PagePlayer page;
        public final PageItem schedule;
        // Options
        public int startAt = AT_RIGHT_NOW;
        public int stopAt = AT_PLAYEND;
        // Arguments
        public long startAtTime;
        public long stopAtTime;
        public int timeIndex;

        public ScheduleInfo(TorralixPlayList.PlayPage item, PageItem schedule, PagePlayer page) {
            this.item = item;
            this.schedule = schedule;
            this.page = page;
        }

        /**
         * An unlisted value yields "unknow-" plus the number, for example 7 gives "unknow-7".
         */
        public static String actionName(int at) {
            switch (at) {
                case AT_PLAYEND:
                    return "play-end";
                case AT_RIGHT_NOW:
                    return "right-now";
                case AT_NEVER:
                    return "never";
                case AT_TIME:
                    return "time";
                default:
                    return "unknow-" + at;
            }
        }

        public int getState() {
            return page.getState();
        }

        @Override
        public String toString() {
            final String startAtStr = actionName(startAt);
            final String stopAtStr = actionName(stopAt);

            return "ScheduleInfo{" +
                    "item=" + item +
                    ", schedule=" + schedule +
                    ", startAt=" + startAtStr +
                    ", stopAt=" + stopAtStr +
                    ", startAtTime=" + startAtTime +
                    ", stopAtTime=" + stopAtTime +
                    ", state:" + GroupPlayer.stateName(page.getState()) +
                    '}';
        }

        /**
         * Returns null for null input; a formatted time in brackets is appended only for AT_TIME,
         * for example startAt AT_TIME gives "time[...]" with TimeRange.format of startAtTime.
         */
        public static String describeInfo(ScheduleInfo info) {
            if (info == null) {
                return null;
            }

            final String startAtTimePart = (info.startAt == AT_TIME ? "[" + TimeRange.format(info.startAtTime) + "]" : "");
            final String startAt = actionName(info.startAt) + startAtTimePart;
            final String stopAtTimePart = (info.stopAt == AT_TIME ? "[" + TimeRange.format(info.stopAtTime) + "]" : "");
            final String stopAt = actionName(info.stopAt) + stopAtTimePart;

            return info.schedule.logTag + " - " +
                    "{page[" + info.page.id + " - " + info.item.id + "] - " +
                    GroupPlayer.stateName(info.page.getState()) +
                    ", startAt:" + startAt +
                    ", stopAt:" + stopAt +
                    "}";
        }
    }

    /**
     * Immutable holder for a reason together with a start and an end time.
     */
    public static class SwitchRange {
        public final String reason;
        public final long startTime;
        public final long endTime;

        public SwitchRange(String reason, long startTime, long endTime) {
            this.reason = reason;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Inner class bound to its PageItem; its private constructor means only newSchedule creates
     * one, and that creates the PagePlayer and ScheduleInfo at once.
     */
    public class ScheduleBuilder {

        /**
         * setParams refills this same map object, the one given to the PagePlayer, rather than
         * replacing it.
         */
        private final HashMap params = new HashMap();
        private final ScheduleInfo info;

        private ScheduleBuilder(TorralixPlayList.PlayPage item, String reason) {
            final PagePlayer page = new PagePlayer(reason, name, item, params, pageServerOf(PageItem.this),
                    itemPlayerOf(PageItem.this).getItemListener());
            info = new ScheduleInfo(item, PageItem.this, page);
        }

        /**
         * Each call posts the same info object; it becomes the preparing info and reaches the
         * player only while play is allowed.
         */
        public void post(String reason) {
            postScheduleFor(PageItem.this, info, reason);
        }

        public ScheduleBuilder setParams(HashMap params) {
            this.params.clear();
            this.params.putAll(params);

            return this;
        }

        public ScheduleBuilder setStartAt(int at) {
            // AT_NEVER is rejected for the start only; setStopAt accepts any value.
            if (at == ScheduleInfo.AT_NEVER) {
                throw new IllegalArgumentException("AT_NEVER not allowed!");
            }
            info.startAt = at;

            return this;
        }

        public ScheduleBuilder setStartAtTime(long time) {
            // Sets both the mode and the time, so there is no need to call setStartAt(AT_TIME) as
            // well.
            info.startAt = ScheduleInfo.AT_TIME;
            info.startAtTime = time;

            return this;
        }

        public ScheduleBuilder setStopAt(int at) {
            info.stopAt = at;
            return this;
        }

        public ScheduleBuilder setTimeIndex(int index) {
            info.timeIndex = index;
            return this;
        }

        public int getStartAt() {
            return info.startAt;
        }
    }
}
