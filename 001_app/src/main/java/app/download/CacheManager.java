/*
 * Downloads resources into a local file cache, merging every request for the same key into one job
 * and running at most four jobs at once. Callers use enqueue, which either attaches a LoadRequest
 * to the existing CacheJob for that key or creates a new job, queues it as pending and lets
 * startNextJobs promote it. Finished, failed or cancelled jobs call back through removeJobFor,
 * which drops them from every job collection and promotes the next pending job. Each CacheJob runs
 * an asynchronous chain: look up the stored resource, check its file, have a DownloadTask from the
 * most recently added loader factory check the remote copy, reserve space, download, hash the
 * final file, end the load in the database, then report to every attached listener. Replacing
 * loader factories restarts running jobs, and dumpState renders the queues and each job's tracker
 * log as text.
 */
package app.download;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.cache2.ResourceManager;
import app.core.Logger2;
import app.core.StringUtils;
import app.monitor.CommonUtils;
import app.resource.ResourceInfo;

import ashy.earl.common.task.DebugTracker;
import ashy.earl.common.task.Task;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CacheManager {

    /**
     * Created by getInstance on the first call; later calls return the same instance.
     */
    private static CacheManager sInstance;

    /**
     * Maps a request key to its CacheJob for pending and running jobs alike, so its size is the
     * total job count and a second enqueue with the same key joins the existing job.
     */
    private HashMap mJobsByKey = new HashMap();
    /**
     * Factories are tried from the end of the list, so the most recently added one wins; the
     * network factory added in the constructor sits at index 0 and is consulted last.
     */
    private List mLoaderFactories;
    /**
     * Jobs waiting for a slot, in enqueue order; startNextJobs normally takes from the head.
     */
    private LinkedList mPendingJobs;
    /**
     * Jobs that have been started and not yet removed; startNextJobs never lets this grow past
     * four.
     */
    private LinkedList mRunningJobs;

    private CacheManager() {
        this.mLoaderFactories = new ArrayList();
        this.mPendingJobs = new LinkedList();
        this.mRunningJobs = new LinkedList();
        this.mLoaderFactories.add(NetworkLoader.FACTORY);
    }

    /**
     * Static bridges that let the nested CacheJob reach the manager's private removeJob and
     * createLoader.
     */
    static void removeJobFor(CacheManager cacheManager, CacheJob cacheJob) {
        cacheManager.removeJob(cacheJob);
    }

    static DownloadTask createLoaderFor(CacheManager cacheManager, String source, DownloadTask.Listener listener) {
        return cacheManager.createLoader(source, listener);
    }

    /**
     * Appends one block per job: key, downloaded and total bytes with a percentage and speed, the
     * uris, an estimated time left and, for a level above zero, the job's tracker log.
     */
    private void appendJobs(List<CacheJob> jobs, StringBuilder str, int level) {
        int i;
        for (CacheJob job : jobs) {
            // A job whose total is still unknown (0) shows -1 percent instead of dividing by zero;
            // otherwise 25,000,000 of 100,000,000 bytes gives 2,500,000,000 / 100,000,000 = 25.
            if (CacheJob.getTotalBytes(job) == 0) {
                i = -1;
            } else {
                i = (int) ((CacheJob.getDownloadedBytes(job) * 100) / CacheJob.getTotalBytes(job));
            }
            str.append(CacheJob.getKey(job));
            str.append("\n  progress:");
            str.append(StringUtils.formatBytes(CacheJob.getDownloadedBytes(job)));
            str.append("/");
            str.append(StringUtils.formatBytes(CacheJob.getTotalBytes(job)));
            str.append("/");
            str.append(i);
            str.append("% - ");
            str.append(StringUtils.formatBytes(CacheJob.getSpeed(job)));
            str.append("/s");
            str.append("\n      uris:");
            str.append(CacheJob.getUris(job));
            // The estimate needs a known total and a positive speed; the remaining bytes are
            // divided by the speed before multiplying by 1000, so 75,000,000 bytes left at
            // 2,000,000 B/s gives 37 and then 37000.
            if (CacheJob.getTotalBytes(job) > 0 && CacheJob.getSpeed(job) > 0) {
                str.append(" - left: ").append(CommonUtils.formatDuration((CacheJob.getTotalBytes(job) - CacheJob.getDownloadedBytes(job)) / CacheJob.getSpeed(job) * 1000));
            }
            str.append("\n");
            // Level 0 prints no log, level 1 condenses progress lines, and level 2 or more prints
            // every tracker line.
            if (level > 0) {
                List<String> list = new ArrayList();
                job.getTracker().dumpLog("  ", list);
                if (level > 1) {
                    for (String line : list) {
                        str.append(line).append('\n');
                    }
                } else {
                    List<String> progress = new ArrayList(3);
                    for (String line : list) {
                        if (line.contains("progress-")) {
                            progress.add(line);
                        } else {
                            int done = progress.size();
                            int last = Math.max(0, done - 2);
                            if (done > 0) {
                                str.append("...").append(last).append(" progress log omit...\n");
                            }
                            int i2 = last;
                            while (i2 < done) {
                                str.append(progress.get(i2)).append('\n');
                                i2++;
                            }
                            progress.clear();
                            str.append(line).append('\n');
                        }
                    }
                }
            }
        }
    }

    public static CacheManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        CacheManager i = new CacheManager();
        sInstance = i;
        return i;
    }

    /**
     * Classified only by a case-sensitive endsWith on the key, so keys like "a.mp4?x=1" or "A.MP4"
     * do not count as mp4.
     */
    private static boolean isMp4(CacheJob job) {
        return CacheJob.getKey(job).endsWith(".mp4");
    }

    /**
     * Removes the job from the running or pending list, whichever holds it, and from the key map,
     * then lets another pending job take the freed slot. CacheJob calls this when it succeeds,
     * fails or is cancelled.
     */
    private void removeJob(CacheJob job) {
        this.mRunningJobs.remove(job);
        this.mPendingJobs.remove(job);
        this.mJobsByKey.remove(CacheJob.getKey(job));
        startNextJobs();
    }

    /**
     * Walks the factories from last to first and returns the first non-null task, so a later
     * factory overrides earlier ones for sources it accepts and declines others by returning null.
     * An empty list throws IllegalStateException, which can happen after the built-in factory is
     * removed.
     */
    private DownloadTask createLoader(String source, DownloadTask.Listener listener) {
        if (this.mLoaderFactories.isEmpty()) {
            throw new IllegalStateException("Loader factory should not be empty!");
        }
        for (int i = this.mLoaderFactories.size() - 1; i >= 0; i -= 1) {
            DownloadTask job = ((TaskFactory) this.mLoaderFactories.get(i)).createTask(source, listener);
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    /**
     * Maps the codes CacheJob passes to notifyError onto the names used in its finish message; any
     * other code yields "unknow" plus the number, so 7 gives "unknow7".
     */
    public static String errorName(int code) {
        switch (code) {
            case 1:
                return "no-space";
            case 2:
                return "inner-error";
            case 3:
                return "io";
            case 4:
                return "resource";
            default:
                return "unknow" + code;
        }
    }

    /**
     * Starts at most one pending job per call, and only while fewer than four jobs run. It is
     * invoked after each new job is enqueued and after each job is removed.
     */
    private void startNextJobs() {
        LinkedList pendingJobs = this.mPendingJobs;
        LinkedList runningJobs = this.mRunningJobs;
        if (!pendingJobs.isEmpty()) {
            int size = runningJobs.size();
            if (size < 4) {
                CacheJob job;
                CacheJob next;
                Iterator it;
                // With zero to two jobs running, the head of the pending queue starts whatever its
                // type.
                if (size < 3) {
                    job = (CacheJob) pendingJobs.removeFirst();
                    runningJobs.add(job);
                    job.start();
                    return;
                }
                // Never let all four slots run mp4 jobs.
                it = runningJobs.iterator();
                // With exactly three running, one non-mp4 job among them is enough to let the head
                // start, even if the head is mp4.
                while (it.hasNext()) {
                    if (!isMp4((CacheJob) it.next())) {
                        job = (CacheJob) pendingJobs.removeFirst();
                        runningJobs.add(job);
                        job.start();
                        return;
                    }
                }
                // All three running jobs are mp4, so the fourth slot goes to the first non-mp4
                // pending job, skipping queued mp4 jobs; if every pending job is mp4, nothing
                // starts until a slot frees.
                it = pendingJobs.iterator();
                while (it.hasNext()) {
                    next = (CacheJob) it.next();
                    if (!isMp4(next)) {
                        pendingJobs.remove(next);
                        runningJobs.add(next);
                        next.start();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A duplicate raises IllegalAccessError. After adding, every running job is restarted so its
     * next loader comes from the new, now highest-priority factory; pending jobs pick it up when
     * they start.
     */
    public void addLoaderFactory(TaskFactory taskFactory) {
        if (this.mLoaderFactories.contains(taskFactory)) {
            throw new IllegalAccessError("loader factory add twice!");
        }
        this.mLoaderFactories.add(taskFactory);
        Iterator it = this.mRunningJobs.iterator();
        while (it.hasNext()) {
            ((CacheJob) it.next()).restart();
        }
    }

    /**
     * Looks up the job by the request's key; an unknown key, for example after the job finished
     * and was removed, is ignored.
     */
    public void removeRequest(LoadRequest loadRequest) {
        CacheJob cacheJob = (CacheJob) this.mJobsByKey.get(loadRequest.key);
        if (cacheJob == null) {
            return;
        }
        cacheJob.removeRequest(loadRequest);
    }

    /**
     * Sums only the positive speeds of running jobs into the header total, then writes the running
     * and pending jobs through appendJobs at the given detail level.
     */
    public void dumpState(StringBuilder out, int level) {
        int spd = 0;
        for (Object item : this.mRunningJobs) {
            CacheJob job = (CacheJob) item;
            if (CacheJob.getSpeed(job) > 0) {
                spd = (int) (spd + CacheJob.getSpeed(job));
            }
        }
        out.append("all(").append(this.mJobsByKey.size()).append(" jobs]\n");
        out.append("running(").append(this.mRunningJobs.size()).append(" jobs)[").append(StringUtils.formatBytes(spd)).append("/s").append("]:\n");
        appendJobs(this.mRunningJobs, out, level);
        out.append("pending(").append(this.mPendingJobs.size()).append(" jobs):\n");
        appendJobs(this.mPendingJobs, out, level);
    }

    /**
     * Returns the new request as the handle for removeRequest. Only a newly created job is queued
     * and triggers scheduling. A request for a key that is already pending or running is just
     * attached, and that job serves its callback and listener, including when it joins after the
     * download ended but before the database step completes.
     */
    public LoadRequest enqueue(String key, LoadListener listener, ResourceCallback callback, String extra) {
        LoadRequest request = new LoadRequest(listener, key, extra, callback);
        CacheJob job = (CacheJob) this.mJobsByKey.get(key);
        if (job == null) {
            job = new CacheJob(key, this);
            job.addRequest(request);
            this.mJobsByKey.put(key, job);
            this.mPendingJobs.add(job);
            startNextJobs();
        } else {
            job.addRequest(request);
        }
        return request;
    }

    /**
     * Removing the last-added factory restarts all running jobs so they fall back to the next
     * factory; removing any other factory leaves running loaders alone. A factory not in the list
     * raises IllegalArgumentException naming the current factories.
     */
    public void removeLoaderFactory(TaskFactory taskFactory) {
        if (this.mLoaderFactories.contains(taskFactory)) {
            if (this.mLoaderFactories.get(this.mLoaderFactories.size() - 1) == taskFactory) {
                this.mLoaderFactories.remove(this.mLoaderFactories.size() - 1);
                Iterator it = this.mRunningJobs.iterator();
                while (it.hasNext()) {
                    ((CacheJob) it.next()).restart();
                }
                return;
            }
            this.mLoaderFactories.remove(taskFactory);
            return;
        }
        throw new IllegalArgumentException("loaderFactory[" + taskFactory + "] not in factory list:" + this.mLoaderFactories);
    }

    /**
     * One download per key, shared by every LoadRequest for it. The numbers passed to setState and
     * clearState mark the pending asynchronous step: 1 resource lookup, 2 file info and hash, 3
     * database end of load, 4 space reservation. Progress, check results, more-space requests and
     * completion arrive from the DownloadTask through the Listener methods.
     */
    private static class CacheJob extends ashy.earl.common.task.StatefulTask implements DownloadTask.Listener {
        /**
         * Each static AsyncCallback casts the target to CacheJob, unpacks the result and error
         * from ErrorArgs and forwards them through a static trampoline to an instance handler;
         * this one delivers the database end-of-load result to onDbUpdated. The callbacks are
         * paired with a job through TaskFactory.bind when a cache call is made.
         */
        private static final AsyncCallback dbLoadCallback = new AsyncCallback(CacheJob.class, "didEndDbLoad") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleDbLoadEnd(cacheJob, (ResourceInfo) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Delivers the prepareForLoadAsync result to onSpace, where a null resource means no
         * space.
         */
        private static final AsyncCallback downloadCallback = new AsyncCallback(CacheJob.class, "didGotSpaceForDownload") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleSpace(cacheJob, (ResourceInfo) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Delivers the file info of the finished download to onFinalFileHash.
         */
        private static final AsyncCallback fileInfoCallback = new AsyncCallback(CacheJob.class, "didGetFileInfoForSucceed") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleFileInfoSucceed(cacheJob, (ResourceManager.FileInfo) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Delivers the stored resource for the key, or null when there is none, to onLastResource.
         */
        private static final AsyncCallback lastResourceCallback = new AsyncCallback(CacheJob.class, "didGetLastResource") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleLastResource(cacheJob, (ResourceInfo) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Delivers the Boolean grant from requestMoreSpaceAsync to onMoreSpace.
         */
        private static final AsyncCallback moreSpaceCallback = new AsyncCallback(CacheJob.class, "didGotMoreSpace") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleMoreSpace(cacheJob, (Boolean) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Delivers the file info of an already stored resource to onResourceHashChecked, before
         * any network check.
         */
        private static final AsyncCallback resFileInfoCallback = new AsyncCallback(CacheJob.class, "didGetResFileInfo") {
            @Override
            public Object invoke(Object target, EventArgs args) {
                return apply((CacheJob) target, (ErrorArgs) args);
            }

            public Void apply(CacheJob cacheJob, ErrorArgs errorArg) {
                CacheJob.handleResFileInfo(cacheJob, (ResourceManager.FileInfo) errorArg.result, (RuntimeException) errorArg.error);
                return null;
            }
        };
        /**
         * Bytes reported by the last onProgress call; also the base for the next speed sample.
         */
        private long downloadedBytes;
        /**
         * Byte position in the cache file where the loader starts writing; set from the stored
         * file size on resume and reset to 0 for fresh loads.
         */
        private long fileOffset = 0;
        private final ResourceManager fileCache;
        /**
         * SystemClock.uptimeMillis of the last progress callback; 0 until the first one.
         */
        private long lastProgressTime;
        private DownloadTask loader;
        private DownloadTask.RequestInfo loadParams;
        private final CacheManager manager;
        private ResourceInfo resource;
        private DownloadTask.ResponseInfo responseInfo;
        /**
         * Every attached request. Listener events and callbacks go to all of them, and the job
         * cancels itself when this list becomes empty.
         */
        private ArrayList<LoadRequest> requests = new ArrayList(2);
        /**
         * Bytes per second computed from the last two progress samples.
         */
        private long speed;
        /**
         * False until the first database end of load is issued; later passes for late requests
         * append instead.
         */
        private boolean started;
        /**
         * Size most recently asked of the file cache, passed to the loader as the write limit or
         * as the granted space.
         */
        private long spaceRequested;
        private long totalBytes;
        /**
         * The extra of each added request, in order, passed to the loader in every RequestInfo.
         */
        private List<String> uris = new ArrayList();
        private final String key;

        /**
         * Static accessors used by the manager's dump and scheduling code.
         */
        static long getDownloadedBytes(CacheJob cacheJob) {
            return cacheJob.downloadedBytes;
        }

        static long getSpeed(CacheJob cacheJob) {
            return cacheJob.speed;
        }

        static long getTotalBytes(CacheJob cacheJob) {
            return cacheJob.totalBytes;
        }

        static List getUris(CacheJob cacheJob) {
            return cacheJob.uris;
        }

        static String getKey(CacheJob cacheJob) {
            return cacheJob.key;
        }

        /**
         * Trampolines from the static callbacks to the private instance handlers.
         */
        static void handleDbLoadEnd(CacheJob cacheJob, ResourceInfo resourceInfo, RuntimeException runtimeException) {
            cacheJob.onDbUpdated(resourceInfo, runtimeException);
        }

        static void handleFileInfoSucceed(CacheJob cacheJob, ResourceManager.FileInfo fileInfo, RuntimeException runtimeException) {
            cacheJob.onFinalFileHash(fileInfo, runtimeException);
        }

        static void handleLastResource(CacheJob cacheJob, ResourceInfo resourceInfo, RuntimeException runtimeException) {
            cacheJob.onLastResource(resourceInfo, runtimeException);
        }

        static void handleResFileInfo(CacheJob cacheJob, ResourceManager.FileInfo fileInfo, RuntimeException runtimeException) {
            cacheJob.onResourceHashChecked(fileInfo, runtimeException);
        }

        static void handleMoreSpace(CacheJob cacheJob, Boolean bool, RuntimeException runtimeException) {
            cacheJob.onMoreSpace(bool, runtimeException);
        }

        static void handleSpace(CacheJob cacheJob, ResourceInfo resourceInfo, RuntimeException runtimeException) {
            cacheJob.onSpace(resourceInfo, runtimeException);
        }

        CacheJob(String key, CacheManager manager) {
            super("cache");
            this.key = key;
            this.manager = manager;
            this.fileCache = ResourceManager.getInstance();
        }

        @Override
        public void onProgress(long current, long total) {
            for (LoadRequest request : this.requests) {
                request.listener.onLoadProgress(this.key, current, total);
            }
            long now = SystemClock.uptimeMillis();
            if (!(this.downloadedBytes <= 0 || this.lastProgressTime <= 0 || now <= this.lastProgressTime)) {
                this.speed = ((1000 * (current - this.downloadedBytes)) / (now - this.lastProgressTime));
            }
            this.lastProgressTime = now;
            this.downloadedBytes = current;
            this.totalBytes = total;
        }

        @Override
        public void onCheckResult(DownloadTask.ResponseInfo responseInfo, IOException ioExc) {
            this.responseInfo = responseInfo;
            if (ioExc != null) {
                if (ioExc instanceof DownloadTask.HttpException) {
                    log("check-resource-" + ((DownloadTask.HttpException) ioExc).code);
                    notifyError(4, ioExc);
                } else if (ioExc instanceof DownloadTask.CheckException) {
                    notifyError(2, ioExc);
                } else {
                    notifyError(3, ioExc);
                }
                return;
            }
            notifyStart();
            // Not modified is valid only for a resource already stored, which has a non-zero id;
            // the stored file is kept and the job goes straight to the database step.
            if (responseInfo.state == 1) {
                if (this.resource.id == 0) {
                    notifyError(2, new RuntimeException("mLastResource is new load, but got STATE_NOT_MODIFIED check result!"));
                    return;
                }
                log("check-resource-not-modified");
                startDownload();
            } else if (responseInfo.state == 2) {
                // Default of 1 MiB reserved when the response gives no positive data size.
                long contentLength = 1048576;
                log("check-resource-new-content");
                String tag = null;
                // The tag prefers the ETag, so etag "abc" gives "etag-abc"; it falls back to
                // "last-" plus the modify time and stays null when both are empty.
                // onResourceHashChecked strips the five-character prefix again.
                if (!TextUtils.isEmpty(responseInfo.etag)) {
                    tag = "etag-" + responseInfo.etag;
                } else if (!TextUtils.isEmpty(responseInfo.modifyTime)) {
                    tag = "last-" + responseInfo.modifyTime;
                }
                if (this.resource != null) {
                    // A stored resource with the same non-null tag, content type and encoding is
                    // treated as the same content. A finished one is reused as not modified, and
                    // an unfinished one is reloaded from offset 0 into its old file.
                    if (TextUtils.equals(tag, this.resource.tag) && tag != null && TextUtils.equals(responseInfo.contentType, this.resource.contentType) && TextUtils.equals(responseInfo.encoding, this.resource.encoding)) {
                        if (this.resource.saveFinished) {
                            if (this.resource.id == 0) {
                                notifyError(2, new RuntimeException("mLastResource is new load, but got STATE_NOT_MODIFIED check result!"));
                                return;
                            }
                            log("check-resource-new-content-but-not-modified");
                            startDownload();
                            return;
                        }
                        log("check-resource-new-content-reload-old-file");
                        this.fileOffset = 0;
                        this.spaceRequested = responseInfo.dataSize > 0 ? responseInfo.dataSize : contentLength;
                        // Sentinel size for reloading the old file.
                        this.resource = new ResourceInfo.CacheResourceBuilder(this.resource).size(-233).build();
                        setState(4, this.fileCache.prepareForLoadAsync(this.resource, this.spaceRequested, TaskFactory.bind(downloadCallback, this)));
                        return;
                    }
                    // Different content: the old resource is passed to removeUsingResourceAsync
                    // before a fresh one replaces it.
                    this.fileCache.removeUsingResourceAsync(this.resource);
                }
                this.fileOffset = 0;
                // A new resource has id 0 and carries only the tag, size, type, encoding and
                // decoded headers from the response. onSpace later replaces it with the resource
                // the cache returns, whose filePath the loader writes to.
                this.resource = new ResourceInfo(0, this.key, tag, null, 0, responseInfo.dataSize, 0, null, responseInfo.contentType, responseInfo.encoding, 0, false, 0, null, ResourceInfo.decodeHeaders(responseInfo.headers));
                if (responseInfo.dataSize > 0) {
                    contentLength = responseInfo.dataSize;
                }
                this.spaceRequested = contentLength;
                setState(4, this.fileCache.prepareForLoadAsync(this.resource, contentLength, TaskFactory.bind(downloadCallback, this)));
            } else if (responseInfo.state == 3) {
                log("check-resource-resume-load");
                // Resumes from the smaller of the server's offset and the local offset. With a
                // known data size, the request covers resumeOffset plus dataSize, so 3,000 and
                // 7,000 ask for 10,000 bytes; otherwise it asks for fileOffset plus 1 MiB.
                this.fileOffset = Math.min(responseInfo.resumeOffset, this.fileOffset);
                if (responseInfo.dataSize <= 0) {
                    this.spaceRequested = this.fileOffset + 1048576;
                } else {
                    this.spaceRequested = responseInfo.dataSize + responseInfo.resumeOffset;
                }
                setState(4, this.fileCache.prepareForLoadAsync(this.resource, this.spaceRequested, TaskFactory.bind(downloadCallback, this)));
            }
        }

        @Override
        public void onFailure(IOException ioExc) {
            if (ioExc != null) {
                notifyError(3, ioExc);
            } else {
                setState(2, this.fileCache.getResourceFileInfoAsync(this.resource, TaskFactory.bind(fileInfoCallback, this)));
            }
        }

        @Override
        public void onMoreSpaceNeeded(long requiredSize) {
            if (this.responseInfo.dataSize != -1) {
                notifyError(2, new RuntimeException("data size know, can't request more space!"));
                return;
            }
            this.spaceRequested = 1048576 + requiredSize;
            setState(4, this.fileCache.requestMoreSpaceAsync(this.resource, this.spaceRequested, TaskFactory.bind(moreSpaceCallback, this)));
        }

        @Override
        public void onLog(String content) {
            log(content);
        }

        /**
         * Result of prepareForLoadAsync. An exception is an inner error (2) and a null resource
         * means no space (1). Otherwise the returned resource replaces the current one, and the
         * loader writes to its filePath from fileOffset, with spaceRequested as the limit.
         */
        private void onSpace(ResourceInfo resource, RuntimeException exc) {
            clearState(4);
            if (exc != null) {
                log("got-space-error");
                notifyError(2, exc);
            } else if (resource == null) {
                log("got-space-failed");
                notifyError(1, new NoSpaceException());
            } else {
                this.resource = resource;
                log("got-space-succeed-" + this.spaceRequested);
                if (this.resource == null || this.responseInfo == null) {
                    log("last-res/last-response error");
                    notifyError(2, new RuntimeException("mLastResource or mLastResponseInfo is null"));
                } else {
                    this.loader.download(this.resource.filePath, this.fileOffset, this.spaceRequested);
                }
            }
        }

        /**
         * Result of requestMoreSpaceAsync: an exception gives code 2, false gives no-space 1, and
         * true passes the new total to the running loader.
         */
        private void onMoreSpace(Boolean granted, RuntimeException exc) {
            clearState(4);
            if (exc != null) {
                log("got-more-space-error");
                notifyError(2, exc);
            } else if (granted) {
                log("got-more-space-succeed-" + this.spaceRequested);
                if (this.resource == null || this.responseInfo == null) {
                    log("last-res/last-response error");
                    notifyError(2, new RuntimeException("mLastResource or mLastResponseInfo is null"));
                    return;
                }
                this.loader.onSpaceGranted(this.spaceRequested);
            } else {
                log("got-more-space-failed");
                notifyError(1, new NoSpaceException());
            }
        }

        /**
         * Cancels the loader and pending cache tasks, passes the held resource to
         * removeUsingResourceAsync and starts over from the database lookup, so the next loader is
         * built from the current factory list.
         */
        void restart() {
            if (this.loader != null) {
                this.loader.cancel();
                this.loader = null;
            }
            cancelTasks();
            if (this.resource != null) {
                this.fileCache.removeUsingResourceAsync(this.resource);
                this.resource = null;
            }
            setState(1, this.fileCache.loadResourceByUrl(this.key, TaskFactory.bind(lastResourceCallback, this)));
        }

        /**
         * Invokes each request's callback at most once, guarded by done, and lets the callbacks
         * add to a shared list; then it ends the load in the database. The first pass uses
         * endSucceedLoadAsync. A later pass for requests that joined meanwhile uses
         * endLoadAppendAsync, or goes straight to onDbUpdated when the list stayed empty.
         */
        private void startDownload() {
            List callbacks = new ArrayList(3);
            for (LoadRequest request : this.requests) {
                if (request.callback != null && !request.done) {
                    request.callback.onResult(this.resource, callbacks);
                    request.done = true;
                } else {
                    request.done = true;
                }
            }
            Task task;
            if (this.started) {
                if (callbacks.isEmpty()) {
                    onDbUpdated(this.resource, null);
                    return;
                } else {
                    task = this.fileCache.endLoadAppendAsync(this.resource, callbacks, TaskFactory.bind(dbLoadCallback, this));
                }
            } else {
                task = this.fileCache.endSucceedLoadAsync(this.resource, callbacks, TaskFactory.bind(dbLoadCallback, this));
                this.started = true;
            }
            setState(3, task);
        }

        /**
         * After the database step, any request still not done (one that arrived meanwhile)
         * triggers another startDownload pass before the job finishes. A resource whose filePath
         * is "web404" is reported as an HTTP 404 error with code 3; any other resource succeeds.
         */
        private void onDbUpdated(ResourceInfo resource, RuntimeException exc) {
            if (exc != null) {
                log("finish-update-db-error");
                notifyError(2, exc);
                return;
            }
            boolean isNewRequest = false;
            for (LoadRequest request : this.requests) {
                if (!request.done) {
                    isNewRequest = true;
                    break;
                }
            }
            this.resource = resource;
            if (isNewRequest) {
                log("after-db-update-got-new-request");
                startDownload();
                return;
            }
            log("finish-update-db");
            clearState(3);
            if ("web404".equals(resource.filePath)) {
                notifyError(3, new DownloadTask.HttpException(404, resource));
            } else {
                notifySuccess(resource);
            }
            this.resource = null;
        }

        /**
         * Runs after the loader reports completion. A file whose hash equals the fixed value
         * compared here is deleted and the job fails with code 3; otherwise the file's size and
         * hash are written into the resource before the database step.
         */
        private void onFinalFileHash(ResourceManager.FileInfo fileInfo, RuntimeException exc) {
            clearState(2);
            if (exc != null) {
                log("final-get-file-hash-error");
                notifyError(2, exc);
                return;
            }
            log("final-get-file-hash");
            if ("816df6f64deba63b029ca19d880ee10a".equals(fileInfo.hash)) {
                if (!TextUtils.isEmpty(fileInfo.resource.filePath)) {
                    Logger2.error("CACHE", "delete file by fileInfo: " + fileInfo);
                    new File(fileInfo.resource.filePath).delete();
                    log("delete-by-start-of-zero");
                }
                notifyError(3, new IOException("Wrong start of zero."));
                return;
            }
            this.resource = this.resource.toBuilder().size(fileInfo.size).hash(fileInfo.hash).build();
            startDownload();
        }

        /**
         * Decides how to reload a stored resource. An unfinished save resumes from the file's
         * current size with the stored validators. A missing path or a size or hash mismatch
         * discards the resource and starts a fresh load from 0. A match checks the server with the
         * validators and the full size as offset.
         */
        private void onResourceHashChecked(ResourceManager.FileInfo fileInfo, RuntimeException exc) {
            clearState(2);
            if (exc != null) {
                log("check-resource-hash-error");
                notifyError(2, exc);
                return;
            }
            String etag = null;
            String lastModified = null;
            if (!TextUtils.isEmpty(this.resource.tag)) {
                if (this.resource.tag.startsWith("etag-")) {
                    etag = this.resource.tag.substring(5);
                } else if (this.resource.tag.startsWith("last-")) {
                    lastModified = this.resource.tag.substring(5);
                }
            }
            if (!this.resource.saveFinished) {
                log("check-resource-hash-not-save-finish-resume-load");
                this.loadParams = new DownloadTask.RequestInfo(this.key, etag, lastModified, fileInfo.size, true, this.uris);
                this.fileOffset = fileInfo.size;
                startLoader(this.loadParams);
            } else if (TextUtils.isEmpty(this.resource.filePath) || this.resource.fileSize != fileInfo.size || !StringUtils.isEqual(fileInfo.hash, this.resource.hash)) {
                log("check-resource-hash-mismatch-" + fileInfo.hash + "-vs-" + this.resource.hash);
                this.fileCache.removeUsingResourceAsync(this.resource);
                this.resource = new ResourceInfo.CacheResourceBuilder(this.resource).size(0).saveFinished(false).hash(null).build();
                this.fileOffset = 0;
                this.loadParams = new DownloadTask.RequestInfo(this.key, null, null, -1, false, this.uris);
                startLoader(this.loadParams);
            } else {
                log("check-resource-hash-match");
                this.fileOffset = fileInfo.size;
                this.loadParams = new DownloadTask.RequestInfo(this.key, etag, lastModified, this.fileOffset, false, this.uris);
                startLoader(this.loadParams);
            }
        }

        /**
         * Result of the lookup by key. No stored resource, or one whose filePath is "web404",
         * starts a fresh check without validators or offset; otherwise the stored file is
         * inspected first.
         */
        private void onLastResource(ResourceInfo resource, RuntimeException exc) {
            clearState(1);
            if (exc != null) {
                log("get-last-resource-error");
                notifyError(2, exc);
                return;
            }
            this.resource = resource;
            if (resource == null) {
                log("get-last-resource-new-load");
                this.loadParams = new DownloadTask.RequestInfo(this.key, null, null, -1, false, this.uris);
                startLoader(this.loadParams);
            } else if ("web404".equals(resource.filePath)) {
                log("get-last-resource-web404");
                this.loadParams = new DownloadTask.RequestInfo(this.key, null, null, -1, false, this.uris);
                startLoader(this.loadParams);
            } else {
                log("get-last-resource");
                setState(2, this.fileCache.getResourceFileInfoAsync(resource, TaskFactory.bind(resFileInfoCallback, this)));
            }
        }

        /**
         * Shared failure path. It stops pending work, releases the resource and loader, and
         * finishes the task with a message built from errorName and the key's tail. It removes the
         * job from the manager before telling listeners, so a listener that enqueues the same key
         * again gets a new job.
         */
        private void notifyError(int code, Throwable throwable) {
            throwable.printStackTrace();
            cancelTasks();
            releaseResources();
            super.finishWithError("error-" + CacheManager.errorName(code) + "-" + CommonUtils.lastChars(this.key) + "-" + throwable, "rl~ ");
            CacheManager.removeJobFor(this.manager, this);
            for (LoadRequest request : this.requests) {
                request.listener.onLoadError(this.key, code, throwable, this.tracker);
            }
        }

        /**
         * Success counterpart of notifyError, with the same order of teardown, removal and
         * listener calls.
         */
        private void notifySuccess(ResourceInfo resource) {
            cancelTasks();
            releaseResources();
            super.finishWithSuccess("ok-" + CommonUtils.lastChars(this.key), "rl~ ");
            CacheManager.removeJobFor(this.manager, this);
            for (LoadRequest request : this.requests) {
                request.listener.onLoadSucceed(this.key, resource, this.tracker);
            }
        }

        /**
         * Passes the held resource to removeUsingResourceAsync, drops the response and cancels the
         * loader; each field is nulled, so a second call does nothing.
         */
        private void releaseResources() {
            if (this.resource != null) {
                this.fileCache.removeUsingResourceAsync(this.resource);
                this.resource = null;
            }
            if (this.responseInfo != null) {
                this.responseInfo = null;
            }
            if (this.loader != null) {
                this.loader.cancel();
                this.loader = null;
            }
        }

        /**
         * Cancels any previous loader and replaces it with one built by the manager's factories
         * for this key, then starts its remote check; the result comes back through onCheckResult.
         */
        private void startLoader(DownloadTask.RequestInfo request) {
            if (this.loader != null) {
                this.loader.cancel();
            }
            this.loader = CacheManager.createLoaderFor(this.manager, this.key, this);
            this.loader.checkResource(request);
        }

        private void notifyStart() {
            for (LoadRequest request : this.requests) {
                request.listener.onLoadStarted(this.key);
            }
        }

        @Override
        protected void onStart() {
            // Entry point when the manager starts the job: the database lookup of the stored
            // resource, tracked as state 1.
            setState(1, this.fileCache.loadResourceByUrl(this.key, TaskFactory.bind(lastResourceCallback, this)));
        }

        /**
         * Null requests are ignored; each added request's extra is appended to uris even when it
         * is already present.
         */
        void addRequest(LoadRequest listener) {
            if (listener != null) {
                this.requests.add(listener);
                this.uris.add(listener.extra);
            }
        }

        @Override
        protected void log(String message) {
            super.log(message);
        }

        /**
         * Ignored once the job has finished. Removing the last request cancels the job and removes
         * it from the manager without calling any listener.
         */
        void removeRequest(LoadRequest listener) {
            if (listener != null && !isFinished()) {
                this.requests.remove(listener);
                if (this.requests.isEmpty()) {
                    cancelTasks();
                    releaseResources();
                    finishWithCancel("cancel-no-request-" + CommonUtils.lastChars(this.key), "rl~ ");
                    CacheManager.removeJobFor(this.manager, this);
                }
            }
        }
    }

    /**
     * Callbacks for one key; the error and success events carry the job's DebugTracker.
     */
    public interface LoadListener {
        void onLoadError(String url, int errType, Throwable e, DebugTracker debug);

        void onLoadProgress(String url, long loaded, long total);

        void onLoadStarted(String url);

        void onLoadSucceed(String url, ResourceInfo resource, DebugTracker debug);
    }

    public static class LoadRequest {
        /**
         * Set once startDownload has handled this request, so its callback runs at most once and
         * onDbUpdated can spot late arrivals.
         */
        boolean done;
        /**
         * Appended to the job's uris and passed to the loader.
         */
        public final String extra;
        public final ResourceCallback callback;
        public final String key;
        public final LoadListener listener;

        public LoadRequest(LoadListener _listener, String _key, String _extra, ResourceCallback _callback) {
            this.listener = _listener;
            this.key = _key;
            this.extra = _extra;
            this.callback = _callback;
        }
    }

    /**
     * Reported with error code 1 when the cache cannot reserve or grant space.
     */
    public static class NoSpaceException extends IOException {
    }

    /**
     * Called once per request when the resource reaches the database step; items added to the list
     * are passed to the cache's end-of-load call.
     */
    public interface ResourceCallback {
        void onResult(ResourceInfo resourceInfo, List list);
    }

    /**
     * onLoadError and onLoadSucceed stay abstract, while progress and start events are ignored by default.
     */
    public abstract static class LoadListenerAdapter implements LoadListener {
        @Override
        public void onLoadProgress(String url, long loaded, long total) {}

        @Override
        public void onLoadStarted(String url) {}
    }
}
