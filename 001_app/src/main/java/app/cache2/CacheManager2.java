/*
 * Coordinates caching of resource sets for named owners. Each request becomes a ResourceSetLoad,
 * stored in sets under its uri-plus-version key and in ongoingSets under its plain uri, so
 * ongoingSets holds at most one load per uri. A load moves from checking to pending or caching as
 * its ResourceSetLoader reports back, with at most JOB_MAX caching at once. Success, error and
 * cancel come back through handleSucceed, handleLoadError and handleCancel; each detaches the load
 * from its state list before its state changes and frees a slot for the next pending load. A
 * LoadPolicy decides retries, one CacheCallback receives aggregate start, progress and
 * pending-count updates, and loadSet refuses work until handleInitResult has applied the
 * asynchronous init result.
 */
package app.cache2;

import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;
import app.cache3.CacheHelper;
import app.cache3.MasterLoader;
import app.cache3.MasterManager;
import app.download.DownloadTask;
import app.download.NetworkLoader;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.resource.ResourceSet;
import app.screen.net.CommandRegistry;

import ashy.earl.common.task.DebugTracker;
import ashy.earl.common.task.Task;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main-thread singleton built on AppBase; its init hook runs through AppBase, and markInited is
 * reached only after the stored records have been turned into loads.
 */
public class CacheManager2 extends AppBase {
    private static final String TAG = "cache";
    private final static String TAG_MANAGER = "cacheManager";

    private static CacheManager2 instance = null;

    /**
     * Receives aggregate loading events: onStart from beginLoading, onProgress with the
     * ongoing-set count and a 0–99 percent (this class always passes 0 for speed), and
     * onPendingChanged with the retry-wait count, or 0 when loading ends.
     */
    public interface CacheCallback {
        void onStart();
        void onProgress(int all, int count, int speed);
        void onPendingChanged(int count);
    }

    /**
     * Upper bound on runningSets. queueLoad parks extra loads in pendingSets, and detachFromState
     * promotes the oldest pending load when a caching load leaves.
     */
    private final static int JOB_MAX = 4;
    /**
     * Bridges the asynchronous init result back to this manager. The event is cast to ErrorArgs,
     * and its result list and error go to handleInitResult, which rethrows a non-null error.
     */
    private static final AsyncCallback initCallback = new AsyncCallback(CacheManager2.class, "didInited") {
        @Override
        public Object invoke(Object o, EventArgs event) {
            handle((CacheManager2) o, (ErrorArgs) event);
            return null;
        }

        public Void handle(CacheManager2 owner, ErrorArgs args) {
            owner.handleInitResult((List<CacheInfo>)args.result, (RuntimeException) args.error);
            return null;
        }
    };
    /**
     * Delivers the outcome of deleteResourceSetForOwnerAsync. The result is cast to the deleted
     * ResourceSet and handed to handleDeleteResult, which ends the loading phase on both paths.
     */
    private static final AsyncCallback deleteSetCallback = new AsyncCallback(CacheManager2.class, "didDeleteSetForOwner") {
        @Override
        public Object invoke(Object o, EventArgs event) {
            handle((CacheManager2) o, (ErrorArgs) event);
            return null;
        }

        public Void handle(CacheManager2 owner, ErrorArgs args) {
            owner.handleDeleteResult((ResourceSet)args.result, (RuntimeException) args.error);
            return null;
        }
    };

    /**
     * Single registered listener. setCallback replaces it, and removeCallback clears it only when
     * the same instance is passed.
     */
    private CacheCallback callback;
    private ResourceManager service;
    private final Context context;

    // state
    private boolean loading;
    /**
     * Key of the load whose progress drives the callback. beginLoading or the first updateProgress
     * after a reset sets it, endLoading clears it, and reports carrying other keys are ignored in
     * between.
     */
    private String loadingOwner;
    /**
     * Last percent accepted by updateProgress; endLoading replays it when sets are still ongoing.
     */
    private int loadingProgress;
    /**
     * Loads waiting for their stored CacheInfo record; drainPending hands each one its record and
     * drops it from this list.
     */
    private ObserverList pendingResults;
    /**
     * Per-owner CacheManager instances, created lazily by getOwnerCache and seeded with every load
     * once init is done.
     */
    private final HashMap<String, CacheManager> owners = new HashMap<>();

    /**
     * Every known load keyed by request.uniqueUri (uri joined with version), cached ones included.
     * deleteSet drops an entry once its last owner is gone.
     */
    private final HashMap<String, ResourceSetLoad> sets = new HashMap<>();
    /**
     * Each of these lists mirrors one state: checking, pending, caching and retry-wait.
     * detachFromState picks the list from the load's current state, so list membership and state
     * have to stay in step.
     */
    private final List<ResourceSetLoad> checkingSets = new ArrayList<>();
    private final List<ResourceSetLoad> pendingSets = new ArrayList<>();
    private final List<ResourceSetLoad> runningSets = new ArrayList<>();
    private final List<ResourceSetLoad> retrySets = new ArrayList<>();
    /**
     * Active load per set uri regardless of version. A request for another version of the same uri
     * cancels the old load before the new one takes its place.
     */
    private final HashMap<String, ResourceSetLoad> ongoingSets = new HashMap<>();

    /**
     * Local copy of stored sets. The listener below and setStore.init at startup feed it, and
     * deleteSet falls back to it to find a record.
     */
    private final MemoryCache setStore = new MemoryCache();
    /**
     * Decides retries for failed loads. Its onRemove is called whenever a load leaves ongoingSets
     * through success, final failure or cancel.
     */
    private LoadPolicy policy = new CacheRetryManager();

