/*
 * Turns an ordered list of ResourceKey entries into scheduler items. It picks the next playable
 * entry by cycling through the list and posts it as the preparing item. playList replaces the
 * list, re-matches the playing and preparing indices against it and chooses a cursor
 * (mNextPrepareIndex with its key mNextPrepareUri). schedulePlay then scans from that cursor for
 * an entry that passes checkPlayable. Item callbacks (start, error, end, ready-to-prepare-other)
 * move the cursor and call updatePlay, which runs schedulePlay again. Passes through the list are
 * counted against a repeat limit, and play time paused by onOkPlayChanged is carried into
 * buildPlayItem so the item can resume.
 */
package ashy.earl.player;

import android.os.SystemClock;
import android.text.TextUtils;

import app.resource.ResourceKey;
import app.cache2.CacheManager;
import app.cache2.CacheManager2.ResourceSetLoad;
import app.core.Logger2;
import app.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayList extends PlayScheduler {

    /**
     * When mRepeatCount holds this value, handlePlayEnd and onItemExtraState skip the played-count
     * checks, so the list cycles without end.
     */
    public static final int REPEAT_COUNT_ALWAYS = Integer.MAX_VALUE;
    public static final int INDEX_NOT_FOUND = -1;
    public static final int INDEX_RESUME_LAST = -1;

    private static final boolean ORDER_DEBUG = false;

    /**
     * Holds the entries in play order, and ScheduleInfo.playIndex values index into it. getData
     * hands out this same list object.
     */
    private final List<ResourceKey> mData = new ArrayList<>();

    /**
     * -1 means no next position has been chosen yet; schedulePlay then starts after the playing
     * item.
     */
    private int mNextPrepareIndex = -1;

    /**
     * Key of the entry at mNextPrepareIndex. playList uses it to find the cursor again by key
     * after the list is replaced and the playing item is gone.
     */
    private String mNextPrepareUri;
    /**
     * Counts passes that reached the last entry, via handlePlayEnd. It is reset only when playList
     * receives a definite newIndex.
     */
    private int mPlayedCount;
    private int mRepeatCount;
    private boolean mStopPlayWhenPlayEnd;
    /**
     * mStartTime is the elapsed-realtime reading at the last start. mAlreadyPlayTime accumulates
     * the play time of mLastUri from before a pause and is passed to buildPlayItem. Both start at
     * -1.
     */
    private long mStartTime = -1;
    private long mAlreadyPlayTime = -1;
    private String mLastUri = null;
    /**
     * Start type and time that updatePlay uses for new items. playList sets them, and each STARTED
     * callback resets the type to 1.
     */
    private int mNewItemAt = 1;
    private long mNewAtTime;

    public PlayList(String tag) {
        super(tag);
    }

    /**
     * Moves the cursor forward and wraps it, e.g. size 3 and index 2 goes to 0. On an empty list
     * the index becomes 0 and the key null.
     */
    private void advancePrepareIndex() {
        mNextPrepareIndex++;
        if (mNextPrepareIndex >= mData.size()) {
            mNextPrepareIndex = 0;
        }

        if (mData.isEmpty()) {
            mNextPrepareUri = null;
        } else {
            mNextPrepareUri = mData.get(mNextPrepareIndex).key;
        }
    }

    /**
     * Finds the item's key (field first) in the current list, searching forward from its old index
     * and then backward. A match at or after the old position wins, e.g. in [A,B,A] with old index
     * 1, A is found at 2. The result is written into playing.playIndex, or -1 if absent. On an
     * empty list both loops are skipped.
     */
    private int findItemIndex(ScheduleInfo playing) {
        if (playing == null || playing.playIndex == -1) {
            return -1;
        }
        if (playing.playIndex < 0) {
            Logger2.errorFormat("player", "%s~ findIndex unexpected playIndex[%d]", logTag, playing.playIndex);
            return -1;
        }
        int size = mData.size();
        String uri = ((ResourceKey) playing.item.data).first;
        int p = Math.max(playing.playIndex, 0);
        for (int i = p; i < size; i++) {
            if (StringUtils.isEqual(mData.get(i).first, uri)) {
                playing.playIndex = i;
                return i;
            }
        }
        for (int i = Math.min(p, size - 1); i >= 0; i--) {
            if (StringUtils.isEqual(mData.get(i).first, uri)) {
                playing.playIndex = i;
                return i;
            }
        }
        playing.playIndex = -1;
        return -1;
    }

    /**
     * Matches on key, unlike findItemIndex, which compares first. Returns the lowest matching
     * index, and -1 for a null or empty key.
     */
    private int indexOfUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return -1;
        }
        final int size = mData.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(mData.get(i).key, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts one pass. At a finite limit, with mStopPlayWhenPlayEnd set the list is emptied via
     * playList(null,...), which leads schedulePlay into its empty-list branch. Otherwise the
     * playing item is kept with stop type 3. Example with a limit of 2: the first call gives count
     * 1 and updatePlay, and the second reaches the limit.
     */
    private void handlePlayEnd(String reason) {
        mPlayedCount++;
        if (mRepeatCount != Integer.MAX_VALUE && mPlayedCount >= mRepeatCount) {
            if (mStopPlayWhenPlayEnd) {
                String reasonCount = "repeat-count-match-" + mPlayedCount;
                playList(null, reasonCount + "-" + reason);
            } else {
                ScheduleInfo scPlaying = getPlayingInfo();
                if (scPlaying != null) {
                    // never stop
                    scPlaying.stopType = 3;
                }
                notifyScheduleInfoChanged("list-never-stop-" + reason);
            }
        } else {
            updatePlay(reason);
        }
        onPlayEndByCount(mPlayedCount);
    }

    private void schedulePlay(final String reason, final int newItemAt, final long newItemAtTime,
                               final boolean next, final boolean userCmd) {
        // start type 3 means "never"
        if (newItemAt == 3) {
            throw new IllegalArgumentException("newItemAt must not be AT_NEVER");
        }
        // Taken from currentTime(), so a subclass clock also governs the stop-time comparisons
        // below.
        final long now = currentTime();

        if (mData.isEmpty()) {
            ScheduleInfo playing = getPlayingInfo();
            // keep playing while a stop date is set and not reached yet
            if (playing != null
                    && playing.stopType == 4
                    && playing.stopTime >= now) {
                return;
            }
            // Reached when the list is empty and the playing item has no future stop date.
            notifyStopPlayNow(reason);
            return;
        }
        // While playback is not allowed nothing is posted; onOkPlayChanged calls updatePlay once
        // it is allowed again.
        if (!isOkToPlay()) {
            return;
        }
        // Forward for updatePlay, playNext and prepareNext, backward only for playPre.
        final int delta = next ? 1 : -1;
        final int size = mData.size();

        int playIndex = -1;
        // Whether the playing item may be stopped when no playable entry is found. It stays true
        // if nothing plays, its index is unknown, or it is unplayable or errored.
        boolean stopPlaying = true;

        ScheduleInfo playing = getPlayingInfo();
        if (playing != null) {
            playIndex = playing.playIndex;
            if (playIndex != INDEX_NOT_FOUND) {
                ResourceKey data = (ResourceKey) playing.item.getData();
                // The modulo keeps the lookup inside the list. A key mismatch means playIndex was
                // not re-matched after a list change, and the code throws instead of guessing.
                int modInPlay = playIndex % size;
                if (!StringUtils.isEqual(mData.get(modInPlay).first, data.first)) {
                    throw new RuntimeException("Playing index changed unexpected! ");
                }
                final int state = playing.item.getState();
                boolean playingOkPlay = checkPlayable(data) && state != PlayItem.ERROR;
                if (playingOkPlay) {
                    stopPlaying = (playing.stopType == 1
                            && state == PlayItem.PLAY_END)
                            || playing.stopType == 2
                            || (playing.stopType == 4 && playing.stopTime <= now);
                }
            }
        }
        // Without a cursor, scanning starts right after the playing entry, e.g. size 4 and
        // playIndex 3 gives (3+1+4)%4 = 0, or at 0 when nothing is playing.
        int startIndex = mNextPrepareIndex;
        if (startIndex == -1) {
            if (playIndex == INDEX_NOT_FOUND) {
                startIndex = 0;
            } else {
                startIndex = (playIndex + 1 + size) % size;
            }
        }
        ResourceKey resource = null;
        int resourceIndex = -1;
        boolean needPrepare = true;
        for (int i = 0; i < size; i++) {
            // Visits each position once from startIndex in the direction of delta. For example,
            // size 4, start 1, backward visits 1, 0, 3, 2. The first playable entry is chosen.
            resourceIndex = (i * delta + startIndex + size) % size;
            resource = mData.get(resourceIndex);
            if (checkPlayable(resource)) {
                break;
            } else {
                resource = null;
                resourceIndex = -1;
            }
        }
        if (resource == null && stopPlaying) {
            notifyStopPlayNow(reason);
            return;
        }

        // An existing preparing item is reused only if it is playable, has the same key and is not
        // in ERROR.
        ScheduleInfo prepare = getPreparingInfo();
        if (prepare != null && resource != null) {
            ResourceKey data = (ResourceKey) prepare.item.getData();
            needPrepare = !checkPlayable(data)
                    || !StringUtils.isEqual(data.first, resource.first)
                    || prepare.item.getState() == PlayItem.ERROR;
        }
        // The cursor takes the chosen index only when unset; otherwise callers or callbacks
        // already placed it.
        if (mNextPrepareIndex == -1) {
            mNextPrepareIndex = resourceIndex;
            mNextPrepareUri = mData.get(resourceIndex).key;
        }

        if (needPrepare && resource != null) {
            // The accumulated play time goes in as startTime, so an item paused by onOkPlayChanged
            // can resume.
            PlayItem item = buildPlayItem(resource, mAlreadyPlayTime);

            // For user commands onReady is called at once, here and on a reused preparing item
            // below.
            if (userCmd) {
                item.onReady();
            }
            ScheduleBuilder builder = newSchedule(item);
            // start type 4 means "at a given time"
            if (newItemAt == 4) {
                // A requested start time already reached falls back to state 2 instead of
                // scheduling into the past.
                if (newItemAtTime <= now) {
                    builder.setState(2);
                } else {
                    builder.startAtTime(newItemAtTime);
                }
            } else {
                builder.setState(newItemAt);
            }
            Logger2.error("player", logTag + " post new " + resourceIndex + " " + resource.key
                    + " at " + ScheduleInfo.typeName(builder.getState()));
            // Each new item gets stop type 1 and its list index, which findItemIndex and the
            // callbacks later compare with the cursor.
            builder
                    .setStopType(1)
                    .setIndex(resourceIndex).notifyPreparing(reason);
        } else if (prepare != null) {
            if (userCmd) {
                prepare.item.onReady();
            }
            // Only the start type is compared; when it already matches, a differing start time is
            // not applied.
            if (prepare.startType == newItemAt) {
                return;
            }
            prepare.startType = newItemAt;
            prepare.startTime = newItemAtTime;
            notifyScheduleInfoChanged(reason);
        }
    }

    /**
     * Hook for filtering entries; rejected ones are skipped by the scan and the current or
     * preparing item using them gets replaced.
     */
    protected boolean checkPlayable(ResourceKey data) {
        return true;
    }

    /**
     * Milliseconds since boot, used only for stop-time comparisons in schedulePlay.
     */
    protected long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    protected String dumpItemInfo(ResourceKey data, CacheManager cl) {
        return null;
    }

    /**
     * Marks the playing entry [+], the preparing entry [-] and the cursor [#]. Playing and
     * preparing are found by object identity, not by key.
     */
    @Override
    public void dumpPlayList(StringBuilder sb, String prefix) {
        if (getData().isEmpty()) {
            sb.append(prefix).append("No sections\n");
            return;
        }

        ScheduleInfo playing = getPlayingInfo();
        ScheduleInfo prepare = getPreparingInfo();
        int nextPrepare = getNextPrepareIndex();
        List<ResourceKey> data = getData();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            ResourceKey key = data.get(i);
            sb.append(prefix);
            if (playing != null && playing.item.getData() == key) {
                sb.append("[+]");
            } else if (prepare != null && prepare.item.getData() == key) {
                sb.append("[-]");
            } else if (nextPrepare == i) {
                sb.append("[#]");
            } else {
                sb.append("[ ]");
            }
            sb.append(dumpItemInfo(key, null));
            sb.append('\n');
        }
    }

    /**
     * Runs the same search as findItemIndex but restores playIndex afterwards, so the schedule is
     * left unchanged.
     */
    public int findIndexOpen(ScheduleInfo playingInfo) {
        int origin = playingInfo.playIndex;
        int found = findItemIndex(playingInfo);
        playingInfo.playIndex = origin;
        return found;
    }

    public int getCount() {
        return mData.size();
    }

    public List<ResourceKey> getData() {
        return mData;
    }

    protected int getNextPrepareIndex() {
        return mNextPrepareIndex;
    }

    /**
     * Skips preparing when the playing item is the last entry of the final allowed pass, e.g.
     * limit 2, count 1, size 3, index 2 gives 1+1 >= 2. Otherwise it moves the cursor off the
     * playing position and schedules only if nothing is already preparing.
     */
    @Override
    protected void onItemExtraState(PlayItem item, int state, Object extra) {
        if (state == PlayItem.MSG_TYPE_READY_PREPARE_OTHER) {
            ScheduleInfo playingInfo = getPlayingInfo();
            if (playingInfo != null && playingInfo.item == item
                    && playingInfo.playIndex == mData.size() - 1
                    && (mRepeatCount != Integer.MAX_VALUE && (mPlayedCount + 1 >= mRepeatCount))
                    ) {
                return;
            }

            if (playingInfo != null && playingInfo.playIndex == mNextPrepareIndex) {
                advancePrepareIndex();
            }
            if (getPreparingInfo() == null) {
                updatePlay("itemReadyPrepareOther");
            }
        }
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object data) {
        if (state == PlayItem.STARTED) {
            ResourceKey key = (ResourceKey) item.data;
            // Timing restarts on every start; the accumulated offset is cleared only for a
            // different key, so the same key starting again keeps it.
            mStartTime = SystemClock.elapsedRealtime();
            if (mLastUri == null || !mLastUri.equals(key.key)) {
                mAlreadyPlayTime = 0;
                mLastUri = key.key;
            }
            // Later items posted by updatePlay start with type 1, whatever start type playList
            // set.
            mNewItemAt = 1;
            // Moves the cursor past the started position, e.g. index 2 of 3 wraps to 0.
            advancePrepareIndex();

        } else if (state == PlayItem.ERROR) {
            // Moves the cursor off the failed position, then counts a pass if the failed item was
            // the last entry, or schedules the next one.
            ScheduleInfo playingInfo = getPlayingInfo();
            ScheduleInfo preparingInfo = getPreparingInfo();
            if (playingInfo != null && item == playingInfo.item) {
                if (playingInfo.playIndex == mNextPrepareIndex) {
                    advancePrepareIndex();
                }
            } else if (preparingInfo != null && preparingInfo.playIndex == mNextPrepareIndex) {
                advancePrepareIndex();
            }
            if (playingInfo != null && item == playingInfo.item) {
                if (playingInfo.playIndex == mData.size() - 1) {
                    handlePlayEnd("playing-error");
                } else {
                    updatePlay("playing-error");
                }
            }
            if (preparingInfo != null && item == preparingInfo.item) {
                if (preparingInfo.playIndex == mData.size() - 1) {
                    handlePlayEnd("next-error");
                } else {
                    updatePlay("next-error");
                }
            }

        } else if (state == PlayItem.PLAY_END) {
            ResourceKey key = (ResourceKey) item.data;
            // Clears the timing for the key that ended, so it starts over from zero next time.
            if (mLastUri != null && mLastUri.equals(key.key)) {
                mStartTime = mAlreadyPlayTime = 0;
            }
            ScheduleInfo playingInfo = getPlayingInfo();
            // STARTED already wrapped the cursor to 0 for the last entry, so this matches only the
            // end of a full pass.
            if (mNextPrepareIndex == 0 && playingInfo != null && playingInfo.item == item
                    && playingInfo.playIndex == mData.size() - 1) {
                handlePlayEnd("play-end");
            }
            if (getPreparingInfo() == null) {
                updatePlay("item-play-end");
            }
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {
        ScheduleInfo playingInfo = getPlayingInfo();
        // On losing permission while STARTED, the cursor is put back on the playing entry and
        // elapsed time is added. For example, started at 10000 ms and paused at 25000 adds 15000,
        // so re-preparing resumes from there.
        if (!okPlay && info != null && playingInfo != null) {
            if (playingInfo.item.getState() == PlayItem.STARTED) {
                mNextPrepareIndex = playingInfo.playIndex;
                mNextPrepareUri = ((ResourceKey) playingInfo.item.data).key;
                if (mStartTime > 0 && mLastUri != null) {
                    mAlreadyPlayTime += SystemClock.elapsedRealtime() - mStartTime;
                }
            }
        }
        if (okPlay) {
            updatePlay("okPlay");
        }
    }

    @Override
    protected void onStart() {
        updatePlay("onStart");
    }

    /**
     * When the preparing item is already at index and is PREPARING or PREPARED it is kept.
     * Otherwise the cursor moves to index modulo the size, e.g. 7 in a list of 5 gives 2.
     */
    public void playIndex(String reason, int index) {
        ScheduleInfo prepare = getPreparingInfo();
        if (prepare != null
                && prepare.playIndex == index
                && (prepare.item.getState() == PlayItem.PREPARING || prepare.item.getState() == PlayItem.PREPARED)) {
            updatePlay(reason);
            return;
        }
        index = index % mData.size();
        mNextPrepareIndex = index;
        mNextPrepareUri = mData.get(index).key;
        updatePlay(reason);
    }

    /**
     * Plays the list with no fixed start, no repeat limit, start type 2 and time 0.
     */
    protected void playList(List<ResourceKey> ref, String reason) {
        playList(ref, INDEX_NOT_FOUND, REPEAT_COUNT_ALWAYS, 2, 0, reason);
    }

    public void playNext(String reason) {
        ScheduleInfo playing = getPlayingInfo();
        if (playing != null && playing.playIndex != INDEX_NOT_FOUND) {
            // Example: playing index 4 of 5 sets the cursor to 0.
            int modified = (playing.playIndex + 1) % mData.size();
            mNextPrepareIndex = modified;
            mNextPrepareUri = mData.get(modified).key;
        }
        schedulePlay(reason, 2, 0, true, true);
    }

    public void playPre(String reason) {
        ScheduleInfo playing = getPlayingInfo();
        if (playing != null && playing.playIndex != INDEX_NOT_FOUND) {
            int size = mData.size();
            // Adding size keeps the result non-negative, e.g. index 0 of 5 gives 4. The backward
            // scan then skips unplayable entries.
            int modified = (playing.playIndex - 1 + size) % mData.size();
            mNextPrepareIndex = modified;
            mNextPrepareUri = mData.get(modified).key;
        }
        schedulePlay(reason, 2, 0, false, true);
    }

    public void prepareNext(String reason) {
        ScheduleInfo prepare = getPreparingInfo();
        if (prepare != null && prepare.playIndex != INDEX_NOT_FOUND) {
            // Starts after the preparing item, not the playing one, and posts with start type 1.
            int modified = (prepare.playIndex + 1) % mData.size();
            mNextPrepareIndex = modified;
            mNextPrepareUri = mData.get(modified).key;
        }
        schedulePlay(reason, 1, 0, true, true);
    }

    /**
     * With the key cleared, playList falls back to index 0 when the playing item is missing from
     * the new list.
     */
    protected void resetNextPrepareUri() {
        mNextPrepareUri = null;
    }

    /**
     * Empties the list and sets the limit to 0, so later schedulePlay calls take the empty-list
     * branch.
     */
    protected void stopPlayAt(long stopAtTime, String reason) {
        mData.clear();
        mRepeatCount = 0;
        notifyStopPlayAt(stopAtTime, reason);
    }

    /**
     * Scans forward as a non-user command, with the start type and time last set by playList or
     * reset by STARTED.
     */
    public void updatePlay(String reason) {
        schedulePlay(reason, mNewItemAt, mNewAtTime, true, false);
    }

    /**
     * Supplied by subclasses; startTime receives mAlreadyPlayTime.
     */
    abstract protected PlayItem buildPlayItem(ResourceKey key, long startTime);

    /**
     * Any finite repeatCount makes handlePlayEnd empty the list once that many passes finish. Any
     * newIndex other than INDEX_NOT_FOUND restarts from position 0 with the count reset.
     */
    protected void playList(List<ResourceKey> ref, int newIndex, int repeatCount,
                            int atType, long atTime, String reason) {
        mNewItemAt = atType;
        mNewAtTime = atTime;
        mData.clear();
        if (ref != null) {
            mData.addAll(ref);
        }
        mStopPlayWhenPlayEnd = repeatCount != Integer.MAX_VALUE;
        mRepeatCount = repeatCount;

        // The list is replaced first so findItemIndex can match the playing and preparing indices
        // to it. Without that, schedulePlay throws on an index that no longer matches.
        ScheduleInfo playing = getPlayingInfo();
        int playingIndex = findItemIndex(playing);
        ScheduleInfo prepare = getPreparingInfo();
        findItemIndex(prepare);

        if (newIndex != INDEX_NOT_FOUND) {
            mPlayedCount = 0;
            mNextPrepareIndex = 0;
            if (playing != null) {
                // Detaching the playing item stops schedulePlay from starting after it or checking
                // its key.
                playing.playIndex = INDEX_NOT_FOUND;
            }
        } else {
            // Continues after the playing item; if that is gone, from the remembered key;
            // otherwise from 0.
            if (playingIndex == INDEX_NOT_FOUND) {
                int foundNext = indexOfUri(mNextPrepareUri);
                if (foundNext != INDEX_NOT_FOUND) {
                    mNextPrepareIndex = foundNext;
                } else {
                    mNextPrepareIndex = 0;
                }
            } else {
                // Example: playing found at 2 of 3 gives a cursor of 0.
                mNextPrepareIndex = (playingIndex + 1) % mData.size();
            }
        }
        schedulePlay(reason, mNewItemAt, mNewAtTime, true, false);
        // Read again because schedulePlay may have posted a new preparing item.
        prepare = getPreparingInfo();
        // Read again because schedulePlay may have just posted a new preparing item.
        if (prepare != null) {
            prepare.enabled = true;
        }

    }

    /**
     * Hook run after each counted pass with the running total.
     */
    protected void onPlayEndByCount(int playedCount) {

    }


    public interface PlayListListener extends OkPlayListener {
        void onItemScheduled(PlayList list, ResourceSetLoad item, int playIndex);

        void onPlayListEnded(PlayList list);
    }
}
