/*
 * Keeps an ordered list of pages for one player and decides which page to prepare next. It walks
 * the list forward or backward, skips pages that fail the playable checks, and counts finished
 * passes against a repeat limit. playPages replaces the list and moves the playing and preparing
 * schedule entries to their positions in the new list. scheduleItem then searches from
 * mNextPrepareIndex for the first playable page and either posts a new schedule or adjusts the
 * entry already preparing. Playback callbacks (page start, end and error, cache changes,
 * ok-to-play changes) move mNextPrepareIndex and rerun scheduling, so that index and
 * mNextPrepareUri are shared state updated on every path.
 */
package ashy.earl.torralix_page.core;

import android.os.SystemClock;
import android.text.TextUtils;

import app.core.Logger2;
import app.core.StringUtils;
import app.resource.ResourceKey;
import ashy.earl.player.PlayError;
import torralix.TorralixPlayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses must supply getCacheState and may override onCreateInitData and onPlayEndByCount.
 * Scheduling state lives here, while schedule entries come from the base class through
 * getPlayingInfo and getPreparingInfo.
 */
public abstract class PagePlaylist extends PageItem {
    /**
     * Shares the value -1 with INDEX_NOT_FOUND, so playPages reads a resumeIndex of -1 as "keep
     * the current position" and can never take it as an explicit index.
     */
    public static final int INDEX_RESUME_LAST = -1;
    /**
     * With this value, the limit checks in handleRepeatEnd and onReadyPrepareNext never trigger
     * and mStopPlayWhenPlayEnd stays false.
     */
    public static final int REPEAT_COUNT_ALWAYS = Integer.MAX_VALUE;
    public static final int INDEX_NOT_FOUND = -1;

    /**
     * Holds pages that failed with a retryable error. checkPlayable rejects them until
     * onCacheChanged clears the whole set.
     */
    private final HashSet<String> mWaitCacheList = new HashSet<>();
    /**
     * Set in playPages to true whenever a finite repeat count is given. It decides whether
     * reaching the count stops playback at once or only marks the playing entry.
     */
    private boolean mStopPlayWhenPlayEnd;
    private int mRepeatCount;
    /**
     * Counts full passes through the list, incremented only in handleRepeatEnd. playPages resets
     * it only when given an explicit resume index.
     */
    private int mPlayedCount;
    /**
     * Position where the next search for a playable page starts. The value -1 makes scheduleItem
     * start after the playing entry, or at 0, and then store the index it found.
     */
    private int mNextPrepareIndex = -1;
    /**
     * Name of the page at mNextPrepareIndex. When the playing page is missing from a new list,
     * playPages uses this name to find the same page again.
     */
    private String mNextPrepareUri;
    private List<TorralixPlayList.PlayPage> mPages = new ArrayList<>();
    private long mNewAtTime;
    /**
     * Start mode used by scheduleNewItem. onPageStart resets it to 1, so a mode passed to
     * playPages lasts only until the next page starts.
     */
    private int mNewItemAt = 1;
    /**
     * Names of the pages in the current list. checkPlayable rejects any other name, so entries
     * left over from a replaced list fail the check.
     */
    private final HashSet<String> mAllSectionUris = new HashSet<>();
    /**
     * Page names added when a page starts preparing and removed when it stops.
     */
    private final HashSet<String> mCacheOkWatchList = new HashSet<>();
    /**
     * Pages that hit a non-skippable error. Only playPages clears this set, so such a page stays
     * out for the rest of the current list.
     */
    private final HashSet<String> mErrorSkipSet = new HashSet<>();
    /**
     * Content keys stored by their first field. Two keys with the same first field keep only the
     * later one.
     */
    private final HashMap<String, ResourceKey> mContentMap = new HashMap<>();

    protected PagePlaylist(String playerName, String logTag) {
        super(playerName, logTag);
    }

    protected HashMap<String, String> onCreateInitData(TorralixPlayList.PlayPage page) {
        return new HashMap<>();
    }

    /**
     * After the list is emptied, any later scheduleItem call takes the empty-list branch and posts
     * a stop again.
     */
    protected void stopPlayNow(String reason) {
        mPages.clear();
        mAllSectionUris.clear();
        mRepeatCount = 0;
        postStopPlayNow(reason);
    }