    // forwards store changes from the resource manager to the local store
    private final ResourceManager.ResourceListener listener = new ResourceManager.ResourceListener() {
        @Override
        protected void onLinkUpdate(ResourceSet set, ResourceInfo resource, boolean flag) {
            setStore.linkUpdate(set, resource, flag);
        }

        @Override
        protected void onResourceUpdate(ResourceInfo resource, boolean flag) {
            setStore.resourceUpdate(resource, flag);
        }

        @Override
        protected void onSetUpdate(ResourceSet set, boolean flag) {
            setStore.setUpdate(set, flag);
        }

        @Override
        protected void onSetsUpdate(List list) {
            setStore.deleteSets(list);
        }
    };

    /**
     * Keeps the application context rather than the caller's, registers a shell command bound to
     * this manager and setStore, and listens for the cache-dump broadcast.
     */
    private CacheManager2(final Context context) {
        CommandRegistry.register(NetworkLoader.class, "cache-resource-load", 0x101);
        CommandRegistry.register(MasterManager.class, "master", 0x102);
        CommandRegistry.register(MasterLoader.class, "cache-resource-load-local", 0x103);
        pendingResults = new ObserverList();
        this.context = context.getApplicationContext();
        this.service = ResourceManager.getInstance();
        com.dorsazo.shell.CommandRegistry.getInstance().register(new CacheCommand(this, setStore));

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The dump runs as a Task posted to AppContext, not inside onReceive itself.
                AppContext.getInstance().post(new Task() {
                    @Override
                    public void run() {
                        CacheHelper.getInstance().dumpCache("broadcast");
                    }
                });
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.example.cacheDump");
        // Android 13 and later require an export flag for receivers registered at runtime, and
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this one. Older releases use the
        // two-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Cleanup for a cancelled load. It runs before the state becomes CANCEL, so detachFromState
     * still sees the old state. It removes whatever is mapped under the uri, which is why loadSet
     * cancels an old load before putting the new one.
     */
    private void handleCancel(ResourceSetLoad set) {
        detachFromState(set, "loadCancel");
        ongoingSets.remove(set.request.uri);
        policy.onRemove(set.request);
    }

    /**
     * Used only by loadSet, to stop a load that another version of the same uri is replacing.
     */
    private void cancelOngoing(ResourceSetLoad ongoing) {
        // a set waiting for retry has no job, so its cancel would not reach handleCancel
        if (ongoing.getState() == ResourceSetLoad.STATE_RETRY) {
            handleCancel(ongoing);
        }
        ongoing.cancel();
    }

    /**
     * Returns the policy's verdict. A retried load keeps its ongoingSets entry and waits in
     * retrySets until retryLoad. A final failure is dropped from ongoingSets and reported to
     * onRemove.
     */
    private boolean handleLoadError(ResourceSetLoad set, ErrorInfo error) {
        boolean retry = policy.shouldRetry(set.request, error);
        detachFromState(set, "loadError");
        if (retry) {
            retrySets.add(set);
        } else {
            ongoingSets.remove(set.request.uri);
            policy.onRemove(set.request);
        }
        return retry;
    }

    /**
     * Must run while the load is still CACHING. detachFromState throws on a CACHED prior state,
     * and removing a caching load frees a slot for the next pending one.
     */
    private void handleSucceed(ResourceSetLoad set) {
        ongoingSets.remove(set.request.uri);
        detachFromState(set, "loadSucceed");
        policy.onRemove(set.request);
    }

    /**
     * Reached when a checking load's job asks to be scheduled, with the state already PENDING.
     * When 4 loads are caching, the load waits in pendingSets; with fewer, it joins runningSets
     * and startCaching moves it to CACHING.
     */
    private void queueLoad(ResourceSetLoad set) {
        checkingSets.remove(set);
        if (runningSets.size() >= JOB_MAX) {
            pendingSets.add(set);
        } else {
            runningSets.add(set);
            set.startCaching();
        }
    }

    /**
     * Removes a load from the list matching its current state, so it must run before that state
     * changes. INIT, CACHED, ERROR and CANCEL have no list, so those states throw, with op naming
     * the caller. Leaving CACHING also promotes a pending load: with 4 running and 2 pending, the
     * removal leaves 3 running, the first pending load starts caching and 1 stays pending.
     */
    private void detachFromState(ResourceSetLoad set, String op) {
        switch (set.getState()) {
            case ResourceSetLoad.STATE_CANCEL:
            case ResourceSetLoad.STATE_CACHED:
            case ResourceSetLoad.STATE_ERROR:
            case ResourceSetLoad.STATE_INIT:
                throw new IllegalStateException(op + " in error per-state:" + ResourceSetLoad.stateName(set.getState()));

            case ResourceSetLoad.STATE_CHECKING:
                checkingSets.remove(set);
                return;

            case ResourceSetLoad.STATE_PENDING:
                pendingSets.remove(set);
                return;

            case ResourceSetLoad.STATE_CACHING:
                runningSets.remove(set);
                if (runningSets.size() < JOB_MAX) {
                    if (pendingSets.isEmpty()) {
                        return;
                    }

                    // First in, first out: the oldest pending load gets the freed slot.
                    set = pendingSets.remove(0);
                    runningSets.add(set);
                    set.startCaching();
                }
                return;

            case ResourceSetLoad.STATE_RETRY:
                retrySets.remove(set);
                return;

            default:
                return;
        }
    }

    /**
     * Reached through LoadPolicy.onRetry. The load must still be the ongoing one for its uri and
     * must be waiting in retrySets; otherwise only an error is logged. It then returns to checking
     * with a new job built from its original request.
     */
    private void retryLoad(ResourceSetParams set) {
        ResourceSetLoad load = ongoingSets.get(set.uri);
        if (load == null) {
            Logger2.errorFormat(TAG, "%s~ retryLoad error, request not found! set:%s", TAG_MANAGER, set);
            return;
        }

        if (!retrySets.remove(load)) {
            Logger2.errorFormat(TAG, "%s~ retryLoad error, request not mark as retry! set:%s", TAG_MANAGER, set);
            return;
        }

        checkingSets.add(load);
        load.startChecking();
    }

    /**
     * Sends the retry-wait count only while loading with a callback set, and only when every
     * ongoing set waits for retry. With 3 ongoing and 3 waiting, onPendingChanged(3) fires; with 2
     * of 3 waiting, nothing is sent.
     */
    private void notifyRetryCount(String owner) {
        if (!loading || callback == null) {
            return ;
        }

        if (ongoingSets.size() == retrySets.size()) {
            callback.onPendingChanged(retrySets.size());
        }
    }

    /**
     * Only one load drives progress at a time: the key given to beginLoading, or the first key
     * reported after loadingOwner was cleared. Updates carrying other keys are dropped, and the
     * callback receives the ongoing-set count and the percent.
     */
    private void updateProgress(String owner, int percent) {
        if (!loading) {
            return ;
        }

        if (loadingOwner == null) {
            loadingOwner = owner;
        } else if (!loadingOwner.equals(owner)) {
            return ;
        }

        this.loadingProgress = percent;
        if (null != callback) {
            callback.onProgress(ongoingSets.size(), percent, 0);
        }
    }

    /**
     * Opens a loading phase once. While a phase is active, further calls do nothing, so the first
     * caller's key becomes loadingOwner.
     */
    private void beginLoading(String owner) {
        if (loading) {
            return;
        }

        loading = true;
        loadingOwner = owner;
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Clears the progress owner. Loading itself is cleared only when a callback is set and no set
     * remains ongoing, which sends onPendingChanged(0). Otherwise the callback gets the remaining
     * count with the last percent: 2 sets left at 40% give onProgress(2, 40, 0).
     */
    private void endLoading(String owner) {
        if (!loading) {
            return;
        }

        loadingOwner = null;
        if (null != callback) {
            int left = ongoingSets.size();
            if (left == 0) {
                loading = false;
                callback.onPendingChanged(0);
            } else {
                callback.onProgress(left, loadingProgress, 0);
            }
        }
    }

    private void handleDeleteResult(ResourceSet set, RuntimeException ret) {
        if (ret != null) {
            ret.printStackTrace();
            endLoading(null);
            return ;
        }

        endLoading(set.uri);
    }

    /**
     * Applies the stored cache records from init. Any error is rethrown, and a non-empty
     * ongoingSets throws. Each record becomes a load keyed by uniqueUri with its stored owners and
     * result. Cached records stay idle; the first unfinished record per uri becomes the ongoing
     * load, and later records for that uri stay in sets in INIT state. Checking then starts, owner
     * managers are seeded and the manager is marked inited.
     */
    private void handleInitResult(List<CacheInfo> initList, RuntimeException ret) {
        Logger2.debugFormat(TAG, "%s~ init finish, %d sets", TAG_MANAGER, initList == null ? 0 : initList.size());

        if (null != ret)
            throw ret;
        if (!this.ongoingSets.isEmpty()) {
            throw new IllegalStateException("Ongoing list not empty!");
        }

        setStore.init(initList, this);
        if (initList != null) {
            for (CacheInfo set : initList) {
                // The load reuses the request recorded with the stored set, and its result is that
                // record.
                ResourceSetLoad load = new ResourceSetLoad(set.set.getRequest());
                load.result = set;
                load.addOwnersLocal(set.set.getOwnerSet());
                this.sets.put(load.request.uniqueUri, load);
                ResourceSet rs = set.set;
                if (rs.cacheState == 1) {
                    // already cached: state is set directly, without notification
                    load.state = ResourceSetLoad.STATE_CACHED;
                } else {
                    // Another version of this uri already holds the ongoing slot, so this record
                    // is not restarted.
                    if (this.ongoingSets.get(rs.uri) != null) {
                        continue;
                    }
                    this.ongoingSets.put(rs.uri, load);
                    this.checkingSets.add(load);
                }
            }
        }

        // startChecking builds each queued load's job from its stored request and moves the load
        // to CHECKING.
        for (ResourceSetLoad load : this.checkingSets) {
            load.startChecking();
        }

        // Owner managers created before init finished receive every load, cached or not.
        Collection<ResourceSetLoad> list = this.sets.values();
        for (CacheManager manager : owners.values()) {
            manager.resetCaches(list);
        }


        markInited();
        // The LAN master shares this cache with the other screens, so it starts once the cache is up.
        MasterManager.getInstance().start();
    }

    /**
     * Writes one row per load: uniqueUri right-aligned to the longest uri (at least 5 wide), the
     * state name padded to at least 9, then the owners. For uris of length 3 and 12 the format
     * becomes %12s|%9s|%s.
     */
    private void dumpSets(List<ResourceSetLoad> sets, StringBuilder buffer) {
        if (sets.isEmpty()) {
            return;
        }

        // calc max-name-len
        int maxName = 5;
        for (ResourceSetLoad set : sets) {
            if (set.request.uniqueUri.length() > maxName) {
                maxName = set.request.uniqueUri.length();
            }
        }

        String fmt = "%" + maxName + "s|%9s|%s";
        for (ResourceSetLoad set : sets) {
            buffer.append(String.format(Locale.CHINA, fmt, set.request.uniqueUri, ResourceSetLoad.stateName(set.getState()), set.owners));
            buffer.append('\n');
        }
    }


    /**
     * Asserts the main thread, then creates the singleton from the application-wide context on the
     * first call.
     */
    public static CacheManager2 getInstance() {
        StringUtils.assertMainThread();
        if (null != instance)
            return instance;
        instance = new CacheManager2(AppContext.getContext());
        return instance;
    }

    MemoryCache getStore() {
        return setStore;
    }

    /**
     * Hands each load in ERROR state back to its owning manager through removeParam. Loads in
     * other states stay as they are, and managers whose list is null or empty are skipped.
     */
    void retryErrorSets() {
        for (CacheManager manager : owners.values()) {
            List<ResourceSetLoad> sets = manager.getCacheList();
            if (null == sets || sets.isEmpty())
                continue;
            for (ResourceSetLoad set : sets) {
                if (set.getState() != ResourceSetLoad.STATE_ERROR) {
                    continue;
                }

                manager.removeParam(set.request);
            }
        }
    }

    /**
     * Only a CacheRetryManager policy reacts, passing the changed uris to retryMatching; any other
     * policy ignores the change.
     */
    public void onResourceListChanged(HashSet<String> uriList) {
        if (policy instanceof CacheRetryManager) {
            ((CacheRetryManager)policy).retryMatching(uriList);
        }
    }

    /**
     * A null callback is ignored, so clearing has to go through removeCallback.
     */
    public void setCallback(CacheCallback callback) {
        StringUtils.assertMainThread();
        if (null == callback) {
            return;
        }
        this.callback = callback;
    }

    public void removeCallback(CacheCallback callback) {
        StringUtils.assertMainThread();
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    protected void init() {
        Logger2.debugFormat(TAG, "%s~ init...", TAG_MANAGER);
        service.initAndGetCacheAsync(listener, TaskFactory.create(initCallback, this));
    }

    /**
     * Starts the resource manager, then ties this manager's initialization to it through
     * initAfter.
     */
    public void start() {
        service.start();
        this.initAfter(service);
    }

    void drainPending(CacheInfo set) {
        Iterator iterator = pendingResults.iterator();
        while (iterator.hasNext()) {
            // a load waiting for its stored set takes the record once it reaches the store
            ResourceSetLoad load = (ResourceSetLoad) iterator.next();
            // Matching uses the joined uri and version, so a record for another version of the
            // same uri is not taken.
            if (load.request.uniqueUri.equals(ResourceSetParams.joinUri(set.set.uri, set.set.version))) {
                load.result = set;
                pendingResults.remove(load);
            }
        }
    }

    /**
     * Entry point for an owner manager, with three cases. A new uniqueUri gets a fresh load that
     * replaces any ongoing load of another version. A known load with nothing ongoing for its uri
     * gets a new job. When a load is ongoing, the same request only gains this owner and listener,
     * while a different request cancels the ongoing load and restarts the known one.
     */
    void loadSet(CacheManager manager, ResourceSetParams set) {
        this.throwIfNotInit();
        ResourceSetLoad load = sets.get(set.uniqueUri);
        if (load == null) {
            load = new ResourceSetLoad(set);
            ResourceSetLoad previous = this.ongoingSets.get(set.uri);
            // An older version is still in flight. It is cancelled first because its cleanup
            // removes the uri entry that the new load is about to take.
            if (previous != null) {
                cancelOngoing(previous);
            }
            sets.put(set.uniqueUri, load);
            // The owner is added before createJob, so the new job picks it up through
            // setResourceUris.
            load.addOwnerLocal(manager.name);
            load.addListener(manager.getListener());
            manager.addCache(load);
            this.ongoingSets.put(set.uri, load);
            checkingSets.add(load);
            load.createJob(set);
            return;
        }

        ResourceSetLoad ongoingLoad = this.ongoingSets.get(set.uri);
        // Nothing is in flight for this uri, so the existing load gets a new job whatever its
        // earlier outcome was.
        if (ongoingLoad == null) {
            load.addOwnerLocal(manager.name);
            // addCache runs only when addListener returns true, so a manager that repeats a
            // request does not add the load twice.
            if (load.addListener(manager.getListener())) {
                manager.addCache(load);
            }
            this.ongoingSets.put(set.uri, load);
            checkingSets.add(load);
            load.createJob(set);
            return;
        }

        // Request equality decides whether the ongoing load already serves this exact request.
        if (ongoingLoad.request.equals(set)) {
            ongoingLoad.addOwnerLocal(manager.name);
            if (ongoingLoad.addListener(manager.getListener())) {
                manager.addCache(ongoingLoad);
            }
        } else {
            cancelOngoing(ongoingLoad);
            load.addOwnerLocal(manager.name);
            if (load.addListener(manager.getListener())) {
                manager.addCache(load);
            }
            this.ongoingSets.put(set.uri, load);
            checkingSets.add(load);
            load.createJob(set);
        }
    }

    /**
     * Removes one owner's claim on a load, which must be the registered object for its uniqueUri;
     * anything else only logs an error. The load leaves sets once no owners remain. The stored
     * record comes from the load's result or else from setStore, and a delete for this owner is
     * requested only when a record is found.
     */
    void deleteSet(CacheManager manager, ResourceSetLoad load) {
        ResourceSetLoad target = sets.get(load.request.uniqueUri);
        // Compares identity, so a different object with the same key is refused.
        if (target != load) {
            Logger2.errorFormat(TAG, "%s~ deleteSet error, different state: %s vs %s",
                    TAG_MANAGER, load, target);
            return;
        }

        // Removing the owner also updates the job if one exists.
        load.removeOwner(manager.name);
        if (load.owners.isEmpty()) {
            this.sets.remove(load.request.uniqueUri);
        }

        CacheInfo lret = load.result;
        if (null == lret) {
            lret = setStore.findSet(load.request.uri, load.request.version);
        }

        if (null != lret) {
            service.deleteResourceSetForOwnerAsync(lret.set, manager.name, TaskFactory.create(deleteSetCallback, this));
        }

        if (load.removeListener(manager.getListener())) {
            manager.removeCache(load);
        }

        // Loading state starts here when a delete was issued; handleDeleteResult ends it when
        // the asynchronous delete finishes, and a failed delete also prints its stack trace.
        if (null != lret) {
            beginLoading(load.request.uri);
        }
    }

    /**
     * Writes a header with the count for each state list, followed by the dumpSets rows; an empty
     * list gets only its header.
     */
    public void dumpState(StringBuilder buffer) {
        buffer.append("running(").append(this.runningSets.size()).append(" jobs):\n");
        this.dumpSets(this.runningSets, buffer);
        buffer.append("checking(").append(this.checkingSets.size()).append(" jobs):\n");
        this.dumpSets(this.checkingSets, buffer);
        buffer.append("pending(").append(this.pendingSets.size()).append(" jobs):\n");
        this.dumpSets(this.pendingSets, buffer);
        buffer.append("retry-wait(").append(this.retrySets.size()).append(" jobs):\n");
        this.dumpSets(this.retrySets, buffer);
    }

    /**
     * Returns the CacheManager for an owner name, creating it on first use; an empty or null name
     * throws. A manager created after init is seeded with all current loads at once, while one
     * created earlier is seeded by handleInitResult.
     */
    public CacheManager getOwnerCache(String owner) {
        if (TextUtils.isEmpty(owner)) {
            throw new IllegalArgumentException("owner should not be empty!");
        }
        CacheManager manager = owners.get(owner);
        if (null == manager) {
            manager = new CacheManager(owner);
            owners.put(owner, manager);

            if (this.isInited()) {
                manager.resetCaches(this.sets.values());
            }
        }

        return manager;
    }

    /**
     * Looks up a load by uri and version through the same joined key that sets uses.
     */
    ResourceSetLoad findSet(String uri, String version) {
        String uuid = ResourceSetParams.joinUri(uri, version);
        return this.sets.get(uuid);
    }

    /**
     * One load per uri-and-version request. It owns at most one ResourceSetLoader job, turns the
     * job's callbacks into state changes and manager bookkeeping, and fans events out to the
     * LoadListeners registered by owner managers.
     */
    public static class ResourceSetLoad {
        public final static int STATE_INIT = 0;
        public final static int STATE_CHECKING = 1;
        public final static int STATE_CACHED = 2;
        public final static int STATE_ERROR = 3;
        public final static int STATE_PENDING = 4;
        public final static int STATE_CACHING = 5;
        public final static int STATE_RETRY = 6;
        public final static int STATE_CANCEL = 7;

        public final ResourceSetParams request;
        private CacheInfo result;
        private ErrorInfo errorInfo;

        private ResourceSetLoader cacheJob;
        private int state;
        /**
         * Resolved when a load is built, so constructing a load goes through getInstance and its
         * main-thread assertion.
         */
        private final CacheManager2 manager = CacheManager2.getInstance();
        /**
         * Owner names sharing this load; changes are forwarded to the job while one exists.
         */
        private Set<String> owners;
        private ObserverList listeners;

        /**
         * Adapter from job callbacks to this load. Set-level events change state and notify the
         * manager, while resource-level events only reach listeners.
         */
        private ResourceSetLoader.ResourceSetListener jobListener = new ResourceSetLoader.ResourceSetListener() {

            @Override
            public void onStarted(ResourceSetLoader loader) {
                notifyStart();
            }

            @Override
            public void onCancelled(ResourceSetLoader loader, int reason) {
                handleCancelled(reason);
            }

            @Override
            public void needSchedule(ResourceSetLoader loader) {
                ResourceSetLoad.this.onPending();
            }

            @Override
            public void onResourceStarted(ResourceSetLoader loader, String url) {
                notifyResourceLoadStart(url);
            }

            @Override
            public void onResourceProgress(ResourceSetLoader loader, String url, long bytesLoaded, long totalSize) {
                notifyResourceLoadProgress(url, bytesLoaded, totalSize);
            }

            @Override
            public void onResourceError(ResourceSetLoader loader, String url, int errType, Throwable error) {
                notifyResourceLoadFailed(url, errType, error);
            }

            @Override
            public void onResourceLoaded(ResourceSetLoader loader, String url, ResourceInfo resource) {
                notifyResourceLoadSucceed(url, resource);
            }

            @Override
            public void onRequestsChanged(ResourceSetLoader loader, HashSet fullList) {
                notifyResourceListChanged(fullList);
            }

            @Override
            public void onProgress(ResourceSetLoader loader, long count, long size) {
                notifyProgress(count, size);
            }

            @Override
            public void onError(ResourceSetLoader loader, ErrorInfo error) {
                handleError(error);
            }

            @Override
            public void onResourceSetReady(ResourceSetLoader loader, CacheInfo set) {
                notifySucceed(set);
            }
        };

        public ResourceSetLoad(ResourceSetParams request) {
            this.state = STATE_INIT;
            this.owners = new HashSet<>();
            this.listeners = new ObserverList();
            this.request = request;
        }

        private void startChecking() {
            this.createJob(this.request);
        }

        /**
         * A load has one job at a time, and a second createJob while one exists throws. The job
         * receives the current owners, the state becomes CHECKING and schedule starts it; the job
         * later asks for a slot through needSchedule, which leads to queueLoad.
         */
        private void createJob(ResourceSetParams set) {
            if (this.cacheJob != null) {
                throw new IllegalStateException("mSetCacheJob != null!");
            }

            this.cacheJob = new ResourceSetLoader(jobListener, set);
            this.cacheJob.setResourceUris(this.owners);
            changeState(STATE_CHECKING);
            this.cacheJob.schedule();
        }

        /**
         * Called only by the manager, once this load holds a running slot.
         */
        private void startCaching() {
            changeState(STATE_CACHING);
            this.cacheJob.beginLoad();
        }

        /**
         * A call with the current state returns quietly, so listeners see only real transitions.
         */
        void changeState(int newState) {
            if (this.state == newState)
                return;

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG, "%s~ state changed: %s -> %s", "CacheState", stateName(this.state), stateName(newState));
            }

            this.state = newState;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                LoadListener listener = (LoadListener) iterator.next();
                listener.onLoadStateChanged(this, state);
            }
        }

        /**
         * Unknown values print as unknow- followed by the number; 9, for example, gives unknow-9.
         */
        public static String stateName(int state) {
            switch (state) {
                case STATE_INIT:    return "init";
                case STATE_CACHING: return "caching";
                case STATE_CHECKING: return "checking";
                case STATE_PENDING: return "pending";
                case STATE_CACHED:  return "cached";
                case STATE_ERROR:   return "error";
                case STATE_RETRY:   return "retry-wait";
                case STATE_CANCEL:  return "cancel";
                default: return "unknow-" + state;
            }
        }

        public String describe() {
            return String.format(Locale.CHINA, "set:%s, state:%s, owners:%s", this.request, stateName(this.state), this.owners);
        }

        public CacheInfo getResult() {
            return result;
        }

        public ErrorInfo getError() {
            return errorInfo;
        }

        public int getState() {
            return state;
        }

        /**
         * Stops and drops the job if there is one, then marks the load CANCEL. A load in retry
         * wait has no job, so only its state changes.
         */
        private void cancel() {
            if (cacheJob != null) {
                cacheJob.cancel(2);
                cacheJob = null;
            }

            changeState(STATE_CANCEL);
        }

        boolean hasOwner(String owner) {
            return owners.contains(owner);
        }

        /**
         * True only when the stored record carries the cached mark and lists this owner name; a
         * load that has no result yet reports false.
         */
        public boolean isResourceReady(String name) {
            return result != null && result.set.cacheState == 1
                    && result.set.containsOwner(name);
        }

        boolean addListener(LoadListener listener) {
            return listeners.add(listener);
        }

        private boolean removeListener(LoadListener listener) {
            return listeners.remove(listener);
        }

        /**
         * Returns whether the owner was new. A new owner is also forwarded to the job while it
         * exists.
         */
        private boolean addOwnerLocal(String owner) {
            if (owners.add(owner)) {
                if (cacheJob != null) {
                    cacheJob.addResourceUri(owner);
                }
                return true;
            }
            return false;
        }

        /**
         * If at least one name is new, every given name is forwarded to the job, already-present
         * ones included.
         */
        private boolean addOwnersLocal(HashSet<String> owners) {
            if (this.owners.addAll(owners)) {
                if (cacheJob != null) {
                    for (String uri : owners) {
                        cacheJob.addResourceUri(uri);
                    }
                }
                return true;
            }
            return false;
        }

        private boolean removeOwner(String owner) {
            if (owners.remove(owner)) {
                if (cacheJob != null) {
                    cacheJob.removeResourceUri(owner);
                }
                return true;
            }
            return false;
        }

        /**
         * Accepts cancel reasons 1 to 3 and passes them on unchanged; any other value throws.
         * handleCancel runs before the state becomes CANCEL so that detachFromState still finds
         * the load in its old list.
         */
        private void handleCancelled(int reason) {
            cacheJob = null;
            int reason2;
            switch (reason) {
                case 1:
                    reason2 = 1;
                    break;
                case 2:
                    reason2 = 2;
                    break;
                case 3:
                    reason2 = 3;
                    break;
                default:
                    throw new IllegalArgumentException("Unknow cancel reason:" + reason);
            }

            manager.handleCancel(this);
            changeState(STATE_CANCEL);
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                LoadListener listener = (LoadListener) iterator.next();
                listener.onLoadCancel(this, reason2);
            }
        }

