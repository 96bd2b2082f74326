/*
 * Loads a resource set into the local cache as one stateful task, checking stored files first and
 * downloading whatever is stale or absent. start() looks up the stored set: if it has resources,
 * an async file check runs and its result goes to onCheckFinished; otherwise a posted task asks
 * the listener to schedule the loader. After the listener calls beginLoad, a new set record is
 * saved if needed, and startLoading sends plain entries to CacheManager and "web:" entries to
 * ResourceFetchManager. Per-uri callbacks update byte stats and the loaded map, then
 * checkAllLoadsDone calls finishCheck, which saves cacheState 1 and the merged owners before
 * onSuccess. fail and cancel act only while the task is unfinished; each clears all outstanding
 * requests and then tells the listener.
 */
package app.cache2;

import remotefetch.FetchListener;
import remotefetch.ResourceFetchManager;

import app.task.AsyncCallback;
import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.DebugTracker;

import app.download.CacheManager;
import app.download.DownloadTask;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.resource.ResourceSet;
import app.monitor.CommonUtils;
import app.core.StringUtils;

import com.dorsazo.player.base.app.AppContext;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ResourceSetLoader extends StatefulTask implements FetchListener, CacheManager.LoadListener, CacheManager.ResourceCallback {
    /**
     * Static keys created in the static block; each one sends an async result or posted task back
     * to a single private handler on the target loader.
     */
    private static final ActionKey needScheduleKey;
    private static final AsyncCallback checkFinishedKey;
    private static final AsyncCallback saveSetKey;
    private static final AsyncCallback finishOkKey;
    private CacheManager scheduler;
    private MemoryCache repository;
    private ResourceFetchManager webLoader;
    private ResourceManager manager;
    private final ResourceSetParams params;
    private final ResourceSetListener listener;
    /**
     * The web fetch whose onRequestStarted ran most recently. It is cleared when that fetch is
     * done or cancelled, and it receives loaded resources through deliverResource.
     */
    private ResourceFetchManager.RequestInfo currentWebLoad;
    /**
     * Maps the web uri, with the "web:" prefix removed, to its active fetch request. While this
     * map is not empty, completion is held back and progress is not forced.
     */
    private HashMap webLoads = new HashMap();
    /**
     * Maps a uri to a ResourceInfo known to be good, either checked during the recheck or loaded
     * in this run.
     */
    private HashMap loadedResources = new HashMap();
    /**
     * Maps a uri to a stored ResourceInfo whose file failed the size or hash check. In cacheState
     * 2 these are reloaded, and onResult unlinks them.
     */
    private HashMap oldResources = new HashMap();
    /**
     * Maps a uri to its CacheManager request, so each uri is enqueued at most once.
     */
    private HashMap pendingLoads = new HashMap();
    /**
     * Uris this loader waits for. Completion needs its size to be no larger than loadedResources'
     * size.
     */
    private HashSet requestedUris = new HashSet();
    /**
     * Holds uris stored in the set but absent from params.resourceList, plus every uri reported
     * missing by a fetch. onLoadError applies its force fallback only to these.
     */
    private HashSet queuedUris = new HashSet();
    private HashMap resourceStats = new HashMap();
    /**
     * Latest stored snapshot of the set. A revision of -1 means it must be read again from the
     * repository.
     */
    private CacheInfo resourceSetState;
    /**
     * Revision that the last check accepted. When the snapshot's revision differs from it, the
     * stored set changed and the files are checked again.
     */
    private long resourceSetVersion;
    /**
     * Becomes true once scheduling has been requested or beginLoad has run. Before that, paths ask
     * the listener to schedule; after it, they go on loading.
     */
    private boolean scheduled;
    private long lastProgressTime;
    /**
     * -1 means the total is unknown. reportProgress then sums per-resource totals, but only on a
     * forced call.
     */
    private long progressTotal = -1L;
    /**
     * Lazily joined from resourceUris and reset to null whenever that set changes.
     */
    private String cachedSetKey;
    /**
     * Owner uris of this loader. Emptying the set through removeResourceUri cancels the load.
     */
    private HashSet resourceUris = new HashSet();
    private final TaskExecutor taskRunner = TaskExecutor.getInstance();

    ResourceSetLoader(ResourceSetListener listener, ResourceSetParams params) {
        super("cache");
        this.listener = listener;
        this.params = params;
        Application application = AppContext.getApplication();
        this.manager = ResourceManager.getInstance();
        this.webLoader = ResourceFetchManager.getInstance(application);
        this.scheduler = CacheManager.getInstance();
        this.repository = CacheManager2.getInstance().getStore();
    }

    private void clearPendingLoads() {
        // Runs before every terminal finish. It drops tracked async tasks, withdraws each queued
        // cache request and web fetch, and empties both maps.
        cancelAllTasks();

        for (CacheManager.LoadRequest r : (Collection<CacheManager.LoadRequest>) pendingLoads.values()) {
            scheduler.removeRequest(r);
        }
        pendingLoads.clear();

        for (ResourceFetchManager.RequestInfo e : (Collection<ResourceFetchManager.RequestInfo>) webLoads.values()) {
            webLoader.cancelRequest(e);
        }
        webLoads.clear();
    }

    /**
     * Turns a cancel code into the label used in the finish message. For example, cancel(2) from
     * removeResourceUri yields "cancel-user-cancel-<uniqueUri>".
     */
    public static String describeCancelReason(int code) {
        switch (code) {
            case 3:
                return "delete";
            case 2:
                return "user-cancel";
            case 1:
                return "new-version-load";
            default:
                return "unknow-" + code;
        }
    }

    private void requestRecheck(CacheInfo state) {
        // Registered as task 2. The callback receives a FileInfo list that should match
        // state.resources index by index.
        this.addTask(2, this.manager.getResourceFileInfosAsync(state.resources, TaskFactory.callback(checkFinishedKey, this)));
    }

    /**
     * Handles the file check. It confirms the result still matches the stored set, splits the
     * resources into verified and stale ones, then picks the next step from needsUpdate, the stale
     * set and cacheState.
     */
    private void onCheckFinished(List checkResult, RuntimeException e) {
        this.removeTask(2);
        if (e != null) {
            fail(CacheManager2.ErrorInfo.builderOf(getResourceSetKey(), this.params.uri, this.params.version).withInnerBug(e, (String) null, track).build());
        } else {
            // A revision mismatch means the stored set changed after the check started, or the
            // snapshot was a -1 placeholder, so the results may not line up with it.
            if (this.resourceSetState.revision != this.resourceSetVersion) {
                if (this.resourceSetState.revision == -1L) {
                    this.resourceSetState = this.repository.findSet(this.params.uri, this.params.version);
                    if (this.resourceSetState != null) {
                        this.resourceSetVersion = this.resourceSetState.revision;
                    }
                }

                // The set is gone. Before scheduling, this only requests a schedule, because
                // beginLoad will create the set. Once scheduled, the absence is reported as a bad
                // delete.
                if (this.resourceSetState == null) {
                    if (!this.scheduled) {
                        this.scheduled = true;
                        this.listener.needSchedule(this);
                    } else {
                        fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withBadDelete().build());
                    }
                    return;
                }

                List resourceInfos = this.resourceSetState.resources;
                // A length mismatch means the results do not match the current resources, so
                // another check is started and this result is dropped.
                boolean resourceListChanged = resourceInfos.size() != checkResult.size();
                if (resourceListChanged) {
                    log("cache-changed-check-again");
                    this.requestRecheck(this.resourceSetState);
                    return;
                }

                for (int i = 0; i < checkResult.size(); ++i) {
                    ResourceManager.FileInfo finfo = (ResourceManager.FileInfo) checkResult.get(i);
                    // Reference comparison: each FileInfo must point to the very ResourceInfo at
                    // the same index, or the check is repeated.
                    if (finfo.resource != resourceInfos.get(i)) {
                        log("cache-changed-check-again");
                        this.requestRecheck(this.resourceSetState);
                        return;
                    }
                }
            }

            // The three maps are rebuilt from scratch on every accepted check.
            this.resourceStats.clear();
            this.loadedResources.clear();
            this.oldResources.clear();

            List resourceInfos = this.resourceSetState.resources;
            int count = checkResult.size();
            for (int i = 0; i < count; ++i) {
                ResourceInfo info = (ResourceInfo) resourceInfos.get(i);
                ResourceManager.FileInfo finfo = (ResourceManager.FileInfo) checkResult.get(i);

                if (!this.params.resourceList.contains(info.uri)) {
                    queuedUris.add(info.uri);
                }

                // A resource counts as loaded only if it is marked completed, its stored hash is
                // not null, and the file's size and hash both match. For example, a stored size of
                // 1024 against a file of 1000 bytes sends it to oldResources.
                if (info.completed && info.size == finfo.size && info.hash != null && StringUtils.equal(finfo.hash, info.hash)) {
                    this.loadedResources.put(info.uri, info);
                    ResourceStat stat = (ResourceStat) this.resourceStats.get(info.uri);
                    if (stat == null) {
                        stat = new ResourceStat();
                        this.resourceStats.put(info.uri, stat);
                    }
                    // Loaded and total are both set to the size, so progress treats this resource
                    // as finished.
                    long ts = info.size;
                    stat.loadedBytes = ts;
                    stat.totalBytes = ts;
                } else {
                    this.oldResources.put(info.uri, info);
                }
            }

            ResourceSet resourceSet = this.resourceSetState.set;
            ResourceSet newResourceSet;
            // needsUpdate saves the set back in cacheState 0, so the whole params list is loaded
            // after onSaveSetInfoFinished.
            if (this.params.needsUpdate) {
                newResourceSet = new ResourceSet(resourceSet.id, resourceSet.uri, resourceSet.version, resourceSet.owners, 0, resourceSet.resUrls);
                this.addTask(4, this.manager.saveResourceSetAsync(newResourceSet, TaskFactory.callback(saveSetKey, this)));
            } else if (this.oldResources.isEmpty() && (resourceSet.cacheState == 1 || resourceSet.cacheState == 2)) {
                log("check-all-resource-ok");
                this.finishCheck();
            } else if (resourceSet.cacheState == 1) {
                newResourceSet = new ResourceSet(resourceSet.id, resourceSet.uri, resourceSet.version, resourceSet.owners, 2, resourceSet.resUrls);
                this.addTask(4, this.manager.saveResourceSetAsync(newResourceSet, TaskFactory.callback(saveSetKey, this)));
            } else if (!this.scheduled) {
                this.scheduled = true;
                this.listener.needSchedule(this);
            } else {
                this.startLoading();
            }
        }
    }

    /**
     * Result of finishCheck's save (task 5). It reads the set again, and the second finishCheck
     * then finds nothing left to save and succeeds.
     */
    private void onDbUpdateFinished(ResourceSet result, RuntimeException e) {
        if (e != null) {
            this.fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withInnerBug(e, (String) null, track).build());
        } else {
            this.removeTask(5);
            this.log("did-update-db-for-finish-ok");
            this.resourceSetState = this.repository.findSet(this.params.uri, this.params.version);
            if (this.resourceSetState == null) {
                this.fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withBadDelete().build());
            } else {
                this.finishCheck();
            }
        }
    }

    /**
     * Runs from the task posted in start() (task 1). The listener is expected to call beginLoad
     * later.
     */
    private void onScheduled() {
        this.removeTask(1);
        this.listener.needSchedule(this);
    }

    /**
     * Result of the set save (task 4) started from onCheckFinished or beginLoad. It takes the
     * stored revision as checked, so beginLoad does not trigger a recheck.
     */
    private void onSaveSetInfoFinished(ResourceSet result, RuntimeException e) {
        if (e != null) {
            this.fail(CacheManager2.ErrorInfo.builderOf(this.getResourceSetKey(), this.params.uri, this.params.version).withInnerBug(e, (String) null, track).build());
        } else {
            this.removeTask(4);
            this.log("did-save-set-info-for-start");
            this.resourceSetState = this.repository.findSet(this.params.uri, this.params.version);
            if (this.resourceSetState == null) {
                this.fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withBadDelete().build());
            } else {
                this.resourceSetVersion = this.resourceSetState.revision;
                if (!this.scheduled) {
                    this.scheduled = true;
                    this.listener.needSchedule(this);
                } else {
                    this.startLoading();
                }
            }
        }
    }

    private void checkAllLoadsDone() {
        // For example, with three uris requested and three loaded while no web fetch is active,
        // the set is read again for its current revision and finished.
        if (this.webLoads.isEmpty() && this.requestedUris.size() <= this.loadedResources.size()) {
            this.resourceSetState = this.repository.findSet(this.params.uri, this.params.version);
            if (this.resourceSetState == null) {
                this.fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withBadDelete().build());
                return;
            }
            this.resourceSetVersion = this.resourceSetState.revision;
            this.finishCheck();
        }
    }

    /**
     * Makes sure the stored set is in cacheState 1 and lists every owner in resourceUris. If
     * either is off, it saves the set and comes back through onDbUpdateFinished; if both hold, it
     * succeeds with "ok-<uniqueUri>".
     */
    private void finishCheck() {
        ResourceSet info = this.resourceSetState.set;
        boolean needSave = false;
        int cacheState = info.cacheState;
        String owners = info.owners;
        if (cacheState != 1) {
            needSave = true;
            cacheState = 1;
        }

        if (!info.containsAllOwners(resourceUris)) {
            needSave = true;
            owners = info.mergeOwners(resourceUris);
        }

        if (needSave) {
            ResourceSet ns = new ResourceSet(info.id, info.uri, info.version, owners, cacheState, info.resUrls);
            this.addTask(5, this.manager.saveResourceSetAsync(ns, TaskFactory.callback(finishOkKey, this)));
        } else {
            String d = "ok-" + this.getUniqueUri();
            this.onSuccess(d);
        }
    }

    private String getResourceSetKey() {
        if (this.cachedSetKey == null) {
            this.cachedSetKey = ResourceSet.joinStrings(this.resourceUris);
        }

        return this.cachedSetKey;
    }

    private void startLoadResource(String uri) {
        // The loader is passed both as the load listener and as the resource callback, and the
        // request is tagged with the set's uniqueUri.
        if (!this.pendingLoads.containsKey(uri)) {
            CacheManager.LoadRequest t = this.scheduler.enqueue(uri, this, this, this.params.uniqueUri);
            this.pendingLoads.put(uri, t);
        }
    }

    /**
     * A forced call with an unknown total sums every stat. The total becomes -1 for good once any
     * stat's total is -1, e.g. 100/400 plus 50/-1 gives loaded 150, total -1. Other calls report
     * progressTotal as the total. Callers force only while no web fetch is active.
     */
    private void reportProgress(boolean force) {
        long loaded = 0L;
        long total = 0L;
        if (this.progressTotal == -1L && force) {
            for (Object value : resourceStats.values()) {
                ResourceStat stat = (ResourceStat) value;
                loaded += stat.loadedBytes;
                if (total == -1L || stat.totalBytes == -1L) {
                    total = -1L;
                } else {
                    total += stat.totalBytes;
                }
            }
        } else {
            total = this.progressTotal;

            for (Object o : this.resourceStats.values()) {
                ResourceStat stat = (ResourceStat) o;
                loaded += stat.loadedBytes;
            }
        }

        long nowMs = SystemClock.elapsedRealtime();
        // Throttles listener updates to one per 500 ms of elapsedRealtime; calls in between are
        // dropped.
        if (nowMs - this.lastProgressTime > 500L) {
            lastProgressTime = nowMs;
            this.listener.onProgress(this, loaded, total);
        }
    }

    private void startLoading() {
        switch (this.resourceSetState.set.cacheState) {
            case 0:
                // requestedUris is seeded with already verified uris, so they count toward
                // completion without being loaded again.
                this.requestedUris.clear();
                this.requestedUris.addAll(loadedResources.keySet());
                for (String resUri : (List<String>) this.params.resourceList) {
                    if (ResourceSetParams.isWebResource(resUri)) {
                        // Web entries go to the fetcher without the "web:" prefix and are not
                        // added to requestedUris. Resources they need arrive through
                        // onResourceMissing.
                        String webUri = ResourceSetParams.stripWebPrefix(resUri);
                        log("start-load-web-" + CommonUtils.lastChars(webUri));
                        ResourceFetchManager.RequestInfo req = this.webLoader.enqueue(webUri, this);
                        this.webLoads.put(webUri, req);
                    } else {
                        this.requestedUris.add(resUri);
                        log("start-load-res-" + CommonUtils.lastChars(resUri));
                        this.startLoadResource(resUri);
                    }
                }

                this.listener.onRequestsChanged(this, this.requestedUris);
                break;
            case 1:
                // A set in cacheState 1 needs no loading, so it is rejected here.
                throw new IllegalStateException("Resource set state must not be cached!");
            case 2:
                if (oldResources.isEmpty()) {
                    // Try finish update again.
                    this.finishCheck();
                } else {
                    this.requestedUris.clear();
                    this.requestedUris.addAll(loadedResources.keySet());
                    for (ResourceInfo res : (Collection<ResourceInfo>) oldResources.values()) {
                        this.requestedUris.add(res.uri);
                        log("start-load-old-res-" + CommonUtils.lastChars(res.uri));
                        startLoadResource(res.uri);
                    }

                    this.listener.onRequestsChanged(this, this.requestedUris);
                }
                break;
        }
    }

    @Override
    public void start() {
        // A stored set with no resources is handled as if it were absent.
        CacheInfo cacheInfo = this.repository.findSet(this.params.uri, this.params.version);
        if (cacheInfo != null && !cacheInfo.resources.isEmpty()) {
            this.resourceSetState = cacheInfo;
            this.resourceSetVersion = cacheInfo.revision;
            this.log("start-with-old-cache-" + cacheInfo.resources.size() + "-resources");
            this.requestRecheck(cacheInfo);
        } else {
            log("start-need-schedule");
            // Scheduling is deferred through a posted task (task 1) rather than asked for inside
            // start().
            DelayedTask t = TaskFactory.task(ResourceSetLoader.needScheduleKey, this);
            this.addTask(1, t);
            this.taskRunner.post(t);
        }
    }

    void addResourceUri(String resUri) {
        // Empty and duplicate uris are ignored; an actual change drops the cached key.
        if (!TextUtils.isEmpty(resUri) && !this.resourceUris.contains(resUri)) {
            this.resourceUris.add(resUri);
            this.cachedSetKey = null;
        }
    }

    void cancel(int reason) {
        // A finished loader ignores the call, so the listener is notified only while the task is
        // unfinished.
        if (!this.isFinished()) {
            clearPendingLoads();
            super.finishCancel("cancel-" + describeCancelReason(reason) + "-" + this.getUniqueUri(), "rsl~ ");
            this.listener.onCancelled(this, reason);
        }
    }

    void fail(CacheManager2.ErrorInfo error) {
        if (!this.isFinished()) {
            clearPendingLoads();
            super.finishError("error-" + CacheManager2.ErrorInfo.typeName(error.errorType) + "-" + this.getUniqueUri(), "rsl~ ");
            this.listener.onError(this, error);
        }

    }

    String getUniqueUri() {
        return this.params.uniqueUri;
    }

    /**
     * CacheManager calls this with a task list to extend. A stale record with a different id is
     * unlinked from the set before the new one is linked. A stale record with the same id adds
     * nothing, and a resource with no stale record is simply linked.
     */
    @Override
    public void onResult(ResourceInfo resource, List result) {
        ResourceInfo oldResource = (ResourceInfo) this.oldResources.get(resource.uri);
        ResourceManager m = ResourceManager.getInstance();
        if (oldResource != null) {
            if (oldResource.id != resource.id) {
                log("unlink-" + oldResource.id + "-" + CommonUtils.lastChars(resource.uri));
                result.add(TaskFactory.taskWithArgs(ResourceManager.unlinkResourceTask, m, this.resourceSetState.set, oldResource));
                log("link-" + resource.id + "-" + CommonUtils.lastChars(resource.uri));
                result.add(TaskFactory.taskWithArg(ResourceManager.linkResourceTask, m, this.resourceSetState.set));
            }
        } else {
            log("link-" + resource.id + "-" + CommonUtils.lastChars(resource.uri));
            result.add(TaskFactory.taskWithArg(ResourceManager.linkResourceTask, m, this.resourceSetState.set));
        }

    }

    void removeResourceUri(String resUri) {
        if (TextUtils.isEmpty(resUri)) {
            return;
        }
        // Removing the last owner cancels with reason 2.
        this.resourceUris.remove(resUri);
        this.cachedSetKey = null;
        if (this.resourceUris.isEmpty()) {
            cancel(2);
        }
    }

    @Override
    public void onResourceMissing(String uri) {
        this.queuedUris.add(uri);
        ResourceInfo loaded = (ResourceInfo) this.loadedResources.get(uri);
        if (this.requestedUris.add(uri)) {
            this.listener.onRequestsChanged(this, this.requestedUris);
        }
        if (loaded != null) {
            this.webLoader.deliverResource(this.currentWebLoad, uri, loaded);
            return;
        }
        if (this.pendingLoads.containsKey(uri)) {
            return;
        }
        startLoadResource(uri);
    }

    void setResourceUris(Set uris) {
        // An empty set is ignored, so owners cannot be cleared through this method.
        if (uris.isEmpty()) {
            return;
        }
        this.resourceUris.clear();
        this.resourceUris.addAll(uris);
        this.cachedSetKey = null;
    }

    /**
     * Called when the listener schedules the loader. With a snapshot, it re-reads -1 placeholders,
     * rechecks if the revision moved, and otherwise loads. Without a snapshot, it rechecks a
     * stored set found now, or else creates one.
     */
    void beginLoad() {
        this.scheduled = true;
        this.listener.onStarted(this);
        CacheInfo state = this.resourceSetState;
        if (state != null) {
            if (state.revision == -1L) {
                CacheInfo cacheInfo = this.repository.findSet(this.params.uri, this.params.version);
                this.resourceSetState = cacheInfo;
                if (cacheInfo == null) {
                    fail(CacheManager2.ErrorInfo.builderOf(null, this.params.uri, this.params.version).withBadDelete().build());
                    return;
                }
                this.resourceSetVersion = cacheInfo.revision;
            }
            if (this.resourceSetState.revision != this.resourceSetVersion) {
                log("start-load-need-recheck");
                requestRecheck(this.resourceSetState);
                return;
            }
            startLoading();
            return;
        }
        CacheInfo cacheInfo = this.repository.findSet(this.params.uri, this.params.version);
        this.resourceSetState = cacheInfo;
        if (cacheInfo != null) {
            this.resourceSetVersion = cacheInfo.revision;
            log("start-load-need-recheck");
            requestRecheck(this.resourceSetState);
            return;
        }
        log("start-load-new-request");
        List resourceList = this.params.resourceList;
        String[] resUrls = (String[]) resourceList.toArray(new String[resourceList.size()]);
        // The new record uses id 0 and cacheState 0, takes the joined owner uris as owners, and
        // uses the params list as resUrls. The flow continues in onSaveSetInfoFinished.
        ResourceSet newResourceSet = new ResourceSet(0L, this.params.uri, this.params.version, getResourceSetKey(), 0, resUrls);
        this.addTask(4, this.manager.saveResourceSetAsync(newResourceSet, TaskFactory.callback(saveSetKey, this)));
    }

    @Override
    public void onLoadProgress(String uri, long loaded, long total) {
        ResourceStat stat = (ResourceStat) this.resourceStats.get(uri);
        if (stat == null) {
            stat = new ResourceStat();
            this.resourceStats.put(uri, stat);
        }
        stat.loadedBytes = loaded;
        stat.totalBytes = total;
        this.listener.onResourceProgress(this, uri, loaded, total);
        // Progress is fully recomputed only while no web fetch is active.
        reportProgress(this.webLoads.isEmpty());
    }

    @Override
    public void onRequestCancelled(String uri) {
        this.currentWebLoad = null;
        log("web-load-failed-" + CommonUtils.lastChars(uri));
        // A cancelled web fetch fails the whole set with a web parse error for that uri.
        fail(CacheManager2.ErrorInfo.builderFrom(this.resourceSetState.set).withWebParse(uri, 0, null, null).build());
    }

    @Override
    public void onLoadStarted(String uri) {
        this.listener.onResourceStarted(this, uri);
    }

    @Override
    public void onRequestStarted(String uri) {
        this.currentWebLoad = (ResourceFetchManager.RequestInfo) this.webLoads.get(uri);
        log("web-start-load-" + CommonUtils.lastChars(uri));
    }

    @Override
    public void onLoadSucceed(String uri, ResourceInfo resource, DebugTracker loadTrack) {
        log("resource-loaded-" + CommonUtils.lastChars(uri));
        appendTrack(loadTrack);
        ResourceStat stat = (ResourceStat) this.resourceStats.get(uri);
        if (stat == null) {
            stat = new ResourceStat();
            this.resourceStats.put(uri, stat);
        }
        stat.totalBytes = stat.loadedBytes = resource.size;
        reportProgress(this.webLoads.isEmpty());
        // The current snapshot's revision is accepted as checked, so the store change caused by
        // this load does not trigger a recheck.
        this.resourceSetVersion = this.resourceSetState.revision;
        this.listener.onResourceLoaded(this, uri, resource);
        ResourceFetchManager.RequestInfo webLoad = this.currentWebLoad;
        // A web fetch waiting on this uri receives the resource before completion is checked.
        if (webLoad != null) {
            this.webLoader.deliverResource(webLoad, uri, resource);
        }
        this.loadedResources.put(uri, resource);
        checkAllLoadsDone();
    }

    @Override
    public void onLoadError(String uri, int errorCode, Throwable e, DebugTracker loadTrack) {
        log("resource-load-error-" + CacheManager.errorName(errorCode) + "-" + CommonUtils.lastChars(uri) + "-" + e);
        appendTrack(loadTrack);
        this.listener.onResourceError(this, uri, errorCode, e);
        // The fallback applies only to I/O errors (code 3) on a forced set, for uris that are
        // queued and are not themselves web fetches.
        if (errorCode == 3 && !this.webLoads.containsKey(uri) && this.params.isForce && this.queuedUris.contains(uri)) {
            boolean isHttpError = e instanceof DownloadTask.HttpException;
            ResourceInfo resource = null;
            DownloadTask.HttpException httpError;
            // An HTTP 404 produces a placeholder ResourceInfo with path "web404", carrying the
            // response's extraInfo. Other errors reuse a stale stored "web404" record if there is
            // one.
            if (isHttpError && (httpError = (DownloadTask.HttpException) e).code == 404) {
                ResourceInfo failed = httpError.response;
                String extraInfo = failed == null ? null : failed.extraInfo;
                resource = new ResourceInfo(0L, uri, null, "web404", -1, 0L, 0L, null, null, null, 0, false, 0L, null, extraInfo);
            } else {
                ResourceInfo oldResource = (ResourceInfo) this.oldResources.get(uri);
                if (oldResource != null && "web404".equals(oldResource.path)) {
                    resource = oldResource;
                }
            }
            if (resource != null) {
                ResourceFetchManager.RequestInfo webLoad = this.currentWebLoad;
                if (webLoad != null) {
                    this.webLoader.deliverResource(webLoad, uri, resource);
                }
                // Instead of failing, the placeholder counts as loaded, and completion is checked.
                if (this.webLoads.get(uri) == null) {
                    log("old-web404-ignore-new-io-error");
                    this.loadedResources.put(uri, resource);
                    checkAllLoadsDone();
                    return;
                }
            }
        }
        CacheManager2.ErrorInfo.ErrorInfoBuilder builder = CacheManager2.ErrorInfo.builderFrom(this.resourceSetState.set);
        // Each error code maps to one error kind. Codes outside 1 to 4 leave the builder
        // unchanged.
        switch (errorCode) {
            case 1:
                builder.withNoSpace(e, uri);
                break;
            case 2:
                builder.withInnerBug(e, uri, track);
                break;
            case 3:
                builder.withIo(e, uri);
                break;
            case 4:
                builder.withResource((DownloadTask.HttpException) e, uri);
                break;
        }
        fail(builder.build());
    }

    @Override
    public void onRequestDone(String uri) {
        this.webLoads.remove(uri);
        this.currentWebLoad = null;
        log("web-load-finish-" + CommonUtils.lastChars(uri));
        checkAllLoadsDone();
    }

    protected void onSuccess(String desc) {
        // Outstanding requests are withdrawn before the finish, so no later callback keeps working
        // for a completed loader.
        this.clearPendingLoads();
        super.finishOk(desc, "rsl~ ");
        this.listener.onResourceSetReady(this, this.resourceSetState);
    }

    static {
        // Each key's run casts the target and arguments and forwards them to one handler.
        // ErrorArgs carries the async result and any RuntimeException.
        needScheduleKey = new ActionKey(ResourceSetLoader.class, "didNeedSchedule") {
            @Override
            public Object run(Object target, EventArgs args) {
                return handle((ResourceSetLoader) target, (EmptyEventArgs) args);
            }

            public Void handle(ResourceSetLoader target, EmptyEventArgs args) {
                target.onScheduled();
                return null;
            }
        };
        checkFinishedKey = new AsyncCallback(ResourceSetLoader.class, "didFinishCheck") {
            @Override
            public Object run(Object target, EventArgs args) {
                return handle((ResourceSetLoader) target, (ErrorArgs) args);
            }

            public Void handle(ResourceSetLoader target, ErrorArgs args) {
                target.onCheckFinished((List) args.result, (RuntimeException) args.error);
                return null;
            }
        };
        saveSetKey = new AsyncCallback(ResourceSetLoader.class, "didSaveResourceSetForStart") {
            @Override
            public Object run(Object target, EventArgs args) {
                return handle((ResourceSetLoader) target, (ErrorArgs) args);
            }

            public Void handle(ResourceSetLoader target, ErrorArgs args) {
                target.onSaveSetInfoFinished((ResourceSet) args.result, (RuntimeException) args.error);
                return null;
            }
        };
        finishOkKey = new AsyncCallback(ResourceSetLoader.class, "didFinishOkAfterUpdateDb") {
            @Override
            public Object run(Object target, EventArgs args) {
                return handle((ResourceSetLoader) target, (ErrorArgs) args);
            }

            public Void handle(ResourceSetLoader target, ErrorArgs args) {
                target.onDbUpdateFinished((ResourceSet) args.result, (RuntimeException) args.error);
                return null;
            }
        };
    }

    /**
     * Byte counters per uri. A totalBytes of -1 marks an unknown size.
     */
    private static class ResourceStat {
        public long loadedBytes;
        public long totalBytes;
    }

    /**
     * Callbacks to the owner. needSchedule expects a later beginLoad, and exactly one of
     * onResourceSetReady, onError or onCancelled is sent when the loader ends.
     */
    interface ResourceSetListener {
        void needSchedule(ResourceSetLoader loader);

        void onResourceSetReady(ResourceSetLoader loader, CacheInfo info);

        void onError(ResourceSetLoader loader, CacheManager2.ErrorInfo error);

        void onStarted(ResourceSetLoader loader);

        void onCancelled(ResourceSetLoader loader, int reason);

        void onProgress(ResourceSetLoader loader, long loaded, long total);

        void onRequestsChanged(ResourceSetLoader loader, HashSet uris);

        void onResourceError(ResourceSetLoader loader, String uri, int errorCode, Throwable error);

        void onResourceStarted(ResourceSetLoader loader, String uri);

        void onResourceProgress(ResourceSetLoader loader, String uri, long loaded, long total);

        void onResourceLoaded(ResourceSetLoader loader, String uri, ResourceInfo resource);
    }
}
