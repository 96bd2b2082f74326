/*
 * Tracks the resource-set loads owned by one named manager, keyed by a combined uri-and-version
 * key, and forwards load events from CacheManager2 to registered listeners. Changes go through a
 * single CacheEdit at a time. edit() snapshots the current entries, and addParam, markKeep and
 * deleteUnused sort them into keep, load, delete-now and delete-later sets. commit then deletes,
 * starts loads and calls updateCount to close the edit. While an edit is open, addCache and
 * removeCache hold back the onCacheListChanged notification until updateCount. Delete-later
 * entries are held by plain uri until a load of the same uri succeeds, and then the proxy listener
 * deletes the old one.
 */
package app.cache2;

import android.util.Log;

import app.cache2.CacheManager2.ErrorInfo;
import app.cache2.CacheManager2.LoadListener;
import app.cache2.CacheManager2.ResourceSetLoad;
import app.core.ObserverList;
import app.monitor.ResourceCache;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CacheManager {

    /**
     * @see ResourceSetParams#joinUri(String, String)
     */
    public ResourceSetLoad getCache(String uri, String version) {
        // Finds only the exact version, because the key comes from joinUri; another version of the
        // same uri is not returned here.
        return mCaches.get(ResourceSetParams.joinUri(uri, version));
    }

    /**
     * Collects one batch of changes against a copy of the manager's entries taken at construction,
     * and nothing reaches the loader until commit. Every key passed to addParam or markKeep is
     * recorded as touched, and commit throws if a touched key also ends up in either delete set.
     */
    public static class CacheEdit {
        private final CacheManager mCacheManager;
        /**
         * Working copy of the manager's uniqueUri-to-load map; entries the manager gains during
         * the edit are not seen here.
         */
        private final HashMap<String, ResourceSetLoad> mOrgCaches;
        /**
         * Second copy, read only by the diagnostic dump in verifyNoConflicts.
         */
        private final HashMap<String, ResourceSetLoad> mOrgCachesSnapshot;
        /**
         * Original entries grouped by plain uri, so addParam can find the other versions of the
         * uri it is given.
         */
        private final HashMap<String, List<ResourceSetLoad>> mOrgCachesByUri;
        /**
         * Entries that commit deletes right away, keyed by uniqueUri.
         */
        private final HashMap<String, ResourceSetLoad> mNeedDeleteCaches;
        /**
         * Cached older versions that survive until a new version of the same uri loads; commit
         * hands them to the manager's deferred-delete map.
         */
        private final HashMap<String, ResourceSetLoad> mNeedDeleteLaterCaches;
        /**
         * uniqueUris named by addParam or markKeep; only verifyNoConflicts reads them.
         */
        private final HashSet<String> touchSet;
        /**
         * Existing entries that count as retained without a new load.
         */
        private final HashSet<String> mKeepKeys;
        /**
         * Latest request per uniqueUri, including existing cancelled or errored entries that are
         * recorded but not reloaded.
         */
        private final HashMap<String, ResourceSetParams> mNeedAddParams;
        private final CacheManager2 mLoader;
        /**
         * Requests that commit passes to loadSet, in insertion order; only requests with no
         * existing entry are added here.
         */
        private final List<ResourceSetParams> mPendingParams;

        public CacheEdit(CacheManager cm) {
            mLoader = CacheManager2.getInstance();
            this.mOrgCachesByUri = new HashMap<>();
            this.mNeedDeleteCaches = new HashMap<>();
            this.mNeedDeleteLaterCaches = new HashMap<>();
            this.mKeepKeys = new HashSet<>();
            this.mNeedAddParams = new HashMap<>();
            this.mPendingParams = new ArrayList<>();
            this.touchSet = new HashSet<>();
            this.mCacheManager = cm;
            // getCaches returns the manager's live map, so it is copied into new HashMaps to fix
            // the state at edit time.
            mOrgCaches = new HashMap<>(getCaches(cm));
            mOrgCachesSnapshot = new HashMap<>(getCaches(cm));
            HashMap<String, ResourceSetLoad> caches = mOrgCaches;
            for (ResourceSetLoad cache : caches.values()) {
                List<ResourceSetLoad> list = this.mOrgCachesByUri.get(cache.request.uri);
                if (list == null) {
                    list = new ArrayList<>(2);
                    this.mOrgCachesByUri.put(cache.request.uri, list);
                }
                list.add(cache);
            }
        }

        /**
         * Rebuilds the delete-now set from scratch, dropping any deletions addParam recorded
         * earlier. It then adds every original entry that is not kept, requested or held for
         * delete-later. Call it after all addParam and markKeep calls: a key kept or requested
         * afterwards would still sit in the delete set and make commit throw.
         */
        public CacheEdit deleteUnused() {
            this.mNeedDeleteCaches.clear();
            for (ResourceSetLoad info : this.mOrgCaches.values()) {
                String uri = info.request.uniqueUri;
                if (!this.mKeepKeys.contains(uri) && !this.mNeedAddParams.containsKey(uri) && !this.mNeedDeleteLaterCaches.containsKey(uri)) {
                    this.mNeedDeleteCaches.put(uri, info);
                }
            }
            return this;
        }

        /**
         * Ignores a null or empty request. An existing entry in a usable state is kept as is,
         * while a new uniqueUri is queued for loading. Other versions of the same uri are then
         * routed to the delete sets by deletePolicy. An unknown policy throws only when such other
         * versions exist, and by then this request has already been recorded.
         */
        public CacheEdit addParam(ResourceSetParams requset, int deletePolicy) {
            if (requset == null || requset.resourceList == null || requset.resourceList.isEmpty()) {
                return this;
            }

            this.touchSet.add(requset.uniqueUri);

            // A repeat call with a different request for the same uniqueUri replaces the stored
            // one. It is swapped into the pending list only if the old one was pending, which
            // moves it to the end of the queue.
            ResourceSetParams oldParams = this.mNeedAddParams.get(requset.uniqueUri);
            if (oldParams != null && !requset.equals(oldParams)) {
                oldParams = this.mNeedAddParams.put(requset.uniqueUri, requset);
                if (oldParams != null && this.mPendingParams.remove(oldParams)) {
                    this.mPendingParams.add(requset);
                }
            }

            ResourceSetLoad cache = this.mOrgCaches.get(requset.uniqueUri);
            if (cache != null) {
                int loadState = cache.getState();
                // For an existing entry in STATE_CANCEL or STATE_ERROR, the request is recorded but
                // not queued for loading. This shields it from deleteUnused and counts it in commit.
                if (loadState == ResourceSetLoad.STATE_CANCEL || loadState == ResourceSetLoad.STATE_ERROR) {
                    this.mNeedAddParams.put(requset.uniqueUri, requset);
                } else {
                    // Every other state keeps the existing entry without reloading it.
                    this.mKeepKeys.add(cache.request.uniqueUri);
                }
            } else {
                // New version: any earlier request for the same key is taken out of the pending
                // list, so the key is loaded once.
                oldParams = this.mNeedAddParams.put(requset.uniqueUri, requset);
                if (oldParams != null) {
                    this.mPendingParams.remove(oldParams);
                }
                this.mPendingParams.add(requset);
            }

            // The group includes the requested entry itself, which the loop skips by comparing
            // uniqueUri.
            List<ResourceSetLoad> sameUri = this.mOrgCachesByUri.get(requset.uri);
            if (sameUri == null) {
                return this;
            }

            for (ResourceSetLoad info2 : sameUri) {
                if (!info2.request.uniqueUri.equals(requset.uniqueUri)) {
                    // Example with IFNEEDED: requesting a:v2 while a:v1 is cached and a:v2 does
                    // not exist yet puts a:v1 in delete-later, so it survives until a:v2 loads. If
                    // a:v2 were already cached, a:v1 would be deleted now.
                    if (deletePolicy == DELETE_POLICY_DEFAULT) {
                        //delete now
                        this.mNeedDeleteCaches.put(info2.request.uniqueUri, info2);
                    } else if (deletePolicy == DELETE_POLICY_IFNEEDED) {
                        if (cache != null && cache.getState() == ResourceSetLoad.STATE_CACHED) {
                            //目标cache完成时，直接删除老的cache
                            this.mNeedDeleteCaches.put(info2.request.uniqueUri, info2);
                        } else {
                            if (info2.getState() == ResourceSetLoad.STATE_CACHED) {
                                //delete later
                                this.mNeedDeleteLaterCaches.put(info2.request.uniqueUri, info2);
                            } else {
                                //delete now
                                this.mNeedDeleteCaches.put(info2.request.uniqueUri, info2);
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("Unsupport delete policy:" + deletePolicy);
                    }
                }
            }
            return this;
        }

        /**
         * Adds the plain uri of every recorded request to the caller's set and returns the set's
         * size, so a uri already present counts once. Example: a set holding a, plus requests a:v2
         * and b:v1, gives 2.
         */
        public int countAuthors(HashSet<String> authors) {
            Collection<ResourceSetParams> newCaches = this.mNeedAddParams.values();
            for (ResourceSetParams request : newCaches) {
                authors.add(request.uri);
            }
            return authors.size();
        }

        /**
         * Reads the snapshot taken when the edit began, not the manager's current map.
         */
        public boolean isCacheComplete(String uri, String version) {
            String uniqueUri = ResourceSetParams.joinUri(uri, version);
            ResourceSetLoad info = this.mOrgCaches.get(uniqueUri);
            return info != null && info.getState() == ResourceSetLoad.STATE_CACHED;
        }

        /**
         * Only an entry already in STATE_CACHED is kept, but the key is marked touched in every
         * case. So deleting it later in the same edit makes commit throw.
         */
        public CacheEdit markKeep(String uri, String version) {
            String uniqueUri = ResourceSetParams.joinUri(uri, version);
            this.touchSet.add(uniqueUri);
            ResourceSetLoad info = this.mOrgCaches.get(uniqueUri);
            if (info != null) {
                int loadState = info.getState();
                if (loadState == ResourceSetLoad.STATE_CACHED) {
                    this.mKeepKeys.add(uniqueUri);
                }
            }
            return this;
        }

        public List getDeleteKeys() {
            // Returns a copy, so changing the list does not alter the delete set.
            return new ArrayList(this.mNeedDeleteCaches.keySet());
        }

        public List getPendingKeys() {
            List<String> pendingKeys = new ArrayList<>();
            for (ResourceSetParams request : this.mPendingParams) {
                pendingKeys.add(request.uniqueUri);
            }
            return pendingKeys;
        }

        /**
         * The conflict check runs first, so a bad batch throws before anything changes. The
         * delete-later map is installed before loads start, so a load that completes can already
         * find its older version. updateCount comes last and closes the edit. The desired count is
         * kept entries plus recorded requests, counting the cancelled and errored ones too.
         */
        public void commit() {
            ResourceCache resCache = ResourceCache.getInstance();
            this.verifyNoConflicts();
            this.mCacheManager.setCaches(this.mNeedDeleteLaterCaches.values());
            Collection<ResourceSetLoad> deleteCaches = this.mNeedDeleteCaches.values();
            for (ResourceSetLoad rsl : deleteCaches) {
                this.mLoader.deleteSet(this.mCacheManager, rsl);
                resCache.removeEntry(rsl.request.uniqueUri);
            }

            for (ResourceSetParams rsp : this.mPendingParams) {
                this.mLoader.loadSet(this.mCacheManager, rsp);
            }

            this.mCacheManager.updateCount(this.mKeepKeys.size() + this.mNeedAddParams.size());
        }

        /**
         * Checks that no key named through addParam or markKeep is also scheduled for deletion.
         * Example: with a:v1 existing, addParam(a:v1) and then addParam(a:v2) under the default
         * policy put a:v1 in delete-now while it is touched. This logs all of the edit's sets and
         * throws.
         */
        private void verifyNoConflicts() {
            if (this.touchSet.isEmpty()) {
                return;
            }
            boolean bError = false;
            Set<String> touchedKeys = this.mNeedDeleteLaterCaches.keySet();
            for (String uri : touchedKeys) {
                if (this.touchSet.contains(uri)) {
                    bError = true;
                    Log.e("ddd", uri + " in delete later list!");
                    break;
                }
            }
            touchedKeys = this.mNeedDeleteCaches.keySet();
            for (String uri : touchedKeys) {
                if (this.touchSet.contains(uri)) {
                    bError = true;
                    Log.e("ddd", uri + " in delete list!");
                    break;
                }
            }
            if (!bError) {
                return;
            }
            Log.e("ddd", "-------------mOrgCaches--------------");
            Collection<ResourceSetLoad> caches = this.mOrgCachesSnapshot.values();
            for (ResourceSetLoad rsl : caches) {
                Log.e("ddd", rsl.describe());
            }
            Log.e("ddd", "-------------mNeedDeleteLaterCaches--------------");
            caches = this.mNeedDeleteLaterCaches.values();
            for (ResourceSetLoad rsl : caches) {
                Log.e("ddd", rsl.describe());
            }
            Log.e("ddd", "-------------mNeedDeleteCaches--------------");
            caches = this.mNeedDeleteCaches.values();
            for (ResourceSetLoad rsl : caches) {
                Log.e("ddd", rsl.describe());
            }
            Log.e("ddd", "-------------mNeedAddParams--------------");
            Collection<ResourceSetParams> values = this.mNeedAddParams.values();
            for (ResourceSetParams params : values) {
                Log.e("ddd", "" + params);
            }
            Log.e("ddd", "-------------mKeepUris--------------");
            Log.e("ddd", "" + this.mKeepKeys);
            throw new RuntimeException("bug!");
        }
    }

    private ObserverList<CacheListener> mListeners = new ObserverList<>();
    /**
     * Entries owned by this manager, keyed by uniqueUri; mCacheInfos holds the same loads as a
     * list in insertion order for listeners.
     */
    private HashMap<String, ResourceSetLoad> mCaches = new HashMap<>();
    private MemoryCache mIndexCache;
    /**
     * Expected number of distinct plain uris, set by each commit; 0 turns doCheckCount off.
     */
    private int mDesiredCount;
    private final CacheManager2 mLoader;
    /**
     * Old versions to delete once a load of the same plain uri succeeds, keyed by uri so each uri
     * holds at most one.
     */
    private final HashMap<String, ResourceSetLoad> mDeferredDeleteCaches = new HashMap<>();
    private List<ResourceSetLoad> mCacheInfos = new ArrayList<>();
    /**
     * Receives events from every load attached in resetCaches and passes each one to all
     * listeners. onLoadSucceed first runs onLoaded, so a deferred older version is deleted before
     * listeners hear of the success.
     */
    private LoadListener mProxyListener = new LoadListener() {
        @Override
        public void onLoadStart(ResourceSetLoad info) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadStart(info);
            }
        }

        @Override
        public void onResourceLoadStart(ResourceSetLoad info, String uri) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onResourceLoadStart(info, uri);
            }
        }

        @Override
        public void onResourceLoadSucceed(ResourceSetLoad info, String uri, ResourceInfo resourceInfo) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onResourceLoadSucceed(info, uri, resourceInfo);
            }
        }

        @Override
        public void onLoadSucceed(ResourceSetLoad info) {
            onLoaded(CacheManager.this, info);
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadSucceed(info);
            }
        }

        @Override
        public void onResourceLoadFailed(ResourceSetLoad info, String uri, int code, Throwable err) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onResourceLoadFailed(info, uri, code, err);
            }
        }

        @Override
        public void onLoadError(ResourceSetLoad info, ErrorInfo errInfo, boolean cacheFailed) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadError(info, errInfo, cacheFailed);
            }
        }

        @Override
        public void onLoadCancel(ResourceSetLoad info, int stateBeforeCancel) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadCancel(info, stateBeforeCancel);
            }
        }

        @Override
        public void onLoadProgress(ResourceSetLoad info, long currentSize, long totalSize) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadProgress(info, currentSize, totalSize);
            }
        }

        @Override
        public void onResourceLoadProgress(ResourceSetLoad info, String uri, long currentSize, long totalSize) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onResourceLoadProgress(info, uri, currentSize, totalSize);
            }
        }

        @Override
        public void onLoadStateChanged(ResourceSetLoad info, int oldState) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onLoadStateChanged(info, oldState);
            }
        }

        @Override
        public void onResourceListChanged(ResourceSetLoad info, HashSet<String> hashSet) {
            Iterator<CacheListener> it = getListeners(CacheManager.this).iterator();
            while (it.hasNext()) {
                it.next().onResourceListChanged(info, hashSet);
            }
        }
    };

    public boolean hasIndexEntry(String uri) {
        return this.mIndexCache.hasLoadedSet(uri);
    }

    /**
     * Ends the open edit so edit() works again. It then sends the single list-changed notification
     * that addCache or removeCache held back during the edit, and finally verifies the count.
     */
    private void updateCount(int desiredCount) {
        mDesiredCount = desiredCount;
        this.edit = null;
        if (this.bNeedPush) {
            this.bNeedPush = false;
            Iterator it = mListeners.iterator();
            while (it.hasNext()) {
                ((CacheListener) it.next()).onCacheListChanged(this.mCacheInfos);
            }
        }
        doCheckCount();
    }

    /**
     * Maps an operation code to a policy: 0, 1 and 4 to 7 give DELETE_POLICY_DEFAULT, and 2 gives
     * DELETE_POLICY_IFNEEDED. Any other value, such as 3 or 8, gives 3, which addParam rejects
     * once it meets another version of the same uri.
     */
    public static int toDeletePolicy(int operation) {
        int policy = DELETE_POLICY_DEFAULT;
        if (operation != 0 && operation != 1) {
            if (operation != 2) {
                if (operation != 4 && operation != 5 && operation != 6 && operation != 7) {
                    policy = 3;
                }
            } else {
                policy = DELETE_POLICY_IFNEEDED;
            }
        }
        return policy;
    }

    /**
     * Replaces the deferred-delete map rather than adding to it; if two given loads share a plain
     * uri, the one iterated last wins.
     */
    private void setCaches(Collection<ResourceSetLoad> caches) {
        this.mDeferredDeleteCaches.clear();
        if (caches != null && !caches.isEmpty()) {
            for (ResourceSetLoad info : caches) {
                this.mDeferredDeleteCaches.put(info.request.uri, info);
            }
        }
    }

    /**
     * Runs when a load succeeds and deletes the older version held for the same plain uri, if any.
     * The map entry is cleared in removeCache only when that exact load is removed.
     */
    private void updateCache(ResourceSetLoad rsl) {
        ResourceSetLoad old = this.mDeferredDeleteCaches.get(rsl.request.uri);
        if (old == null) {
            return;
        }
        mLoader.deleteSet(this, old);
    }

    /**
     * Counts distinct plain uris, not uniqueUris, so two versions of one uri count once. Example:
     * entries a:v1, a:v2 and b:v1 give 2; with mDesiredCount 3, this logs every request and
     * throws.
     */
    private void doCheckCount() {
        if (mDesiredCount == 0) {
            return;
        }
        Collection<ResourceSetLoad> caches = this.mCaches.values();
        HashSet<String> uris = new HashSet<>();
        for (ResourceSetLoad load : caches) {
            uris.add(load.request.uri);
        }
        if (uris.size() != mDesiredCount) {
            for (ResourceSetLoad load2 : caches) {
                Log.e("ddd", load2.request.toString());
            }
            throw new RuntimeException("count error: " + uris.size() + " vs " + mDesiredCount);
        }
    }

    public void addListener(CacheListener listener) {
        this.mListeners.add(listener);
    }

    private CacheEdit edit;
    private boolean bNeedPush;

    /**
     * Allows only one open edit at a time. Only updateCount, reached at the end of commit, clears
     * it, so an edit that is never committed, or whose commit throws first, makes every later call
     * throw.
     */
    public CacheEdit edit() {
        if (this.edit != null) {
            throw new IllegalAccessError(
                    "Only one edit is allowed, you must commit pre-edit before use this one!");
        }
        CacheManager.CacheEdit e = new CacheEdit(this);
        this.edit = e;
        return this.edit;
    }

    public void removeParam(ResourceSetParams request) {
        this.mLoader.loadSet(this, request);
    }

    public static final int DELETE_POLICY_DEFAULT = 1;
    public static final int DELETE_POLICY_IFNEEDED = 2;

    public static interface LoadCallback {
        void onComplete(boolean success, CacheInfo info);
    }

    public static interface CacheListener extends LoadListener {
        void onCacheListChanged(List<ResourceSetLoad> caches);
    }

    /**
     * Returns the live list, which addCache, removeCache and resetCaches change in place.
     */
    public List<ResourceSetLoad> getCacheList() {
        return this.mCacheInfos;
    }

    public final String name;

    public CacheLoadTask loadCache(String uri, String version, LoadCallback cb) {
        return loadCacheWithOldFlag(uri, version, cb, true);
    }

    /**
     * Prefers the exact version when it is cached. Otherwise it takes a cached entry with the same
     * plain uri and flags it as old; failing that, it uses the exact entry in whatever state it is
     * in. Example: asking for a:v2 while a:v2 is still loading and a:v1 is cached starts a task on
     * a:v1 with old set. Among several cached versions, HashMap iteration order decides.
     */
    public CacheLoadTask loadCacheWithOldFlag(String uri, String version, LoadCallback cb, boolean withVer) {
        String uniqueId = ResourceSetParams.joinUri(uri, version);
        ResourceSetLoad rsl = this.mCaches.get(uniqueId);
        ResourceSetLoad picked = null;
        if (rsl != null) {
            int state = rsl.getState();
            if (state == ResourceSetLoad.STATE_CACHED) {
                picked = rsl;
            }
        }
        boolean old = false;
        if (picked == null) {
            Iterator<ResourceSetLoad> it = this.mCaches.values().iterator();
            while (true) {
                if (!it.hasNext()) {
                    // no completed cache of the same uri, fall back to the exact entry
                    picked = rsl;
                    break;
                }
                ResourceSetLoad candidate = it.next();
                if (candidate.request.uri.equals(uri) && candidate.getState() == ResourceSetLoad.STATE_CACHED) {
                    old = true;
                    picked = candidate;
                    break;
                }
            }
        }
        // With nothing to load, the callback hears of failure at once on the calling thread, and
        // the caller gets null instead of a task.
        if (picked == null) {
            cb.onComplete(false, null);
            return null;
        }
        Log.e("ddd", "oldCache: " + old);
        CacheLoadTask task = new CacheLoadTask(picked, cb, this, withVer, old);
        task.start();
        return task;
    }

    /**
     * Package-private. name is the owner id that resetCaches uses to filter loads.
     */
    CacheManager(String id) {
        this.name = id;
        this.mLoader = CacheManager2.getInstance();
        this.mIndexCache = this.mLoader.getStore();
    }

    LoadListener getListener() {
        return mProxyListener;
    }

    /**
     * Rebuilds both collections from the loads owned by this manager's name and attaches the proxy
     * listener to each; listeners are not notified here.
     */
    void resetCaches(Collection<ResourceSetLoad> caches) {
        String id = this.name;
        this.mCaches.clear();
        this.mCacheInfos.clear();
        for (ResourceSetLoad load : caches) {
            if (!load.hasOwner(id)) {
                continue;
            }
            load.addListener(mProxyListener);
            this.mCaches.put(load.request.uniqueUri, load);
            this.mCacheInfos.add(load);
        }
    }

    /**
     * A uniqueUri already present is ignored. During an open edit, the list-changed notification
     * is postponed to updateCount.
     */
    void addCache(ResourceSetLoad load) {
        if (this.mCaches.containsKey(load.request.uniqueUri)) {
            return;
        }
        this.mCaches.put(load.request.uniqueUri, load);
        this.mCacheInfos.add(load);
        if (this.edit != null) {
            this.bNeedPush = true;
            return;
        }
        Iterator it = mListeners.iterator();
        while (it.hasNext()) {
            ((CacheListener) it.next()).onCacheListChanged(mCacheInfos);
        }
    }

    /**
     * Ignores loads that are not present. The deferred-delete entry is dropped only if it is this
     * very load, so a different load held for the same uri stays queued.
     */
    void removeCache(ResourceSetLoad load) {
        if (this.mCaches.remove(load.request.uniqueUri) == null) {
            return;
        }
        this.mCacheInfos.remove(load);
        if (this.mDeferredDeleteCaches.get(load.request.uri) == load) {
            this.mDeferredDeleteCaches.remove(load.request.uri);
        }
        if (this.edit != null) {
            this.bNeedPush = true;
            return;
        }
        Iterator it = mListeners.iterator();

        while (it.hasNext()) {
            ((CacheListener) it.next()).onCacheListChanged(mCacheInfos);
        }

    }

    static void onLoaded(CacheManager cm, ResourceSetLoad info) {
        cm.updateCache(info);
    }

    /**
     * Static bridges that CacheEdit and the proxy listener use to reach this manager's private
     * state.
     */
    static HashMap getCaches(CacheManager cm) {
        return cm.mCaches;
    }

    static ObserverList getListeners(CacheManager cm) {
        return cm.mListeners;
    }

    static void setCaches(CacheManager cacheManager, Collection caches) {
        cacheManager.setCaches(caches);
    }

    static void updateCount(CacheManager cacheManager, int count) {
        cacheManager.updateCount(count);
    }

    public void removeListener(CacheListener l) {
        this.mListeners.remove(l);
    }
}