        /**
         * Manager bookkeeping comes first, while the state still names the list holding the load.
         * Then the retry-wait count is reported, and the state becomes RETRY or ERROR before
         * listeners learn whether a retry will follow.
         */
        private void handleError(ErrorInfo error) {
            cacheJob = null;
            this.errorInfo = error;
            boolean retry = manager.handleLoadError(this, error);

            manager.notifyRetryCount(request.uniqueUri);

            if (retry) {
                changeState(STATE_RETRY);

                for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                    listener.onLoadError(this, error, retry);
                }
            } else {
                changeState(STATE_ERROR);

                for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                    listener.onLoadError(this, error, retry);
                }
            }
        }

        /**
         * The state becomes PENDING before queueLoad, which may move the load straight on to
         * CACHING when a slot is free.
         */
        private void onPending() {
            changeState(STATE_PENDING);
            manager.queueLoad(this);
        }

        /**
         * Order matters here. handleSucceed detaches the still-CACHING load and drops it from
         * ongoingSets, so endLoading counts only the remaining sets. If this was the last ongoing
         * set, left is 0 and loading ends with onPendingChanged(0) when a callback is set. Only
         * then does the state become CACHED and listeners hear of the success.
         */
        private void notifySucceed(CacheInfo set) {
            cacheJob = null;
            result = set;
            manager.handleSucceed(this);

            manager.endLoading(request.uniqueUri);
            changeState(STATE_CACHED);
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onLoadSucceed(this);
            }
        }

        /**
         * Listeners get raw counts, while the manager gets a percent capped at 99, so 100 never
         * comes from here.
         */
        private void notifyProgress(long count, long size) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onLoadProgress(this, count, size);
            }
            // unknown total size is rounded up to the next 5 MB step
            int progress = (int) (count * 100 / (size <= 0 ? ((count / (5 * 1024 * 1024)) + 1) * (5 * 1024 * 1024) : size));
            // Worked example: count 7,340,032 with size 0 gives 7,340,032 / 5,242,880 = 1, plus 1,
            // so the divisor is 10,485,760 and the progress is 70. When size equals count, the
            // result of 100 is clamped to 99.
            if (progress < 0) {
                progress = 0;
            } else if (progress > 99) {
                progress = 99;
            }

            manager.updateProgress(request.uniqueUri, progress);
        }

        /**
         * The first load to start opens the loading phase and becomes its progress owner; starts
         * while a phase is open only reach listeners.
         */
        private void notifyStart() {
            manager.beginLoading(request.uniqueUri);
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onLoadStart(this);
            }
        }

        private void notifyResourceListChanged(HashSet<String> list) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onResourceListChanged(this, list);
            }
        }

        private void notifyResourceLoadFailed(String url, int errorCode, Throwable error) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onResourceLoadFailed(this, url, errorCode, error);
            }
        }

        private void notifyResourceLoadProgress(String url, long bytesLoaded, long totalSize) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onResourceLoadProgress(this, url, bytesLoaded, totalSize);
            }
        }

        private void notifyResourceLoadStart(String url) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onResourceLoadStart(this, url);
            }
        }

        private void notifyResourceLoadSucceed(String url, ResourceInfo resourceInfo) {
            for (LoadListener listener : (Iterable<LoadListener>) this.listeners) {
                listener.onResourceLoadSucceed(this, url, resourceInfo);
            }
        }
    }

    /**
     * Implemented by owner managers. Set-level callbacks follow the load's state machine, and
     * resource-level ones relay per-url events from the job unchanged.
     */
    public interface LoadListener {
        void onLoadStateChanged(ResourceSetLoad set, int state);
        void onLoadStart(ResourceSetLoad set);
        void onLoadCancel(ResourceSetLoad set, int reason);
        void onLoadError(ResourceSetLoad set, ErrorInfo error, boolean canRetry);
        void onLoadSucceed(ResourceSetLoad set);
        void onLoadProgress(ResourceSetLoad set, long count, long size);

        void onResourceListChanged(ResourceSetLoad set, HashSet<String> fullList);
        void onResourceLoadStart(ResourceSetLoad set, String url);
        void onResourceLoadProgress(ResourceSetLoad set, String url, long bytesLoaded, long totalSize);
        void onResourceLoadFailed(ResourceSetLoad set, String url, int errorCode, Throwable error);
        void onResourceLoadSucceed(ResourceSetLoad set, String url, ResourceInfo resourceInfo);
    }

    /**
     * Describes why a set failed: owner, set uri and version, the failing url, an ERROR_ type and
     * a type-specific detail.
     */
    public static class ErrorInfo {
        public static final int ERROR_WEB_PARSE = 1;
        public static final int ERROR_NOSPACE = 2;
        public static final int ERROR_IO      = 3;
        public static final int ERROR_INNERBUG= 4;
        public static final int ERROR_UNKNOW  = 5;
        public static final int ERROR_DELETE  = 6;
        public static final int ERROR_RESOURCE = 7;

        public final String owner;
        public final String setUri;
        public final String setVersion;
        public final String errorUrl;
        public final int errorType;
        public final ErrorDetail detail;

        public ErrorInfo(String owner, String setUri, String setVersion, String errorUrl, int errorType, ErrorDetail detail) {
            this.owner = owner;
            this.setUri = setUri;
            this.setVersion = setVersion;
            this.errorUrl = errorUrl;
            this.errorType = errorType;
            this.detail = detail;
        }

        /**
         * Unlisted types print as unknow- plus the number. A builder whose with methods were never
         * called yields type 0, shown as unknow-0.
         */
        public static String typeName(int type) {
            switch (type) {
                case ERROR_WEB_PARSE:   return "web-parse";
                case ERROR_NOSPACE:     return "no-space";
                case ERROR_IO:          return "io";
                case ERROR_INNERBUG:    return "inner-bug";
                case ERROR_DELETE:      return "bad-delete";
                case ERROR_RESOURCE:    return "resource";
                case ERROR_UNKNOW:      return "unknow";
                default: return "unknow-" + type;
            }
        }

        /**
         * Prefills owner, uri and version from a stored set; the string from set.getOwners() is
         * stored as the owner.
         */
        public static ErrorInfoBuilder builderFrom(ResourceSet set) {
            ErrorInfoBuilder builder = new ErrorInfoBuilder();
            ErrorInfoBuilder.setOwner(builder, set.getOwners());
            ErrorInfoBuilder.setSetUri(builder, set.uri);
            ErrorInfoBuilder.setSetVersion(builder, set.version);
            return builder;
        }

        public static ErrorInfoBuilder builderOf(String owner, String setUri, String setVersion) {
            ErrorInfoBuilder builder = new ErrorInfoBuilder();
            ErrorInfoBuilder.setSetUri(builder, setUri);
            ErrorInfoBuilder.setOwner(builder, owner);
            ErrorInfoBuilder.setSetVersion(builder, setVersion);
            return builder;
        }

        public String toString() {
            return "ErrorInfo{" +
                    "owner='" + this.owner + '\'' +
                    ", resourceSetUri='" + this.setUri + '\'' +
                    ", resourceSetVersion='" + this.setVersion + '\'' +
                    ", errorResourceUrl='" + this.errorUrl + '\'' +
                    ", errorType=" + typeName(this.errorType) +
                    ", detail=" + this.detail +
                    '}';
        }


        /**
         * The static setters fill the identity fields. Each with method picks the type, url and
         * detail, and the last one called before build wins.
         */
        public static class ErrorInfoBuilder {
            private String owner;
            private String setUri;
            private String setVersion;
            private String errorUrl;
            private int errorType;
            private ErrorDetail detail;

            static void setOwner(ErrorInfoBuilder builder, String owner) {
                builder.owner = owner;
            }
            static void setSetUri(ErrorInfoBuilder builder, String uri) {
                builder.setUri = uri;
            }
            static void setSetVersion(ErrorInfoBuilder builder, String version) {
                builder.setVersion = version;
            }

            /**
             * Sets only the type; url and detail keep whatever an earlier call stored.
             */
            public ErrorInfoBuilder withBadDelete() {
                this.errorType = ERROR_DELETE;
                return this;
            }

            /**
             * errorUrl takes engineUrl, while subUrl goes into the detail.
             */
            public ErrorInfoBuilder withWebParse(String subUrl, int webType, String engineUrl, String dt) {
                this.errorType = ERROR_WEB_PARSE;
                this.errorUrl = engineUrl;
                this.detail = new WebParseErrorDetail(subUrl, webType, dt);
                return this;
            }

            /**
             * HTTP failures reuse IoErrorDetail under the resource type.
             */
            public ErrorInfoBuilder withResource(DownloadTask.HttpException herror, String surl) {
                this.errorType = ERROR_RESOURCE;
                this.errorUrl = surl;
                this.detail = new IoErrorDetail(herror);
                return this;
            }

            public ErrorInfoBuilder withNoSpace(Throwable err, String surl) {
                this.errorType = ERROR_NOSPACE;
                this.errorUrl = surl;
                this.detail = new NoSpaceErrorDetail(err);
                return this;
            }

            public ErrorInfoBuilder withIo(Throwable err, String surl) {
                this.errorType = ERROR_IO;
                this.errorUrl = surl;
                this.detail = new IoErrorDetail(err);
                return this;
            }

            /**
             * The tracker is kept so that InnerBugDetail.toString can dump it.
             */
            public ErrorInfoBuilder withInnerBug(Throwable err, String surl, DebugTracker tracker) {
                this.errorType = ERROR_INNERBUG;
                this.errorUrl = surl;
                this.detail = new InnerBugDetail(err, tracker);
                return this;
            }

            public ErrorInfo build() {
                return new ErrorInfo(this.owner, this.setUri, this.setVersion, this.errorUrl, this.errorType, this.detail);
            }
        }
    }

    /**
     * Marker base for the typed details attached to ErrorInfo.
     */
    public static abstract class ErrorDetail {

    }

    public static class WebParseErrorDetail extends ErrorDetail{
        public final String url;
        public final int webErrorType;
        public final String errorDetail;

        public WebParseErrorDetail(String url, int webErrorType, String detail) {
            this.url = url;
            this.webErrorType = webErrorType;
            this.errorDetail = detail;
        }

        public String toString() {
            return "WebParseErrorDetail{" +
                    "url='" + this.url + '\'' +
                    ", webErrorType=" + this.webErrorType +
                    ", errorDetail='" + this.errorDetail + '\'' +
                    '}';
        }
    }

    public static class IoErrorDetail extends ErrorDetail {
        public final Throwable exception;

        public IoErrorDetail(Throwable ex) {
            this.exception = ex;
        }

        public String toString() {
            return "IoErrorDetail{" +
                    "exception=" + this.exception +
                    '}';
        }
    }

    public static class NoSpaceErrorDetail extends ErrorDetail {

        public final Throwable exception;

        public NoSpaceErrorDetail(Throwable ex) {
            this.exception = ex;
        }

        public String toString() {
            return "NoSpaceErrorDetail{" +
                    "exception=" + this.exception +
                    '}';
        }
    }

    public static class InnerBugDetail extends ErrorDetail {
        public final Throwable exception;
        public final DebugTracker tracker;

        public InnerBugDetail(Throwable ex, DebugTracker tracker) {
            this.exception = ex;
            this.tracker = tracker;
        }

        /**
         * Dumps the tracker into text only when one is attached; Log.getStackTraceString renders
         * the exception with its stack.
         */
        public String toString() {
            String dt = null;
            if (tracker != null) {
                StringBuilder sb = new StringBuilder();
                tracker.dump("", sb);
                dt = sb.toString();
            }
            return "InnerBugDetail{" +
                    "exception=" + Log.getStackTraceString(exception) +
                    ", tracker=" + dt +
                    '}';
        }
    }

    /**
     * Retry strategy. shouldRetry decides after each failed load, onRemove is called when a load
     * leaves ongoingSets, and onRetry sends a waiting request back to checking through retryLoad.
     */
    public static abstract class LoadPolicy {
        protected void onRetry(ResourceSetParams set) {
            CacheManager2.getInstance().retryLoad(set);
        }

        public abstract boolean shouldRetry(ResourceSetParams set, ErrorInfo error);

        public abstract void onRemove(ResourceSetParams set);
    }
}