    /**
     * Counts one pass and either ends playback or schedules the next page. For example, with
     * repeatCount 2 the first call makes mPlayedCount 1 and schedules a new item; the second makes
     * it 2, which meets the limit and stops when mStopPlayWhenPlayEnd is set. Otherwise the
     * playing entry only gets stopAt 3 and a change notice.
     */
    private void handleRepeatEnd(String showReason) {
        mPlayedCount++;
        if (mRepeatCount != REPEAT_COUNT_ALWAYS && mPlayedCount >= mRepeatCount) {
            if (mStopPlayWhenPlayEnd) {
                stopPlayNow("repeat-count-match-" + mPlayedCount + "-" + showReason);
            } else {
                ScheduleInfo si = getPlayingInfo();
                if (si != null) {
                    si.stopAt = 3;
                }
                scheduleInfoChanged("list-never-stop-" + showReason);
            }
        } else {
            scheduleNewItem(showReason);
        }
        // Runs after either branch, including right after a stop.
        onPlayEndByCount(mPlayedCount);
    }

    protected void onPlayEndByCount(int count) {
    }

    protected final ResourceKey getContent(String uri) {
        return mContentMap.get(uri);
    }

    /**
     * Moves the search start one place and wraps past the end. With three pages, index 2 becomes 3
     * and then 0. On an empty list the index becomes 0 and the name becomes null.
     */
    private void advanceNextPrepare() {
        mNextPrepareIndex++;
        if (mNextPrepareIndex >= mPages.size()) {
            mNextPrepareIndex = 0;
        }
        if (mPages.isEmpty()) {
            mNextPrepareUri = null;
        } else {
            mNextPrepareUri = mPages.get(mNextPrepareIndex).pageName;
        }
    }

