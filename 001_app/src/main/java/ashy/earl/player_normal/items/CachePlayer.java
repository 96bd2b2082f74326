/*
 * Schedules a list of Section items on top of PlayList, deciding for each item whether it may play
 * from list membership, the IM client state, the cache index and a map of play errors per item.
 * Listeners on the IM client and on the cache client add or remove entries in that error map and
 * then call updatePlay so the scheduler checks the items again; onStart registers them and onStop
 * removes them. playSections replaces the list, resets the tracked state, swaps the cache listener
 * and tells PlayListListener listeners the list ended. Item state changes go to registered
 * PlayStateCallback objects and also drive the error and network-watch bookkeeping.
 */
package ashy.earl.player_normal.items;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;

import app.core.Logger2;

import app.cover2.NormalPlayDataHelper;
import app.cover2.Section;

import app.im.ImClient;
import app.im.MessageListener;

import app.monitor.LoaderListenerAdapter;

import app.resource.ResourceKey;

import android.util.Log;

import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CachePlayer extends PlayList {
    /**
     * The first value of every section in the current list; checkPlayable rejects any section not
     * here, and both playSections and stopPlayAt clear it.
     */
    private final HashSet<String> mAllSectionUris = new HashSet();
    /**
     * First values of non-preload sections that reached item state 2 and have not yet reached
     * state 8; if the IM state leaves 5 while this is non-empty, it is cleared and play is
     * re-evaluated.
     */
    private final HashSet<String> mWatchNetworkList = new HashSet();
    /**
     * Maps a section's first value to the error that keeps it from playing; any entry makes
     * checkPlayable return false until a listener, onStart, clearSkipErrors or a new list removes
     * it.
     */
    private final HashMap<String, PlayError> mErrorSkipSet = new HashMap();
    private boolean mDisableResumePlay;
    /**
     * State 5 drops type 3 errors and reschedules; any other state reschedules only when a
     * non-preload item is being watched, so further offline notices with nothing watched do
     * nothing.
     */
    private final MessageListener mImListener = new MessageListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 5) {
                CachePlayer.this.removeRecoverableErrors();
                CachePlayer.this.updatePlay("im-login");
            } else if (!CachePlayer.this.mWatchNetworkList.isEmpty()) {
                CachePlayer.this.mWatchNetworkList.clear();
                CachePlayer.this.updatePlay("im-offline");
            }

        }

        @Override
        public void onNewMsg(String session, String conceal) {
        }
    };
    private CacheManager.CacheListener mCacheLoadListener = new LoaderListenerAdapter() {
        @Override
        public void onLoadStateChanged(CacheManager2.ResourceSetLoad load, int state) {
            // Compared with keys taken from section.first, so a load only affects skip entries
            // when its request uri equals a section's first value.
            String refKey = load.request.uri;
            // On STATE_CACHED, a type 1 entry (the error recorded for a missing index entry) is
            // cleared so the item can return. A one-item list is stopped and restarted so it plays
            // the freshly cached content.
            if (state == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                PlayError error = CachePlayer.this.mErrorSkipSet.get(refKey);
                if (error != null && error.type == PlayError.TYPE_NOT_CACHED) {
                    CachePlayer.this.mErrorSkipSet.remove(refKey);
                    CachePlayer.this.updatePlay("cache-ok");
                }

                // This size check ignores refKey, so a one-item list is replayed on every load
                // that becomes cached, including loads of other resources.
                if (CachePlayer.this.getData().size() == 1) {
                    CachePlayer.this.notifyStopPlayNow("one-item-replay");
                    CachePlayer.this.playNext("cached");
                }
            } else if (CachePlayer.this.mAllSectionUris.contains(refKey) && !CachePlayer.this.mCacheClient.hasIndexEntry(refKey) && !CachePlayer.this.mErrorSkipSet.containsKey(refKey)) {
                CachePlayer.this.mErrorSkipSet.put(refKey, PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                CachePlayer.this.updatePlay("playing-cache-changed");
            }

            // Every load state change, whatever its key, is passed on to listeners that are
            // PlayListListener instances.
            Iterator iterator = CachePlayer.this.mListeners.iterator();

            while (iterator.hasNext()) {
                PlayScheduler.OkPlayListener listener = (PlayScheduler.OkPlayListener) iterator.next();
                if (listener instanceof PlayList.PlayListListener) {
                    ((PlayList.PlayListListener) listener).onItemScheduled(CachePlayer.this, load, state);
                }
            }

        }
    };
    /**
     * Can be null; set by playSections, cleared by stopPlayAt, and its listener is attached only
     * while the player is started.
     */
    private CacheManager mCacheClient;
    /**
     * Read only when an item reaches state 3 in a one-item list, so changing it does not affect an
     * item already past that state.
     */
    private boolean mOneItemAlwaysPlay;
    /**
     * Receives every item state that reaches onItemStateChanged.
     */
    private List<PlayStateCallback> list = new ArrayList<>();
    private final ImClient mImClient = ImClient.getInstance();

    protected CachePlayer(String logTag) {
        super(logTag);
    }

    public void addPlayStateCallBack(PlayStateCallback callBack) {
        list.add(callBack);
    }

    public void removePlayStateCallBack(PlayStateCallback callBack) {
        list.remove(callBack);
    }

    public interface PlayStateCallback {
        void onStateChanged(int state);
    }

    // Drops skipped items whose error has type 3, so they can be retried.
    private void removeRecoverableErrors() {
        if (!this.mErrorSkipSet.isEmpty()) {
            Iterator it = this.mErrorSkipSet.values().iterator();

            while (true) {
                PlayError error;
                // The do-while skips null values; the method returns once the iterator is
                // exhausted, removing entries through the iterator so the map is not changed under
                // it.
                do {
                    if (!it.hasNext()) {
                        return;
                    }

                    error = (PlayError) it.next();
                } while (error == null);

                if (error.type == PlayError.TYPE_STOP_PLAY_NO_NET) {
                    it.remove();
                }
            }
        }
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey key, long ephemeral) {
        // Keys are cast to Section, so any other key type throws ClassCastException.
        return this.buildPlayItem((Section) key, ephemeral);
    }

    protected PlayItem buildPlayItem(Section data, long ephemeral) {
        // The ephemeral value is ignored; each item is a MediaItem bound to whichever cache client
        // is current when it is built.
        return new MediaItem(data, this.mCacheClient);
    }

    @Override
    protected boolean checkPlayable(ResourceKey key) {
        return this.checkPlayable((Section) key);
    }

    /**
     * Checks run in order: list membership, IM state for non-preload sections, an existing skip
     * entry, then the cache index for delayed-cache sections. Example: a delayed-cache section
     * with no index entry is recorded as not cached, so later calls stop at the skip-entry check
     * until the cache listener removes it on STATE_CACHED.
     */
    protected boolean checkPlayable(Section section) {
        if (!mAllSectionUris.contains(section.first)) {
            return false;
        } else if (!section.isPreloadCache() && mImClient.getState() != 5) {
            return false;
        } else if (mErrorSkipSet.get(section.first) != null) {
            return false;
        } else if (mCacheClient != null && section.isDelayedCache()) {
            if (!mCacheClient.hasIndexEntry(section.first)) {
                mErrorSkipSet.put(section.first, PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Removes TYPE_NEED_SKIP entries and then calls updatePlay even if none were removed; with an
     * empty map it returns without rescheduling.
     */
    public void clearSkipErrors() {
        if (!this.mErrorSkipSet.isEmpty()) {
            Iterator it = this.mErrorSkipSet.values().iterator();

            while (true) {
                PlayError error;
                do {
                    if (!it.hasNext()) {
                        this.updatePlay("clear-skip-errors");
                        return;
                    }

                    error = (PlayError) it.next();
                } while (error == null);

                if (error.type == PlayError.TYPE_NEED_SKIP) {
                    it.remove();
                }
            }

        }
    }

    @Override
    protected String dumpItemInfo(ResourceKey key, CacheManager cache) {
        return this.dumpItemInfo((Section) key, cache);
    }

    /**
     * Builds a one-line summary shaped like type_id-etag[scheduleId] - state - order[playOrder] -
     * error, writing non-cache when no client is given or set and no-cache when the client holds
     * no load for the section.
     */
    protected String dumpItemInfo(Section data, CacheManager cache) {
        if (cache == null) {
            cache = this.mCacheClient;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(data.sectionType);
        sb.append("_");
        sb.append(data.sectionId);
        sb.append("-");
        sb.append(data.etag);
        sb.append('[');
        sb.append(data.scheduleId);
        sb.append("] - ");
        if (cache == null) {
            sb.append("non-cache");
        } else {
            CacheManager2.ResourceSetLoad load = cache.getCache(data.first, data.second);
            if (load == null) {
                sb.append("no-cache");
            } else {
                sb.append(CacheManager2.ResourceSetLoad.stateName(load.getState()));
                sb.append(" - order[");
                sb.append(data.playOrder);
                sb.append(']');
            }
        }

        PlayError error = this.mErrorSkipSet.get(data.first);
        if (error != null) {
            sb.append(" - ");
            sb.append(error);
        }

        return sb.toString();
    }

    public CacheManager getCacheClient() {
        return this.mCacheClient;
    }

    public void setOneItemAlwaysPlay(boolean alwaysPlay) {
        this.mOneItemAlwaysPlay = alwaysPlay;
        Logger2.error("player", this.logTag + " setOneItemAlwaysPlay: " + alwaysPlay);
    }

    /**
     * Called at item state 3; sets never-stop only on a SectionItem in a list of exactly one item.
     * It never sets it back to false; playSections does that for the preparing and playing items.
     */
    private void applyOneItemAlwaysPlay(PlayItem schedulable) {
        if (this.getData().size() == 1) {
            if (schedulable instanceof SectionItem && this.mOneItemAlwaysPlay) {
                ((SectionItem) schedulable).setNeverStop(true);
            }
        }

    }

    /**
     * Dereferences mCacheClient directly, so a cache client must have been set by playSections.
     */
    public CacheManager2.ResourceSetLoad getCacheState(String cacheName, String plannedUrl) {
        return this.mCacheClient.getCache(cacheName, plannedUrl);
    }

    /**
     * Stops the playing item through its own stopSelf; the playing item must be a SectionItem or
     * the cast throws.
     */
    public void mockBug() {
        ScheduleInfo scheduleInfo = this.getPlayingInfo();
        if (scheduleInfo != null) {
            ((SectionItem) scheduleInfo.item).stopSelf();
        }
    }

    @Override
    protected void onItemExtraState(PlayItem PlayItem, int state, Object extra) {
        super.onItemExtraState(PlayItem, state, extra);
    }

    public void stateChanged(int state) {
        // Callbacks run in registration order. Adding or removing one from inside onStateChanged
        // breaks this ArrayList iteration.
        for (PlayStateCallback callBack : list) {
            callBack.onStateChanged(state);
        }
    }

    @Override
    protected void onItemStateChanged(PlayItem PlayItem, int state, Object extra) {
        // The superclass handles the state first, then callbacks see it, then this method updates
        // the watch list and skip map for states 2, 3, 7 and 8.
        super.onItemStateChanged(PlayItem, state, extra);
        Log.e("ddd", "onItemExtraState() " + PlayItem.stateName(state));
        stateChanged(state);
        // Item data must be a Section, matching the casts in buildPlayItem and checkPlayable.
        Section section = (Section) PlayItem.getData();
        switch (state) {
            case 2:
                if (!section.isPreloadCache()) {
                    this.mWatchNetworkList.add(section.first);
                }
                break;
            case 3:
                this.applyOneItemAlwaysPlay(PlayItem);
                break;
            // A null extra returns early; skippable errors are not recorded, so the item stays
            // playable, while any other error blocks it through the skip map.
            case 7:
                PlayError error = (PlayError) extra;
                if (error == null)
                    return;
                if (!error.isSkippable()) {
                    this.mErrorSkipSet.put(section.first, error);
                }
                break;
            // Stops watching the section, so a later IM state change does not reschedule on its
            // account.
            case 8:
                this.mWatchNetworkList.remove(section.first);
                break;
        }

    }

    @Override
    protected void onStart() {
        // Type 3 entries (only when the IM state is 5) and type 1 entries are removed before
        // updatePlay, so items blocked by those errors are checked again on start.
        this.mWatchNetworkList.clear();
        this.mImClient.addListener(this.mImListener);
        if (this.mImClient.getState() == 5) {
            this.removeRecoverableErrors();
        }

        if (this.mCacheClient != null) {
            this.mCacheClient.addListener(this.mCacheLoadListener);
        }

        Iterator it = this.mErrorSkipSet.entrySet().iterator();

        while (it.hasNext()) {
            if (((PlayError) ((Map.Entry) it.next()).getValue()).type == 1) {
                it.remove();
            }
        }

        this.updatePlay("onStart");
    }

    @Override
    protected void onStop() {
        // Only listeners are removed; the list, skip map and cache client are kept for the next
        // onStart.
        this.mImClient.removeListener(this.mImListener);
        if (this.mCacheClient != null) {
            this.mCacheClient.removeListener(this.mCacheLoadListener);
        }

    }

    public void playSections(List<Section> datas, CacheManager clientCache, String reason) {
        // A list with an HD placeholder first stops the current list, which clears all tracking
        // and the cache client, then starts at position 0.
        if (NormalPlayDataHelper.containsHdPlaceholder(datas)) {
            this.stopPlayNow("mock-xicha-stop");
            this.playSections(datas, Integer.MAX_VALUE, 0, 2, 0L, clientCache, reason);
        } else {
            // Example: a one-section list gets position 0; any other size, or null, gets -1.
            int position = datas != null && datas.size() == 1 ? 0 : -1;
            ScheduleInfo preparingInfo = getPreparingInfo();
            // Resetting never-stop on the preparing and playing items keeps an earlier one-item
            // flag from pinning an item once a new list arrives.
            if (preparingInfo != null) {
                ((SectionItem) preparingInfo.item).setNeverStop(false);
            }
            ScheduleInfo playingInfo = getPlayingInfo();
            if (playingInfo != null) {
                ((SectionItem) playingInfo.item).setNeverStop(false);
            }
            this.playSections(datas, Integer.MAX_VALUE, position, 2, 0L, clientCache, reason);
        }
    }

    public void playSections(List<Section> datas, int listFirst, int listLast, int play, long asap, CacheManager clientCache, String reason) {
        // Each new list discards the previous membership, watches and errors, including not-cached
        // and non-skippable ones.
        this.mAllSectionUris.clear();
        this.mWatchNetworkList.clear();
        this.mErrorSkipSet.clear();
        if (datas != null) {
            Iterator sectionIterator = datas.iterator();

            while (sectionIterator.hasNext()) {
                Section section = (Section) sectionIterator.next();
                this.mAllSectionUris.add(section.first);
            }
        }

        // A different client gets the listener moved; while stopped it is attached later by
        // onStart. Passing the same client leaves the listener as it is.
        if (this.mCacheClient != clientCache) {
            if (this.mCacheClient != null) {
                this.mCacheClient.removeListener(this.mCacheLoadListener);
            }

            this.mCacheClient = clientCache;
            if (this.isStarted() && clientCache != null) {
                clientCache.addListener(this.mCacheLoadListener);
            }
        }

        this.playList((List) datas, listLast, listFirst, play, asap, reason);
        // Listeners hear onPlayListEnded after every call, including the empty list sent by
        // stopPlayNow.
        Iterator listenerIterator = this.mListeners.iterator();

        while (listenerIterator.hasNext()) {
            PlayScheduler.OkPlayListener listener = (PlayScheduler.OkPlayListener) listenerIterator.next();
            if (listener instanceof PlayList.PlayListListener) {
                ((PlayList.PlayListListener) listener).onPlayListEnded(this);
            }
        }
    }

    public void setDisableResumePlay(boolean disableResumePlay) {
        this.mDisableResumePlay = disableResumePlay;
    }

    /**
     * Passes a null list and null cache, which clears all tracking, detaches the cache listener
     * and sets the cache client to null.
     */
    public void stopPlayNow(String reason) {
        this.playSections(null, 0, 0, 2, 0L, null, reason);
    }

    @Override
    public void stopPlayAt(long beginTime, String logTag) {
        // Clears the same state as playSections, but detaches and nulls the cache client before
        // the superclass stops playback.
        this.mAllSectionUris.clear();
        this.mWatchNetworkList.clear();
        this.mErrorSkipSet.clear();
        if (this.mCacheClient != null) {
            this.mCacheClient.removeListener(this.mCacheLoadListener);
            this.mCacheClient = null;
        }

        super.stopPlayAt(beginTime, logTag);
        Iterator listenerIterator = this.mListeners.iterator();

        while (listenerIterator.hasNext()) {
            PlayScheduler.OkPlayListener listener = (PlayScheduler.OkPlayListener) listenerIterator.next();
            if (listener instanceof PlayList.PlayListListener) {
                ((PlayList.PlayListListener) listener).onPlayListEnded(this);
            }
        }

    }
}