    /**
     * Linear scan by page name in which the first match wins. A null or empty name returns
     * INDEX_NOT_FOUND without scanning.
     */
    private int indexOfUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return INDEX_NOT_FOUND;
        }
        int sz = mPages.size();
        for (int i = 0; i < sz; i++) {
            if (TextUtils.equals(mPages.get(i).pageName, uri)) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * Finds where si.item now sits in mPages and writes the result back into si.timeIndex. It
     * searches forward from the old index, then backward, so among duplicate names the copy
     * nearest after the old position wins. For example, with old index 4 and a 3-page list holding
     * the page at 1, the forward loop never runs, the backward loop starts at min(4, 2) = 2 and
     * finds 1.
     */
    private int findPlayingIndex(ScheduleInfo si) {
        if (si != null) {
            if (si.timeIndex == INDEX_NOT_FOUND) {
                return INDEX_NOT_FOUND;
            }
            // Negative values other than -1 are logged and reported as not found, and si is left
            // unchanged.
            if (si.timeIndex < 0) {
                Logger2.errorFormat(
                        "player",
                        "%s~ findIndex unexpected playIndex[%d]",
                        logTag,
                        si.timeIndex
                );
                return INDEX_NOT_FOUND;
            }
            int sz = mPages.size();
            String uri = si.item.pageName;
            int i = Math.max(si.timeIndex, 0);
            for (int j = i; j < sz; j++) {
                if (StringUtils.equals(mPages.get(j).pageName, uri)) {
                    si.timeIndex = j;
                    return j;
                }
            }
            int last = Math.min(i, sz - 1);
            for (int j = last; j >= 0; j--) {
                if (StringUtils.equals(mPages.get(j).pageName, uri)) {
                    si.timeIndex = j;
                    return j;
                }
            }
            // Marks the entry as outside the list, so scheduleItem treats nothing as playing from
            // it.
            si.timeIndex = INDEX_NOT_FOUND;
            return INDEX_NOT_FOUND;
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * Defaults are: resume from the last position, repeat forever, start mode 2 and time 0.
     */
    public void playPages(List<TorralixPlayList.PlayPage> newList, String showReason) {
        playPages(newList, INDEX_RESUME_LAST, REPEAT_COUNT_ALWAYS, 2, 0, showReason);
    }

    /**
     * The parameter order here is repeatCount then resumeIndex, which is the reverse of the full
     * overload it forwards to.
     */
    public void playPages(
            List<TorralixPlayList.PlayPage> newList,
            int repeatCount,
            int resumeIndex,
            String showReason
    ) {
        playPages(newList, resumeIndex, repeatCount, 2, 0, showReason);
    }

    /**
     * Replaces the list, then realigns the existing entries before scheduling. The preparing entry
     * is realigned too, so scheduleItem can compare it against the new list.
     */
    public void playPages(
            List<TorralixPlayList.PlayPage> newList,
            int resumeIndex,
            int repeatCount,
            int newItemAt,
            long newAtTime,
            String showReason
    ) {
        mNewItemAt = newItemAt;
        mNewAtTime = newAtTime;
        mPages.clear();
        mAllSectionUris.clear();
        mErrorSkipSet.clear();
        if (newList != null) {
            mPages.addAll(newList);
            for (TorralixPlayList.PlayPage page : newList) {
                mAllSectionUris.add(page.pageName);
            }
        }
        // Any finite count means playback stops once mPlayedCount reaches it.
        mStopPlayWhenPlayEnd = repeatCount != REPEAT_COUNT_ALWAYS;
        mRepeatCount = repeatCount;
        ScheduleInfo playing = getPlayingInfo();
        // Relocates the playing entry, and may set its timeIndex to -1 if the page is gone.
        int playIndex = findPlayingIndex(playing);
        // 同时矫正准备中项目在新列表中的序号
        findPlayingIndex(getPreparingInfo());
        // An explicit index is stored as is. scheduleItem wraps it modulo the list size when
        // searching.
        if (resumeIndex != INDEX_RESUME_LAST) {
            // 切换播放列表并且指定继续播放的序号， 从指定的序号开始播放
            mPlayedCount = 0;
            mNextPrepareIndex = resumeIndex;
            // 正在播放的项目不再对应新列表中的序号
            if (playing != null) {
                playing.timeIndex = INDEX_NOT_FOUND;
            }
        } else if (playIndex == INDEX_NOT_FOUND) {
            // 找不到正在播放的页面时，从之前记录的下一个页面继续，否则从头开始
            int nextUriIndex = indexOfUri(mNextPrepareUri);
            if (nextUriIndex != INDEX_NOT_FOUND) {
                mNextPrepareIndex = nextUriIndex;
            } else {
                mNextPrepareIndex = 0;
            }
        } else {
            // Continues right after the playing page, wrapping to 0. Playing at index 2 of 3 gives
            // 0. The list cannot be empty here because the playing page was found in it.
            mNextPrepareIndex = (playIndex + 1) % mPages.size();
        }
        scheduleItem(showReason, newItemAt, newAtTime, true);
    }

    /**
     * If the preparing entry already sits at this index and is in state 2 or 3, it is kept and
     * only rescheduled. Otherwise the index wraps modulo the size, so 5 in a 3-page list becomes
     * 2.
     */
    public void playIndex(String msg, int index) {
        ScheduleInfo next = getPreparingInfo();
        if (next != null && next.timeIndex == index) {
            if (next.getState() == 2
                    || next.getState() == 3) {
                scheduleNewItem(msg);
                return;
            }
        }
        mNextPrepareIndex = index % mPages.size();
        mNextPrepareUri = mPages.get(mNextPrepareIndex).pageName;
        scheduleNewItem(msg);
    }

    /**
     * Steps one past the playing entry's index. When nothing is playing from the list, the stored
     * search start is used. The start mode is always 2.
     */
    public void playNext(String showReason) {
        ScheduleInfo si = getPlayingInfo();
        if (si != null && si.timeIndex != INDEX_NOT_FOUND) {
            int next = (si.timeIndex + 1) % mPages.size();
            mNextPrepareIndex = next;
            mNextPrepareUri = mPages.get(mNextPrepareIndex).pageName;
        }
        scheduleItem(showReason, 2, 0, true);
    }

    public void playPre(String showReason) {
        ScheduleInfo si = getPlayingInfo();
        if (si != null && si.timeIndex != INDEX_NOT_FOUND) {
            int sz = mPages.size();
            // Adding sz keeps the result non-negative, so index 0 in a 4-page list gives 3. The
            // search in scheduleItem then runs backward, stepping further back past unplayable
            // pages.
            int pre = (si.timeIndex - 1 + sz) % sz;
            mNextPrepareIndex = pre;
            mNextPrepareUri = mPages.get(mNextPrepareIndex).pageName;
        }
        scheduleItem(showReason, 2, 0, false);
    }

    public List<TorralixPlayList.PlayPage> getPages() {
        // Returns the live list, so callers see later clears and replacements made by this class.
        return mPages;
    }

    @Override
    protected void onOkPlayChanged(boolean bad) {
        scheduleNewItem("ok-play-changed-" + bad);
    }

    @Override
    protected void onCacheChanged() {
        // Clearing the set gives pages that failed with retryable errors another chance on this
        // scheduling pass.
        mWaitCacheList.clear();
        scheduleNewItem("cache-changed");
    }

    protected abstract int getCacheState(ResourceKey key);

    /**
     * A page is playable only when all four checks pass: it is in the current list, it is not
     * error-skipped, it is cached, and it is not waiting for a cache change.
     */
    protected boolean checkPlayable(TorralixPlayList.PlayPage page) {
        if (!mAllSectionUris.contains(page.pageName)) {
            return false;
        }
        if (mErrorSkipSet.contains(page.pageName)) {
            return false;
        }
        if (!isPageCached(page)) {
            return false;
        }
        if (mWaitCacheList.contains(page.pageName)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPageStart(TorralixPlayList.PlayPage page) {
        // Resets the start mode to 1 and moves the search start past the page that just started.
        mNewItemAt = 1;
        advanceNextPrepare();
    }

    @Override
    protected void onReadyPrepareNext() {
        // Once the repeat limit is reached, no further page is prepared.
        if (mRepeatCount != REPEAT_COUNT_ALWAYS
                && mPlayedCount >= mRepeatCount) {
            Logger2.debugFormat(
                    "page",
                    "%s~ onReadyPrepareNext play count[%d] match!",
                    logTag,
                    mRepeatCount
            );
            return;
        }
        scheduleNewItem("ready-prepare-next");
    }

    private void scheduleNewItem(String showReason) {
        scheduleItem(showReason, mNewItemAt, mNewAtTime, true);
    }

    /**
     * Picks the next page to prepare. It decides whether the playing entry must be replaced,
     * searches the list from the search start in direction delta, and then either updates the
     * existing preparing entry's start mode or posts a new schedule.
     */
    private void scheduleItem(String showReason, int newItemAt, long newAtTime, boolean forward) {
        // Start mode 3 is rejected because a new item must always have a way to start.
        if (newItemAt == 3) {
            throw new IllegalArgumentException("newItemAt must not be AT_NEVER");
        }
        long now = currentTime();
        // With no pages, playback stops, unless the playing entry has stopAt 4 and its stopAtTime
        // has not yet passed.
        if (mPages.isEmpty()) {
            ScheduleInfo next = getPlayingInfo();
            if (next != null
                    && next.stopAt == 4
                    && next.stopAtTime >= now
            ) {
                // 定时关闭时间未达到，无需切换新的页面
                return;
            }
            postStopPlayNow(showReason);
            return;
        }
        // Returns without any scheduling while the base class reports that playback is not
        // allowed.
        if (!isOkToPlay()) {
            // 此通知不进行任何调度
            return;
        }
        TorralixPlayList.PlayPage newRequestItem = null;
        int delta = forward ? 1 : -1;
        int playIndex = INDEX_NOT_FOUND;
        boolean needStarNew = true;
        int sz = mPages.size();
        ScheduleInfo playing = getPlayingInfo();
        // needStarNew starts true when nothing is playing from this list. Otherwise it starts
        // false, and the checks below can turn it back on.
        if (playing != null && playing.timeIndex != INDEX_NOT_FOUND) {
            needStarNew = false;
            TorralixPlayList.PlayPage playingUri = playing.item;
            playIndex = playing.timeIndex;
            // The stored index must still point at the same page name; a mismatch throws.
            if (!StringUtils.equals(mPages.get(playIndex % sz).pageName, playingUri.pageName)) {
                // 不应该出现的异常
                throw new RuntimeException("Playing index changed unexpected! ");
            }
            // The playing entry needs replacing if it fails checkPlayable, is in state 7, has
            // stopAt 1 while in state 5, has stopAt 2, or has stopAt 4 with its time already
            // reached.
            int playingState = playing.getState();
            // playing的item通不过各种校验,在scheduleItem()的流程中让它退出playing状态
            if (!checkPlayable(playingUri)
                    || playingState == 7
            ) {
                needStarNew = true;
            } else if (playing.stopAt == 1
                    && playingState == 5) {
                needStarNew = true;
            } else if (playing.stopAt == 2) {
                needStarNew = true;
            } else if (playing.stopAt == 4
                    && playing.stopAtTime <= now) {
                needStarNew = true;
            }
        }
        // When no search start is recorded, the search begins after the playing index, or at 0 if
        // nothing is playing.
        int indexStart = mNextPrepareIndex;
        if (indexStart == INDEX_NOT_FOUND) {
            if (playIndex == INDEX_NOT_FOUND) {
                indexStart = 0;
            } else {
                indexStart = (playIndex + 1 + sz) % sz;
            }
        }
        int newRequestIndex = INDEX_NOT_FOUND;
        // Visits every index exactly once in direction delta. For example, with sz 4, start 1 and
        // a backward search, the order is 1, 0, 3, 2.
        for (int i = 0; i < sz; i++) {
            int index = (delta * i + indexStart + sz) % sz;
            TorralixPlayList.PlayPage page = mPages.get(index);
            if (checkPlayable(page)) {
                newRequestItem = page;
                newRequestIndex = index;
                break;
            }
        }
        // Playback stops only when nothing is playable and the playing entry also needs replacing.
        // A still-valid playing entry keeps playing even with no candidate found.
        if (newRequestItem == null && needStarNew) {
            // 没有一个可播放的项目,去除playing项目，直接停止启动
            postStopPlayNow(showReason);
            return;
        }
        boolean needPrepareNew = true;
        // The preparing entry is kept when it still passes the checks, has the same page name as
        // the candidate and is not in state 7.
        ScheduleInfo next = getPreparingInfo();
        if (next != null && newRequestItem != null) {
            TorralixPlayList.PlayPage nextUri = next.item;
            if (checkPlayable(nextUri)) {
                if (StringUtils.equals(nextUri.pageName, newRequestItem.pageName)) {
                    if (next.getState() != 7) {
                        needPrepareNew = false;
                    }
                }
            }
        }
        // Records the index the search found as the new search start when none was set.
        if (mNextPrepareIndex == PagePlaylist.INDEX_NOT_FOUND) {
            mNextPrepareIndex = newRequestIndex;
            mNextPrepareUri = mPages.get(newRequestIndex).pageName;
        }
        // When no new schedule is needed, only the preparing entry's start mode and time are
        // updated, and a change is reported only if the mode differs.
        if (!needPrepareNew || newRequestItem == null) {
            if (next == null) {
                return;
            }
            if (next.startAt == newItemAt) {
                return;
            }
            next.startAt = newItemAt;
            next.startAtTime = newAtTime;
            scheduleInfoChanged(showReason);
        } else {
            ScheduleBuilder b = newSchedule(newRequestItem, getPlayerName());
            // Mode 4 means start at newAtTime. A time already reached falls back to mode 2, so
            // newAtTime 1000 with now 1500 gives 2.
            if (newItemAt == 4) {
                if (newAtTime <= now) {
                    b.setStartAt(2);
                } else {
                    b.setStartAtTime(newAtTime);
                }
            } else {
                b.setStartAt(newItemAt);
            }
            Logger2.error(
                    "player",
                    logTag
                            + " post new " + newRequestIndex
                            + " " + newRequestItem.pageName
                            + " at " + ScheduleInfo.actionName(b.getStartAt())
            );
            b.setParams(onCreateInitData(newRequestItem));
            // The list index is stored in the entry so findPlayingIndex can relocate it after the
            // list changes.
            b.setStopAt(1)
                    .setTimeIndex(newRequestIndex)
                    .post(showReason);
        }
    }

    /**
     * Empties the list and the repeat count as stopPlayNow does, but hands a stop time to the base
     * class instead of stopping now.
     */
    protected void stopPlayAt(long time, String showReason) {
        mPages.clear();
        mRepeatCount = 0;
        notifyStopPlayAt(time, showReason);
    }

    protected void resetNextPrepareUri() {
        mNextPrepareUri = null;
    }

    @Override
    protected void onPageError(TorralixPlayList.PlayPage page, boolean isStart, PlayError pse) {
        // An error can be both non-skippable and retryable; in that case the page lands in both
        // sets.
        if (!pse.isSkippable()) {
            mErrorSkipSet.add(page.pageName);
        }
        if (pse.isRetryable()) {
            mWaitCacheList.add(page.pageName);
        }
        ScheduleInfo playing = getPlayingInfo();
        ScheduleInfo next = getPreparingInfo();
        // Entries are matched by object identity with the failed page, not by name.
        if (playing != null && page == playing.item) {
            // The search start is advanced only when it points at the failed entry's slot, so the
            // next search begins past it.
            if (playing.timeIndex == mNextPrepareIndex) {
                // 失败的是正在播放的项目，标记不再播放，跳进下一个
                advanceNextPrepare();
            }
        } else if (next != null && next.timeIndex == mNextPrepareIndex) {
            // 失败的是下一个项目，标记不再播放，跳进下下一个
            advanceNextPrepare();
        }
        // A failure at the last index counts as the end of a pass, just as a normal play end
        // would.
        if (playing != null && playing.item == page) {
            // 当前项目播放失败，播放下一个
            if (playing.timeIndex == mPages.size() - 1) {
                handleRepeatEnd("playing-error");
            } else {
                scheduleNewItem("playing-error");
            }
        }
        if (next != null && next.item == page) {
            // 下个项目播放失败， 播放再下个
            if (next.timeIndex == mPages.size() - 1) {
                handleRepeatEnd("next-error");
            } else {
                scheduleNewItem("next-error");
            }
        }
    }

    /**
     * Writes one line per page, marking the playing entry with [+] and the preparing entry with
     * [-], matched by identity.
     */
    @Override
    public void dumpPlayList(StringBuilder sb, String prefix) {
        if (mPages.isEmpty()) {
            sb.append(prefix);
            sb.append("No pages\n");
            return;
        }
        ScheduleInfo playing = getPlayingInfo();
        ScheduleInfo next = getPreparingInfo();
        for (TorralixPlayList.PlayPage param : mPages) {
            sb.append(prefix);
            if (playing != null && playing.item == param) {
                sb.append("[+]");
            } else if (next != null && next.item == param) {
                sb.append("[-]");
            } else {
                sb.append("[ ]");
            }
            dumpPageInfo(param, sb);
            sb.append('\n');
        }
    }

    @Override
    protected void onPagePlayEnd(TorralixPlayList.PlayPage page) {
        // A pass is counted only when the search start has wrapped to 0 and the last page is the
        // one ending. For example, with 3 pages, starting index 2 moved the search start from 2 to
        // 0 in onPageStart.
        ScheduleInfo playing = getPlayingInfo();
        if (mNextPrepareIndex == 0
                && playing != null
                && playing.item == page
                && playing.timeIndex == mPages.size() - 1) {
            // 列表最后一个页面播放完成，计一次循环
            handleRepeatEnd("play-end");
        }
        // Makes sure a preparing entry exists after each page ends.
        if (getPreparingInfo() == null) {
            // 没有下一个项目， 创建新下一个
            scheduleNewItem("page-play-end");
        }
    }

    @Override
    protected void onPagePreparing(TorralixPlayList.PlayPage page) {
        super.onPagePreparing(page);
        mCacheOkWatchList.add(page.pageName);
    }

    @Override
    protected void onPageStop(TorralixPlayList.PlayPage page) {
        super.onPageStop(page);
        mCacheOkWatchList.remove(page.pageName);
    }

    /**
     * Reports null when there are no contents. Otherwise it reports one CacheState per content,
     * using the subclass's getCacheState.
     */
    public void clientCacheChanged() {
        if (mContentMap.isEmpty()) {
            reportCacheChanged(null);
            return;
        }
        List<TorralixPageManager.CacheState> lst = new ArrayList<>(mContentMap.size());
        for (ResourceKey content : mContentMap.values()) {
            int state = getCacheState(content);
            lst.add(new TorralixPageManager.CacheState(content.first, state));
        }
        reportCacheChanged(lst);
    }

    /**
     * A null list just clears the map, and null entries are skipped. The new state is reported
     * right away.
     */
    public void setContents(List<ResourceKey> contents) {
        mContentMap.clear();
        if (contents != null) {
            for (ResourceKey content : contents) {
                if (content == null) {
                    continue;
                }
                mContentMap.put(content.first, content);
            }
        }
        clientCacheChanged();
    }

    public int getCount() {
        return mPages.size();
    }

    /**
     * Uses the time since boot, so newAtTime and stopAtTime must be given on the same clock for
     * the comparisons in scheduleItem to hold.
     */
    protected long currentTime() {
        return SystemClock.elapsedRealtime();
    }
}
