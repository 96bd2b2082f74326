/*
 * Imports a signed offline zip package into the player's caches and play schedules. onStart runs
 * loadZipInfo on the worker loop: it opens the archive, checks the PGP-signed MD5 list
 * (verifySignatures), picks the task root for this screen (resolveTaskRoot) and parses schedules
 * and resource definitions (parseZip). onZipInfoLoaded then chains verifyEntries and onVerified,
 * and startCacheImport registers resource sets with the cache. Load callbacks drain pendingNames
 * until commitTask hands the schedules over, and cacheListener drains unresolvedNames until the
 * job succeeds. The archive, the shared buffer and digest, the signature table and both name sets
 * are job-wide state; failJob, cancel and the success paths all tear down through unregisterAll.
 */
package app.cache.zip;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncFunction;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.FetchHandler;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppContext;

import app.cache.zip.PlayerCacheManager.TaskError;

import app.cache2.CacheManager;
import app.cache2.CacheManager.CacheEdit;
import app.cache2.CacheManager2;
import app.cache2.CacheManager2.ErrorInfo;
import app.cache2.CacheManager2.ResourceSetLoad;
import app.cache2.ResourceSetParams;

import app.cover2.PlayItemCodec;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;

import app.core.IoUtils;
import app.core.Logger2;

import app.data.PlayerScreenInfo;

import app.json.JsonUtils;

import app.monitor.LoaderListenerAdapter;

import app.resource.ResourceInfo;

import app.schedule.DsScheduleRequest;

import app.util3.SystemUtils;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.MethodTask;

import zip.ZipArchive;
import zip.ZipEntry;

import ipc.aidl.PlayTaskManager;

import zipcache.ZipCacheManager;
import com.dorsazo.player.showpad.ShowpadManager;
import com.dorsazo.player.showpad.ShowpadTask;
import com.dorsazo.player.showpad.TaskListRequest;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipImportJob extends StatefulTask {
    /**
     * Matches "screen_id=" plus any run of digits, including none, so replaceScreenId turns
     * "a?screen_id=42&b" into "a?screen_id=7&b" for screen 7, and a bare "screen_id=" also
     * receives the id.
     */
    private static final Pattern screenIdPattern = Pattern.compile("screen_id=\\d*");

    private final ZipCacheManager cacheManager;
    private final TaskExecutor taskRunner;
    private final Context context;
    /**
     * Progress counts, verify totals and the job state are written into this object, and each
     * change is then announced through cacheManager.notifyChanged or notifyStateChanged.
     */
    public final PlayerCacheManager status;
    private final PlayerScreenInfo screenInfo;
    /**
     * Scratch buffer and MD5 digest are both created in verifySignatures; verifySignedEntry and
     * verifyEntries reuse them, so those two may only run after verifySignatures has finished, and
     * they must not run at the same time because they reset and feed the same digest.
     */
    private byte[] buffer;
    private MessageDigest digest;
    /**
     * Archive opened by loadZipInfo; releaseZipFile closes it and sets this field back to null.
     */
    private ZipArchive zipFile;
    /**
     * Maps an entry path listed in sign.json to its expected MD5; verifySignedEntry rejects any
     * path missing from this map, and verifyEntries compares each resource file against it.
     */
    private final HashMap<String, SignatureEntry> signatures = new HashMap<>();
    /**
     * URIs of resource sets that still have to load after startCacheImport; onOneSetLoadSucceed
     * removes them one by one, and the merge step is scheduled once the set is empty.
     */
    private HashSet pendingNames = new HashSet<>();

    /**
     * Copy of the pending URIs taken when the import starts; commitTask removes those already
     * ready in the owner caches, and cacheListener removes the rest, and the job succeeds when
     * this set is empty.
     */
    private HashSet unresolvedNames = new HashSet<>();

    /**
     * Attached to the cache only in startCacheImport, and only when some resource sets must load;
     * it forwards load errors and successes to this job, while a cancel defers to the adapter.
     */
    private CacheManager.CacheListener loadListener = new LoaderListenerAdapter() {
        @Override
        public void onLoadCancel(ResourceSetLoad load, int cause) {
            super.onLoadCancel(load, cause);
        }

        @Override
        public void onLoadError(ResourceSetLoad load, ErrorInfo error, boolean waitForRetry) {
            onOneSetLoadFailed(load.request.uri, error);
        }

        @Override
        public void onLoadSucceed(ResourceSetLoad load) {
            onOneSetLoadSucceed(load.request.uri, load.request.version);
        }
    };

    /**
     * Identifier supplied by the creator of the job; this class only stores it.
     */
    final int jobId;

    /**
     * Pulls the shared singletons from AppContext; executor is loop 5 and runs the zip reading and
     * verification stages, while taskRunner runs progress reports, the merge step and error
     * finishing.
     */
    public ZipImportJob(PlayerCacheManager manager, PlayerScreenInfo info, int jobId){
        super("ozij");
        this.cacheManager = ZipCacheManager.getInstance();
        this.taskRunner = AppContext.getTaskExecutor();
        this.context = AppContext.getContext();
        this.status = manager;
        this.screenInfo = info;
        this.jobId = jobId;
        this.executor = AppContext.getLoop(5);
    }

    /**
     * Maps the cache error type to a TaskError code: 1 gives 10, 2 gives 9, 3 gives 2, and any
     * other type keeps 6. The failure is not handled inline: a didFinishByErrorOp task is recorded
     * as stage 4 and submitted to taskRunner, and it ends in failWithError.
     */
    private void onOneSetLoadFailed(String uri, ErrorInfo error) {
        log("one-set-load-failed-" + uri + ErrorInfo.typeName(error.errorType));
        int code = 6;
        switch (error.errorType) {
            case 1:
                code = 10;
                break;
            case 2:
                code = 9;
                break;
            case 3:
                code = 2;
                break;
        }
        TaskError errorInfo = new TaskError(code, error.detail.toString());
        ScheduledTask task = TaskFactory.callTask(didFinishByErrorOp, this, errorInfo).build();
        setStage(4, task);
        taskRunner.submit(task);
    }

    private void onOneSetLoadSucceed(String uri, String version) {
        log("one-set-load-succeed-" + uri + "-" + version);
        // Returns when nothing is pending, so a late or repeated success after the set emptied
        // cannot schedule a second merge.
        if (pendingNames.isEmpty()) {
            return;
        }
        pendingNames.remove(uri);
        // Done count follows from what is left: with totalCount 5 and 2 URIs still pending it
        // becomes 3; a URI that was not pending changes nothing.
        status.doneCount = status.totalCount - pendingNames.size();
        cacheManager.notifyChanged(this);
        // The last pending set triggers the merge, recorded as stage 3 with the taskInfo saved in
        // startCacheImport.
        if (pendingNames.isEmpty()) {
            ScheduledTask task = TaskFactory.callTask(mergeTaskOp, this, taskInfo).build();
            setStage(3, task);
            taskRunner.submit(task);
        }
    }

    /**
     * Parsed package contents carried through verification, cache import and commit; resources is
     * keyed by resource URL, so a URL listed by several sections is stored once, and totalBytes is
     * the sum of declared sizes used as the verify progress total.
     */
    static class TaskInfo {
        public final ZipArchive zipFile;
        public final PlaySection schedule;
        public final List<Section> sections;
        public final ShowpadTask showpadSchedule;
        public final HashMap extraMap = new HashMap();
        public final HashMap<String, ResourceInfo> resources = new HashMap<>();
        public long totalBytes;

        private TaskInfo(ZipArchive zipFile, PlaySection schedule, ShowpadTask m, List<Section> sections){
            this.zipFile = zipFile;
            this.schedule = schedule;
            this.showpadSchedule = m;
            this.sections = sections;
        }
    }


    /**
     * Each schedule file is optional, but if present it must be in the signature table with a
     * matching MD5, because the reads go through openEntryIfExists; an absent file yields a null
     * schedule part. The sections found in all three schedules then name the resource definition
     * files that fill taskInfo.resources.
     */
    private TaskInfo parseZip(ZipArchive zipFile, String taskRootPath) throws TaskError{
        JSONObject scheduleData = readOptionalJson(zipFile, taskRootPath + "ds_player_schedule.json");
        JSONObject dmScheduleData = readOptionalJson(this.zipFile, taskRootPath + "ds_player_dm_schedule.json");
        JSONObject dcScheduleData = readOptionalJson(this.zipFile, taskRootPath + "ds_player_dc_schedule.json");

        PlaySection schedule = JsonUtils.fromJsonObject(scheduleData, DsScheduleRequest.scheduleSetSerializer);
        ShowpadTask m = TaskListRequest.parseShop(dmScheduleData);
        // The dc schedule is parsed only when its file exists, from that file's "sections" array.
        List<Section> dcSchedule = (dcScheduleData == null) ? null : JsonUtils.fromJsonArray(
                dcScheduleData.optJSONArray("sections"),
                DsScheduleRequest.itemSerializer);

        int sectionCount = 0;
        TaskInfo taskInfo = new TaskInfo(zipFile, schedule, m, dcSchedule);

        // Play schedule sections live inside zones; zones with null items are skipped, and each
        // section's cacheName selects a res_def file.
        if (schedule != null && schedule.zones != null && !schedule.zones.isEmpty()) {
            for (Zone zone : schedule.zones) {
                if(zone.items == null) {
                    continue;
                }

                for(Object item : zone.items){ app.cover2.Section section = (app.cover2.Section) item;
                    sectionCount++;
                    parseResourceDefs(zipFile, section.cacheName, taskInfo);
                }
            }
        }
        log("parse-" + sectionCount + "-play-sections");

        // Showpad tasks can nest subtasks, so the section count comes from the recursive
        // parseShowpadSections.
        int showpadSectionCount = (m == null) ? 0 : parseShowpadSections(zipFile, taskInfo, m.tasks);
        log("parse-" + showpadSectionCount + "-showpad-sections");

        int dcSectionCounter = 0;
        if (dcSchedule != null) {
            for (app.cover2.Section section : dcSchedule) {
                dcSectionCounter++;
                parseResourceDefs(zipFile, section.cacheName, taskInfo);
            }
        }
        log("parse-" + dcSectionCounter + "-dc-sections");

        // Screen ids are rewritten only after every resource has been collected, because resource
        // URLs are the map keys and get rebuilt too.
        long screenId = screenInfo.serverInfo.id;
        replaceScreenIds(taskInfo, screenId);

        log("parse-" + taskInfo.resources.size() + "-resources");
        // Reset before summing so the total reflects only the rewritten resource map.
        taskInfo.totalBytes = 0;
        for (ResourceInfo resourceInfo : taskInfo.resources.values()) {
            taskInfo.totalBytes += resourceInfo.size;
        }

        return taskInfo;
    }

    /**
     * Closes the archive quietly and clears the field; it is reached from checkCancelled and from
     * the release task that unregisterAll queues.
     */
    private void releaseZipFile() {
        IoUtils.closeQuietly(zipFile);
        zipFile = null;
    }

    @SneakyThrows
    private TaskInfo verifyEntries(TaskInfo taskInfo) {
        ZipArchive zipFile = this.zipFile;
        long totalVerified = 0;
        for(ResourceInfo resourceInfo : taskInfo.resources.values()){
            ZipEntry entry = zipFile.getEntry(resourceInfo.filePath);
            InputStream is = this.zipFile.openStream(entry);
            long total = entry.size();
            // Reset per entry so one file's hash does not include the bytes of the previous one.
            digest.reset();
            long verified = 0L;
            try {
            while(verified < total) {
                int bytes = is.read(buffer, 0, buffer.length);
                digest.update(buffer, 0, bytes);
                verified += bytes;
                totalVerified += bytes;
                // Progress counts bytes across all entries against taskInfo.totalBytes, not per
                // file.
                throttleProgress(totalVerified, taskInfo.totalBytes);
                // On cancellation the partial taskInfo is returned; checkCancelled has already
                // closed the archive.
                if (checkCancelled()) {
                    return taskInfo;
                }
            }
            } finally {
                IoUtils.closeQuietly(is);
            }

            String calcMd5 = SystemUtils.toHexString(digest.digest());
            String sourceMd5 = signatures.get(resourceInfo.filePath).md5;

            // A null expected MD5 is treated as a mismatch and fails the job with code 1.
            if (sourceMd5 != null && sourceMd5.equals(calcMd5)) {
                log("verify-" + resourceInfo.filePath);
            } else {
                log("verify-error-" + resourceInfo.filePath + "-" + sourceMd5 + "-vs-" + calcMd5);
                throw new TaskError(1, "verify-error-" + resourceInfo.filePath + "-" + sourceMd5 + "-vs-" + calcMd5);
            }
        }

        // One last unthrottled report, so the status ends on the final done and total even when
        // the last throttled update was skipped.
        taskRunner.submit(TaskFactory.progressTask(verifyProgressOp, this, totalVerified, taskInfo.totalBytes).build());

        return taskInfo;
    }

    /**
     * Runs on taskRunner through verifyProgressOp; the logged percent is integer math, so done 250
     * of 1000 logs 25, and a total of 0 logs 0 instead of dividing by zero.
     */
    private void reportVerifyProgress(long done, long total){
        status.verifyTotal = total;
        status.verifyDone = done;
        Logger2.verboseFormat("cache", "%s~ verifyProgress: %d/%d, %d%%",
                "ZipImportJob", done, total,
                total > 0 ? (done * 100) / total : 0);
        cacheManager.notifyStateChanged(this);
    }

    /**
     * Shared teardown for failure, cancel and success. The import listener and loader factory are
     * removed only if startCacheImport attached them, cacheListener is taken off both owner
     * caches, the active task is cleared, unused cache entries are deleted, and the archive close
     * is queued on executor, the same loop that reads the archive.
     */
    private void unregisterAll(){
        clearState();
        CacheManager cache = cacheManager.getCacheManager();
        if(listening) {
            listening = false;
            cache.removeListener(loadListener);
            app.download.CacheManager.getInstance().removeLoaderFactory(Rect2.loaderFactory);
        }

        CacheManager2.getInstance().getOwnerCache("ds_player").removeListener(cacheListener);
        CacheManager2.getInstance().getOwnerCache("showpad").removeListener(cacheListener);

        Rect2.setActiveTask(null);
        cache.edit().deleteUnused().commit();
        executor.submit(TaskFactory.releaseTask(releaseResourceOp, this).build());
    }

    /**
     * Hands every decoded section list of the package to PlayItemCodec.reuseCachedItems; a null
     * taskInfo is ignored.
     */
    private void releaseParsedTask(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }
        releaseSchedule(taskInfo.schedule);
        if (taskInfo.showpadSchedule != null) {
            releaseShowpadSections(taskInfo.showpadSchedule.tasks);
        }
        PlayItemCodec.reuseCachedItems(taskInfo.sections);
    }

    /**
     * Covers both the schedule's own section list and each zone's items.
     */
    private static void releaseSchedule(PlaySection schedule) {
        if (schedule == null) {
            return;
        }
        PlayItemCodec.reuseCachedItems(schedule.sections);
        if (schedule.zones != null && !schedule.zones.isEmpty()) {
            for (Zone zone : schedule.zones) {
                PlayItemCodec.reuseCachedItems(zone.items);
            }
        }
    }

    /**
     * Recurses into subTasks so every nesting level is visited; a null list ends the recursion.
     */
    private static void releaseShowpadSections(List tasks) {
        if (tasks == null) {
            return;
        }
        for (Object item : tasks) {
            ShowpadTask.Task task = (ShowpadTask.Task) item;
            PlayItemCodec.reuseCachedItems(task.sections);
            releaseShowpadSections(task.subTasks);
        }
    }


    /**
     * Reached from didFinishByErrorOp after a cache load error; records phase 4 before the shared
     * failure path.
     */
    private void failWithError(TaskError error){
        setPhase(4);
        failJob(error);
    }

    /**
     * Callback for stage 1. A failure from loadZipInfo keeps its TaskError or is wrapped as code
     * 6. A null result means loadZipInfo stopped at a cancellation check, so nothing follows.
     * Otherwise the verify total and state 4 are published, and verifyOp and didVerifyOp are
     * chained as stage 2 on executor.
     */
    private void onZipInfoLoaded(TaskInfo taskInfo, Throwable err) {
        setPhase(1);
        if (err != null) {
            failJob((err instanceof TaskError) ? (TaskError) err : new TaskError(6, err));
            return;
        }
        if (taskInfo == null) {
            return;
        }

        status.verifyTotal = taskInfo.totalBytes;
        status.setState(4);
        cacheManager.notifyStateChanged(this);

        MethodTask sequence = new MethodTask(
                TaskFactory.chainTask(verifyOp, this, taskInfo),
                TaskFactory.callbackTask(didVerifyOp, this));
        setStage(2, sequence);
        executor.submit(sequence);
    }

    /**
     * Callback for stage 2, with the same error wrapping as onZipInfoLoaded; on success it
     * publishes state 5 and moves on to the cache import.
     */
    private void onVerified(TaskInfo taskInfo, Throwable err){
        setPhase(2);
        if(err != null){
            failJob((err instanceof TaskError) ? (TaskError)err : new TaskError(6, err));
            return;
        }
        status.setState(5);
        cacheManager.notifyStateChanged(this);

        releaseParsedTask(taskInfo);
        startCacheImport(taskInfo);
    }

    /**
     * Reads the sidecar JSON of a resource, which must exist or the job fails with code 5. The
     * cache tag prefers the etag ("etag-abc"), else the modify time ("last-123"), and the literal
     * string "null" counts as missing. Without a headers object, Etag and Last-Modified headers
     * are built from the same two fields, and a missing size becomes -1.
     */
    private ResourceInfo readResourceEntry(ZipArchive zipFile, String name) throws TaskError {
        JSONObject entry = readOptionalJson(zipFile, name);
        if (entry == null) {
            throw new TaskError(5, name + " not exist");
        }
        String etag = entry.optString("etag");
        String lastModified = entry.optString("modifyTime");
        String eTagStr = null;
        if (!TextUtils.isEmpty(etag) && !etag.equals("null")) {
            eTagStr = "etag-" + etag;
        } else if (!TextUtils.isEmpty(lastModified) && !lastModified.equals("null")) {
            eTagStr = "last-" + lastModified;
        }

        HashMap headers = JsonUtils.toStringMap(entry.optJSONObject("headers"));
        if (headers == null || headers.isEmpty()) {
            headers = new HashMap();
            headers.put("Etag", etag);
            headers.put("Last-Modified", lastModified);
        }

        return new ResourceInfo(
                0,
                entry.optString("url"),
                eTagStr,
                entry.optString("file_path"),
                -1,
                entry.optLong("size", -1),
                -1,
                null,
                entry.optString("mimeType"),
                entry.optString("encoding"),
                0,
                true,
                0,
                entry.optString("md5"),
                ResourceInfo.headersOf(headers));
    }

    /**
     * The definition file content/res_def/<cacheName>.json holds an array of entry paths; a
     * missing or empty file adds nothing, and blank array items are skipped.
     */
    private void parseResourceDefs(ZipArchive zipFile, String resDefName, TaskInfo taskInfo) throws TaskError {
        JSONArray resDef = readJsonArrayEntry(zipFile, "content/res_def/" + resDefName + ".json");
        if (resDef == null) {
            return;
        }

        int size = resDef.length();
        for (int i = 0; i < size; i++) {
            String resUrl = resDef.optString(i, null);
            if (TextUtils.isEmpty(resUrl)) {
                continue;
            }

            // Every listed path must exist in the archive, otherwise the job fails with code 5.
            if (zipFile.getEntry(resUrl) == null) {
                throw new TaskError(5, resUrl + " not exist");
            }

            ResourceInfo resInfo = readResourceEntry(zipFile, resUrl + ".json");
            long fileSize = zipFile.getEntry(resUrl).size();
            long defSize = resInfo.size;
            // A declared size of -1 skips the check; otherwise it must equal the entry size, so a
            // definition of 2048 against a 2000-byte entry fails with code 5. Accepted resources
            // are keyed by URL, so a later duplicate replaces the earlier one.
            if (defSize == -1 || fileSize == defSize) {
                taskInfo.resources.put(resInfo.url, resInfo);
            } else {
                throw new TaskError(5,
                        resUrl + " header size mismatch: " + fileSize + " vs " + resInfo.size);
            }
        }
    }

    /**
     * Returns the number of sections found at this level plus all nested subtask levels, parsing
     * each section's resource definitions on the way.
     */
    private int parseShowpadSections(ZipArchive zipFile, TaskInfo taskInfo, List tasks) throws TaskError {
        if (tasks == null) {
            return 0;
        }

        int sectionCount = 0;
        for (Object item : tasks) {
            ShowpadTask.Task task = (ShowpadTask.Task) item;
            if (task.sections != null) {
                for (Object sectionItem : task.sections) { app.cover2.Section section = (app.cover2.Section) sectionItem;
                    sectionCount++;
                    parseResourceDefs(zipFile, section.cacheName, taskInfo);
                }
            }
            sectionCount += parseShowpadSections(zipFile, taskInfo, task.subTasks);
        }
        return sectionCount;
    }

    /**
     * Ignored once the job is finished, so a second error cannot report twice. Teardown comes
     * first, then the error state, then the source logger is attached to the error before the
     * status and the manager are notified.
     */
    private void failJob(TaskError err){
        if(isFinished()){
            return;
        }
        unregisterAll();
        setError("error-" + TaskError.typeName(err.code));
        err.source = logger;
        status.notifyFailed(err);
        err.printStackTrace();
        cacheManager.notifyChanged(this);
    }

    /**
     * A null URL or one without the "screen_id=" marker is returned unchanged, so no regex runs
     * for most URLs.
     */
    private static String replaceScreenId(String url, long currentId){
        if (url == null || !url.contains("screen_id=")) {
            return url;
        } else {
            return screenIdPattern.matcher(url).replaceAll("screen_id=" + currentId);
        }
    }

    /**
     * Schedule, showpad and dc section lists are rewritten in place; the resource map is rebuilt
     * because its keys are URLs. An unchanged URL keeps the original ResourceInfo, and a changed
     * one gets a copy that carries the new URL and the other fields as shown.
     */
    private void replaceScreenIds(TaskInfo taskInfo, long currentId) {
        if (taskInfo.schedule != null) {
            replacePlaySectionIds(taskInfo.schedule.zones, currentId);
        }
        if (taskInfo.showpadSchedule != null) {
            replaceShowpadScreenIds(taskInfo.showpadSchedule.tasks, currentId);
        }
        if (taskInfo.sections != null) {
            replaceSectionScreenIds(taskInfo.sections, currentId);
        }
        if (taskInfo.resources != null) {
            HashMap newResources = new HashMap();
            for (ResourceInfo info : taskInfo.resources.values()) {
                String newUrl = replaceScreenId(info.url, currentId);
                if (newUrl != null && newUrl.equals(info.url)) {
                    newResources.put(newUrl, info);
                } else {
                    ResourceInfo nInfo = new ResourceInfo(
                            info.resourceId,
                            newUrl,
                            info.tag,
                            info.filePath,
                            -1,
                            info.size,
                            info.hitTime,
                            info.hash,
                            info.mimeType,
                            info.encoding,
                            info.usingCount,
                            info.saveFinished,
                            info.modifiedTime,
                            info.md5,
                            info.headers);
                    newResources.put(newUrl, nInfo);
                }
            }
            taskInfo.resources.clear();
            taskInfo.resources.putAll(newResources);
        }
    }

    /**
     * Zones hold their sections in items, which are rewritten in place through
     * replaceSectionScreenIds.
     */
    private void replacePlaySectionIds(List zones, long currentId) {
        if (zones == null || zones.isEmpty()) {
            return;
        }
        for (Object item : zones) {
            Zone zone = (Zone) item;
            replaceSectionScreenIds(zone.items, currentId);
        }
    }

    /**
     * Replaces each element of the list with a new Section through list.set, so the list must
     * accept set. URLs inside web and web-video attributes and the snapshot and thumbnail URLs get
     * the current screen id. WebVideoAttr is tested before WebAttr, so a section matching both is
     * rebuilt as a video attr, and a section whose playAttrs is neither type is rebuilt with null
     * attrs.
     */
    private void replaceSectionScreenIds(List list, long currentId) {
        if (list == null || list.isEmpty()) {
            return;
        }

        int size = list.size();
        for(int i = 0; i < size; ++i) {
            Section section = (Section) list.get(i);
            String playUrl = null;
            String editUrl = null;
            String html5Url = null;
            Section.PlayAttr attrs = null;

            if (section.playAttrs != null) {
                String videoUrl;
                // The page URLs are taken only when the attrs are a WebAttr; they are reused below
                // by both rebuild branches.
                if (section.playAttrs instanceof Section.WebAttr) {
                    Section.WebAttr webAttr = (Section.WebAttr) section.playAttrs;
                    playUrl = replaceScreenId(webAttr.playUrl, currentId);
                    editUrl = replaceScreenId(webAttr.editUrl, currentId);
                    html5Url = replaceScreenId(webAttr.html5CacheUrl, currentId);
                }

                String videoThumb = null;
                videoUrl = null;
                if (section.playAttrs instanceof Section.WebVideoAttr) {
                    Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) section.playAttrs;
                    videoThumb = replaceScreenId(videoAttr.videoInfo.videoThumb, currentId);
                    videoUrl = replaceScreenId(videoAttr.videoInfo.videoUrl, currentId);
                }

                if (section.playAttrs instanceof Section.WebVideoAttr) {
                    Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) section.playAttrs;
                    Section.VideoInfo origin = videoAttr.videoInfo;
                    // VideoInfo is rebuilt with the rewritten video URL and thumbnail, and every
                    // other field is copied from the original.
                    Section.VideoInfo newInfo = new Section.VideoInfo(
                            origin.x,
                            origin.y,
                            origin.width,
                            origin.height,
                            videoUrl,
                            videoThumb,
                            origin.fullscreen,
                            origin.isStream,
                            origin.name,
                            origin.streamHost,
                            origin.streamUser,
                            origin.streamPass,
                            origin.streamDid,
                            origin.streamType,
                            origin.streamMip,
                            origin.videoMd5,
                            origin.dmbSoldOutSites);

                    attrs = new Section.WebVideoAttr(
                            videoAttr.templateId,
                            videoAttr.productId,
                            playUrl,
                            editUrl,
                            html5Url,
                            videoAttr.width,
                            videoAttr.height,
                            -1,
                            null,
                            newInfo);
                } else if (section.playAttrs instanceof Section.WebAttr) {
                    Section.WebAttr webAttr = (Section.WebAttr)section.playAttrs;
                    attrs = new Section.WebAttr(
                            webAttr.templateId,
                            webAttr.productId,
                            playUrl,
                            editUrl,
                            html5Url,
                            webAttr.width,
                            webAttr.height,
                            webAttr.pic3DFlag,
                            webAttr.tplOriginPic);
                }
            }

            list.set(i, new Section(
                    section.playType,
                    attrs,
                    section.scheduleId,
                    section.scheduleEtag,
                    section.sectionType,
                    section.sectionId,
                    section.etag,
                    section.modifyTime,
                    replaceScreenId(section.bigTplSnap, currentId),
                    replaceScreenId(section.thumbUrl, currentId),
                    section.duration,
                    section.cachePolicy,
                    section.adSector,
                    section.playOrder,
                    section.minPlayCount,
                    section.tplName,
                    section.shouldCacheThumb,
                    section.interactEvent,
                    section.intervalTime,
                    section.partnerAttrs,
                    section.proJsonAttrs,
                    section.costdownUrl));
        }
    }

    /**
     * Walks nested showpad tasks depth first, rewriting each task's sections before its subtasks.
     */
    private void replaceShowpadScreenIds(List tasks, long currentId) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        ShowpadTask.Task task;
        for (Object item : tasks) {
            task = (ShowpadTask.Task)item;
            replaceSectionScreenIds(task.sections, currentId);
            replaceShowpadScreenIds(task.subTasks, currentId);
        }
    }

    /**
     * Three checks, each failing with code 1: the entry exists, its path is in the signature
     * table, and the MD5 of its bytes equals the signed value. The entry is returned so callers
     * read it again after the check.
     */
    private ZipEntry verifySignedEntry(ZipArchive zipFile, String name) throws TaskError {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            throw new TaskError(1, new IOException(name + " not exist!"));
        }

        SignatureEntry sigEntry = signatures.get(name);
        if (sigEntry == null) {
            throw new TaskError(1, new IOException(name + " not in signature list!"));
        }

        InputStream is = null;
        try {
            is = zipFile.openStream(entry);
            if (is == null) {
                throw new TaskError(1, new IOException(name + " stream not exist!"));
            }
            long length = entry.size();
            long bytesRead = 0L;
            MessageDigest digest = this.digest;
            byte[] buffer = this.buffer;
            digest.reset();
            // Reads until the declared entry size is reached, reusing the shared buffer and digest
            // set up by verifySignatures.
            while(bytesRead < length) {
                int bytes = is.read(buffer, 0, buffer.length);
                digest.update(buffer, 0, bytes);
                bytesRead += bytes;
            }

            String md5 = SystemUtils.toHexString(this.digest.digest());
            if (!md5.equals(sigEntry.md5)) {
                throw new TaskError(1, new IOException(name + " signature error: " + sigEntry.md5 + " vs " + md5));
            }
        } catch (IOException ex) {
            throw new TaskError(1, ex);
        } finally {
            IoUtils.closeQuietly(is);
        }
        return entry;
    }

    /**
     * Reads the signed env_params file and checks the minimum player version code (code 3) and the
     * environment, where "pubds" is taken as "public" before it is compared with screenInfo.token
     * (code 4). Then it picks the task root: task_def/<screenId>/ for city or root packages, a
     * shop-selected screen folder for shop packages, or "task_def/" when screen_list contains this
     * screen.
     */
    private String resolveTaskRoot(ZipArchive zipFile) throws TaskError {
        // check tasks root
        ZipEntry envParamEntry = verifySignedEntry(zipFile, "env_params/env_params.json");
        try {
            JSONObject taskDef = readJsonEntry(zipFile, envParamEntry);

            int minVerCode = taskDef.optInt("min_player_ver_code");
            String minVerName = taskDef.optString("min_player_ver");
            if(AppContext.getVersionCode() < minVerCode){
                throw new TaskError(3,
                        "offline package need " + minVerName + "["+minVerCode+"] but current is "
                        + AppContext.getAppKey() + "["+AppContext.getVersionCode() + "]");
            }

            String env = taskDef.optString("env");
            String realEnv = (String)envAliases.get(env);
            if(realEnv != null){
                env = realEnv;
            }
            if(!screenInfo.token.equals(env)){
                throw new TaskError(4,
                        "offline package can only import to env " + env + ", current is: " + screenInfo.token);
            }

            // With no pub_unit, only the "city" and "root" type ranges resolve here; any other
            // range falls through to the screen_list lookup below.
            String pubUnit = taskDef.optString("pub_unit", null);
            if(pubUnit == null){
                String scope = taskDef.optString("type_range", null);
                if("city".equals(scope) || "root".equals(scope)){
                    String scopeRoot = "task_def/" + screenInfo.serverInfo.id + "/";
                    if(hasEntryUnder(zipFile, scopeRoot)){
                        return scopeRoot;
                    }
                    throw new TaskError(4,
                            "Can't find task def for screen: " + screenInfo.serverInfo.id);
                }
            }
            else if("shop".equals(pubUnit)){
                JSONObject shopDict = taskDef.optJSONObject("shop_dict");
                if(shopDict == null){
                    throw new TaskError(4, "Can't find task def for shop: " + screenInfo.serverInfo.shopId);
                }
                JSONArray shopInfo = shopDict.optJSONArray(String.valueOf(screenInfo.serverInfo.shopId));
                if(shopInfo == null || shopInfo.length() == 0){
                    throw new TaskError(4, "Can't find task def for shop: " + screenInfo.serverInfo.shopId);
                }

                // Picks this screen's id when shop_dict lists it, else the first non-zero id,
                // skipping zeros: for [0, 12, 34] screen 34 gets 34 and screen 99 gets 12.
                long firstId = -1;
                for(int i = 0, size = shopInfo.length(); i < size; ++i){
                    long thatId = shopInfo.optLong(i);
                    if(thatId == 0){
                        continue;
                    }
                    if(firstId == -1){
                        firstId = thatId;
                    }
                    if(thatId == screenInfo.serverInfo.id){
                        firstId = thatId;
                        break;
                    }
                }

                String shopRoot = "task_def/" + firstId + "/";
                if(hasEntryUnder(zipFile, shopRoot)){
                    return shopRoot;
                }
                else{
                    throw new TaskError(4, "Can't find task def for shop: " + screenInfo.serverInfo.shopId);
                }
            }

            // Fallback for packages that list screens explicitly; a match uses the shared
            // "task_def/" root.
            JSONArray scopeInfo = taskDef.optJSONArray("screen_list");
            if(scopeInfo != null){
                for(int i = 0, size = scopeInfo.length(); i < size; ++i){
                    long thatId = scopeInfo.optLong(i);
                    if(thatId == screenInfo.serverInfo.id){
                        return "task_def/";
                    }
                }
            }
            throw new TaskError(4, "Can't find task def for screen: " + screenInfo.serverInfo.shopId);

        } catch (IOException e) {
            // TaskErrors thrown above land in this IOException clause, so they are rethrown
            // unchanged instead of being wrapped as code 1.
            if (e instanceof TaskError) {
                throw (TaskError) e;
            }
            throw new TaskError(1, e);
        } catch (JSONException e) {
            throw new TaskError(1, e);
        }
    }

    /**
     * Absence is allowed and returns null, but an entry that exists still has to pass the
     * signature check.
     */
    private ZipEntry openEntryIfExists(ZipArchive zipFile, String name) throws TaskError {
        ZipEntry entry = zipFile.getEntry(name);
        if(entry == null){
            return null;
        }
        return verifySignedEntry(zipFile, name);
    }

    /**
     * Unlike readOptionalJson, empty text is an error here, because the env params file is
     * required.
     */
    private static JSONObject readJsonEntry(ZipArchive zipFile, ZipEntry entry) throws IOException, JSONException {
        String text = readEntryText(zipFile, entry);
        if (TextUtils.isEmpty(text)) {
            throw new JSONException("Empty json!");
        }
        return new JSONObject(text);
    }

    /**
     * Returns null when the entry is absent or empty; read and parse errors become TaskError code
     * 1.
     */
    private JSONObject readOptionalJson(ZipArchive zipFile, String name) throws TaskError{
        ZipEntry entry = openEntryIfExists(zipFile, name);
        if (entry == null) {
            return null;
        }

        try {
            String text = readEntryText(zipFile, entry);
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            return new JSONObject(text);
        } catch (IOException ex) {
            throw new TaskError(1, ex);
        } catch (JSONException ex){
            throw new TaskError(1, ex);
        }
    }

    /**
     * Reads by name without a signature check; it is used for sign.json, whose bytes have just
     * been checked against the PGP signature.
     */
    private static JSONArray readOptionalJsonArray(ZipArchive zipFile, String name) throws IOException, JSONException {
        String text = readEntryTextByName(zipFile, name);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return new JSONArray(text);
    }

    /**
     * Same contract as readOptionalJson but for a JSON array; it is used for res_def files.
     */
    private JSONArray readJsonArrayEntry(ZipArchive zipFile, String name) throws TaskError {
        ZipEntry entry = openEntryIfExists(zipFile, name);
        if (entry == null) {
            return null;
        }

        try {
            String text = readEntryText(zipFile, entry);
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            return new JSONArray(text);
        } catch (IOException ex) {
            throw new TaskError(1, ex);
        } catch (JSONException ex){
            throw new TaskError(1, ex);
        }
    }

    /**
     * Allocates exactly the entry's declared size and reads until the buffer is full or the stream
     * ends; a zero-size entry returns "" because the first read asks for 0 bytes and offset
     * already equals size. The bytes are decoded with the platform default charset.
     */
    private static String readEntryText(ZipArchive zipFile, ZipEntry entry) throws IOException {
        if (entry == null) {
            return null;
        }

        InputStream is = zipFile.openStream(entry);
        try {
        int size = (int)entry.size();
        byte[] buffer = new byte[size];
        int offset = 0;
        while(true) {
            int bytes = is.read(buffer, offset, size - offset);
            if(bytes < 0){
                break;
            }
            offset += bytes;
            if(offset == size){
                break;
            }
        }
        return new String(buffer);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Returns null when the name has no entry, since readEntryText accepts a null entry.
     */
    private static String readEntryTextByName(ZipArchive zipFile, String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        return readEntryText(zipFile, entry);
    }

    /**
     * Environment names in packages that stand for another name in screenInfo.token;
     * resolveTaskRoot applies it before comparing.
     */
    private static final HashMap envAliases = new HashMap();
    static {
        envAliases.put("pubds", "public");
    }

    /**
     * Stage 1 work on executor; an archive that cannot be opened fails with code 8. Cancellation
     * is checked between steps, and the null it then returns is ignored by onZipInfoLoaded.
     */
    @SneakyThrows
    private TaskInfo loadZipInfo(){
        ZipArchive zipFile;
        try {
            zipFile = this.zipFile = new ZipArchive(status.zipFile);
        } catch (IOException e) {
            throw new TaskError(8, e);
        }
        log("got-zip-file");

        if(checkCancelled()){
            return null;
        }

        verifySignatures(zipFile);
        log("got-signature-" + signatures.size() + "-items");
        if(checkCancelled()){
            return null;
        }

        String taskPath = resolveTaskRoot(zipFile);
        log("got-task-root-" + taskPath);
        if(checkCancelled()){
            return null;
        }

        TaskInfo taskInfo = parseZip(zipFile, taskPath);
        log("parse-task-finish");

        return taskInfo;
    }

    /**
     * Linear scan over all entry names; true as soon as one starts with the prefix.
     */
    private boolean hasEntryUnder(ZipArchive zipFile, String prefix) {
        Enumeration entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            if (((ZipEntry) entries.nextElement()).getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static handle the task framework calls with the stage 1 result and error packed as an
     * ErrorArgs pair; it unpacks them for onZipInfoLoaded.
     */
    private static final AsyncCallback didGotZipInfoOp = new AsyncCallback(ZipImportJob.class, "didGotZipInfo") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (ErrorArgs)args);
        }

        public Void call(ZipImportJob $this, ErrorArgs params) {
            $this.onZipInfoLoaded((TaskInfo)params.first, (Throwable)params.second);
            return null;
        }
    };

    /**
     * Queued by unregisterAll on executor so the archive is closed on the loop that reads it.
     */
    private static final ActionKey releaseResourceOp = new ActionKey(ZipImportJob.class, "releaseResource") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (EmptyEventArgs)args);
        }

        public Void call(ZipImportJob $this, EmptyEventArgs params) {
            $this.releaseZipFile();
            return null;
        }
    };

    /**
     * Fetch half of stage 1; its return value becomes params.first of didGotZipInfoOp.
     */
    private static final FetchHandler getZipInfoOp = new FetchHandler(ZipImportJob.class, "getZipInfo") {
        @Override
        public Object invoke(Object thiz, EventArgs args){
            return call((ZipImportJob)thiz, (EmptyEventArgs)args);
        }
        public TaskInfo call(ZipImportJob $this, EmptyEventArgs params) {
            return $this.loadZipInfo();
        }
    };

    /**
     * First link of the stage 2 chain; its returned TaskInfo is passed on to didVerifyOp.
     */
    private static final AsyncFunction verifyOp = new AsyncFunction(ZipImportJob.class, "verify") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (DataEventArgs)args);
        }
        public TaskInfo call(ZipImportJob $this, DataEventArgs params) {
            return $this.verifyEntries((TaskInfo)params.first);
        }
    };

    /**
     * Second link of stage 2; it receives verifyOp's result or the error it threw.
     */
    private static final AsyncCallback didVerifyOp = new AsyncCallback(ZipImportJob.class, "didVerify") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (ErrorArgs)args);
        }
        public Void call(ZipImportJob $this, ErrorArgs params) {
            $this.onVerified((TaskInfo)params.first, (Throwable)params.second);
            return null;
        }
    };

    /**
     * Carries the TaskError built in onOneSetLoadFailed to failWithError on taskRunner.
     */
    private static final AsyncMethod didFinishByErrorOp = new AsyncMethod(ZipImportJob.class, "didFinishByError") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (DataEventArgs)args);
        }
        public Void call(ZipImportJob $this, DataEventArgs params) {
            $this.failWithError((TaskError)params.first);
            return null;
        }
    };

    /**
     * Runs commitTask with the TaskInfo bound at scheduling time, from either startCacheImport or
     * the last pending load.
     */
    private static final AsyncMethod mergeTaskOp = new AsyncMethod(ZipImportJob.class, "mergeTask") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (DataEventArgs)args);
        }
        public Void call(ZipImportJob $this, DataEventArgs params) {
            //执行mergeTask
            $this.commitTask((TaskInfo)params.first);
            return null;
        }
    };

    /**
     * Progress is passed as boxed Longs in an ErrorArgs pair: first is bytes done, second is the
     * total.
     */
    private static final AsyncCallback verifyProgressOp = new AsyncCallback(ZipImportJob.class, "verifyProgress") {
        @Override
        public Object invoke(Object thiz, EventArgs args) {
            return call((ZipImportJob)thiz, (ErrorArgs)args);
        }
        //回调时reportVerifyProgress
        public Void call(ZipImportJob $this, ErrorArgs params) {
            $this.reportVerifyProgress(EventUtils.unboxLong((Long)params.first), EventUtils.unboxLong((Long)params.second));
            return null;
        }
    };

    /**
     * Starts at 0, and elapsedRealtime counts from boot, so the first throttled report normally
     * goes out at once.
     */
    private long lastProgressTime;


    /**
     * Builds one CacheEdit from every schedule source: play and dc sections take part only when
     * marked for delayed cache, a set already complete is kept, and any other set is added as a
     * load parameter with 2 as the second argument.
     */
    private void startCacheImport(TaskInfo taskInfo){
        CacheManager cache = cacheManager.getCacheManager();
        CacheEdit edit = cache.edit();

        if(taskInfo.schedule != null && taskInfo.schedule.zones != null && !taskInfo.schedule.zones.isEmpty()){
            for(Zone zone : taskInfo.schedule.zones){
                if(zone.items == null){
                    continue;
                }
                for(Object item : zone.items){ app.cover2.Section section = (app.cover2.Section) item;
                    if(!section.isDelayedCache()){
                        continue;
                    }
                    if(edit.isCacheComplete(section.cacheName, section.cacheVersion)){
                        edit.markKeep(section.cacheName, section.cacheVersion);
                    }
                    else{
                        edit.addParam(PlayItemCodec.toPlayerTask(section), 2);
                    }
                }
            }
        }

        if(taskInfo.showpadSchedule != null){
            registerShowpadItems(taskInfo.showpadSchedule.tasks, edit);
        }

        if(taskInfo.sections != null){
            for(app.cover2.Section section : taskInfo.sections){
                if(!section.isDelayedCache()){
                    continue;
                }
                if(edit.isCacheComplete(section.cacheName, section.cacheVersion)){
                    edit.markKeep(section.cacheName, section.cacheVersion);
                }
                else{
                    edit.addParam(PlayItemCodec.toPlayerTask(section), 2);
                }
            }
        }

        // In the shown code pendingNames is filled only through this call. When it reports sets to
        // load, their count becomes the progress total, the same URIs are copied into
        // unresolvedNames, and the listener is attached before the edit is committed so loads
        // started by the commit report to it.
        if(edit.countAuthors(pendingNames) > 0){
            status.totalCount = pendingNames.size();

            unresolvedNames.addAll(pendingNames);

            cache.addListener(loadListener);
            listening = true;
            // Saved for onOneSetLoadSucceed, which schedules the merge with it once loading is
            // done.
            this.taskInfo = taskInfo;
            Rect2.setActiveTask(taskInfo);
            app.download.CacheManager.getInstance().addLoaderFactory(Rect2.loaderFactory);
            edit.deleteUnused().commit();
            CacheManager2.getInstance().onResourceListChanged(pendingNames);
        }
        else{
            edit.deleteUnused().commit();
            ScheduledTask task = TaskFactory.callTask(mergeTaskOp, this, taskInfo).build();
            setStage(3, task);
            taskRunner.submit(task);
        }
    }

    /**
     * Subtasks are registered before the task's own sections; unlike the schedule sections there
     * is no delayed-cache filter, and a section without a load parameter is skipped.
     */
    private void registerShowpadItems(List tasks, CacheEdit edit) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        for (Object item : tasks) {
            ShowpadTask.Task task = (ShowpadTask.Task) item;
            if (task.subTasks != null) {
                registerShowpadItems(task.subTasks, edit);
            }

            List sections = task.sections;
            if (sections != null && !sections.isEmpty()) {
                for (Object t : sections) {
                    Section section = (Section) t;
                    if (edit.isCacheComplete(section.cacheName, section.cacheVersion)) {
                        edit.markKeep(section.cacheName, section.cacheVersion);
                        continue;
                    }

                    ResourceSetParams param = PlayItemCodec.toPlayerTask(section);
                    if (param == null) {
                        continue;
                    }

                    edit.addParam(param, 2);
                }
            }
        }
    }

    /**
     * Set in startCacheImport only when loads are pending; onOneSetLoadSucceed passes it to the
     * merge step.
     */
    private TaskInfo taskInfo;

    /**
     * One row of sign.json; md5 is what verifySignedEntry and verifyEntries compare against, and
     * size is the entry's size at load time, or 0 when the entry is missing.
     */
    private static class SignatureEntry {
        public final long size;
        public final String path;
        public final String md5;

        private SignatureEntry(long size, String path, String md5) {
            this.size = size;
            this.path = path;
            this.md5 = md5;
        }
    }

    /**
     * Creates the shared 512,000-byte buffer and MD5 digest, then requires both sign_txt/sign.json
     * and its .asc signature. The first signature in the .asc is checked against the key with the
     * same key id in the bundled asset exported_pub.asc, over the bytes of sign.json. Only after
     * that passes is sign.json parsed into the signature table; every failure is code 1.
     */
    private void verifySignatures(ZipArchive zipFile) throws TaskError {
        try {
            buffer = new byte[512 * 1000];
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new TaskError(1, ex);
        }

        ZipEntry pgpSig = zipFile.getEntry("sign_txt/sign.json.asc");
        if(pgpSig == null){
            log("sign-info-asc-not-exist");
            throw new TaskError(1, "sign-info-asc-not-exist");
        }

        ZipEntry jsonFile = zipFile.getEntry("sign_txt/sign.json");
        if(jsonFile == null){
            log("sign-info-not-exist");
            throw new TaskError(1, "sign-info-not-exist");
        }

        InputStream pubStream = null;
        InputStream ascStream = null;
        InputStream jsonStream = null;

        try {
            pubStream = context.getResources().getAssets().open("exported_pub.asc");
            ascStream = zipFile.openStream(pgpSig);
            jsonStream = zipFile.openStream(jsonFile);

            if(jsonStream == null || ascStream == null || pubStream == null){
                log("sign-stream-not-found");
                throw new TaskError(1, "sign-stream-not-found");
            }

            PGPSignature sig = ((PGPSignatureList) new JcaPGPObjectFactory(PGPUtil.getDecoderStream(ascStream)).nextObject()).get(0);
            PGPPublicKey key = new JcaPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(pubStream)).getPublicKey(sig.getKeyID());
            boolean matched = false;
            if(key != null){
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), key);
                // Feeds sign.json to the verifier in buffer-sized chunks, stopping at the first
                // read that returns 0 or less.
                for(int bytes; (bytes = jsonStream.read(buffer)) > 0; ){
                    sig.update(buffer, 0, bytes);
                }
                matched = sig.verify();
            }
            // A key id with no matching key leaves matched false, so it fails the same way as a
            // bad signature.
            if(!matched){
                log("pgp-verify-failed");
                throw new TaskError(1, "pgp-verify-failed");
            }
            log("pgp-verify-succeed-" + matched);

            JSONArray signTxt = readOptionalJsonArray(zipFile, "sign_txt/sign.json");
            if(signTxt != null){
                // Rows that are not objects are skipped; a row whose file is missing from the
                // archive is still recorded with size 0, and a repeated path replaces the earlier
                // row.
                for(int i = 0, zEnd = signTxt.length(); i < zEnd; i++){
                    JSONObject signInfo = signTxt.optJSONObject(i);
                    if(signInfo == null){
                        continue;
                    }
                    String fileName = signInfo.optString("file_path");
                    String md5 = signInfo.optString("sign_code");
                    ZipEntry entry = zipFile.getEntry(fileName);
                    long fileSize = 0L;
                    if(entry == null){
                        logger.warn("lost-entry-" + fileName);
                    }
                    else{
                        fileSize = entry.size();
                    }

                    signatures.put(fileName,
                            new SignatureEntry(fileSize, fileName, md5));
                }
            }

        } catch (IOException ex) {
            throw new TaskError(1, ex);
        } catch (JSONException ex) {
            throw new TaskError(1, ex);
        } catch (PGPException ex) {
            throw new TaskError(1, ex);
        } finally {
            IoUtils.closeQuietly(pubStream);
            IoUtils.closeQuietly(ascStream);
            IoUtils.closeQuietly(jsonStream);
        }
    }

    /**
     * Returns false unless getState() is 5; in that case it also closes the archive, so the caller
     * only has to stop.
     */
    private boolean checkCancelled(){
        if(getState() != 5)
            return false;

        releaseZipFile();
        return true;
    }

    private boolean listening;

    /**
     * Attached to both the ds_player and showpad owner caches in commitTask, and removed from both
     * in unregisterAll.
     */
    private CacheManager.CacheListener cacheListener = new LoaderListenerAdapter() {
        @Override
        public void onLoadSucceed(ResourceSetLoad load) {
            onOneSetCacheSucceed(load.request.uri, load.request.version);
        }
    };

    /**
     * Runs as stage 3 on taskRunner. It hands the play and dc schedules to PlayTaskManager and the
     * showpad schedule to ShowpadManager, detaches the import listener, drops URIs whose sets are
     * already ready in either owner cache, and then listens for the rest. If none remain, the job
     * completes here with state 6.
     */
    private void commitTask(TaskInfo taskInfo) {
        setPhase(3);

        PlayTaskManager.getInstance().updatePlayTask(taskInfo.schedule, taskInfo.sections);

        if(taskInfo.showpadSchedule != null){
            ShowpadManager.getInstance().submitTask(taskInfo.showpadSchedule);
        }

        CacheManager cache = cacheManager.getCacheManager();
        if(listening) {
            listening = false;
            cache.removeListener(loadListener);
            app.download.CacheManager.getInstance().removeLoaderFactory(Rect2.loaderFactory);
        }

        CacheManager dsCache = CacheManager2.getInstance().getOwnerCache("ds_player");
        // Sets already ready are removed before the listener is attached, because they will not
        // report another success.
        for(ResourceSetLoad load : dsCache.getCacheList()){
            if(load.isResourceReady("ds_player")){
                unresolvedNames.remove(load.request.uri);
            }
        }
        dsCache.addListener(cacheListener);

        CacheManager showpadCache = CacheManager2.getInstance().getOwnerCache("showpad");
        for(ResourceSetLoad load : showpadCache.getCacheList()){
            if(load.isResourceReady("showpad")){
                unresolvedNames.remove(load.request.uri);
            }
        }
        showpadCache.addListener(cacheListener);

        if(unresolvedNames.isEmpty()){
            cache.edit().deleteUnused().commit();
            unregisterAll();
            setSuccessMessage("import-ok-" + zipFile);
            status.setState(6);
            cacheManager.notifyChanged(this);
        }
    }

    /**
     * Sends at most one progress report per 500 ms: calls at 1000, 1300 and 1600 ms report at 1000
     * and 1600, since 300 ms is too soon and 600 ms is enough.
     */
    private void throttleProgress(long done, long total){
        long currentTime = SystemClock.elapsedRealtime();
        if(currentTime - lastProgressTime > 500){
            lastProgressTime = currentTime;
            taskRunner.submit(TaskFactory.progressTask(verifyProgressOp, this, done, total).build());
        }
    }

    /**
     * Ignores successes once nothing is unresolved, so the completion path runs once; the last
     * removal deletes unused cache entries, tears down and publishes state 6.
     */
    private void onOneSetCacheSucceed(String uri, String version) {
        log("one-set-cache-succeed-" + uri + "-" + version);
        if (unresolvedNames.isEmpty()) {
            return;
        }
        unresolvedNames.remove(uri);
        if (unresolvedNames.isEmpty()) {
            cacheManager.getCacheManager().edit().deleteUnused().commit();
            unregisterAll();
            setSuccessMessage("import-ok-" + zipFile);
            status.setState(6);
            cacheManager.notifyChanged(this);
        }
    }

    /**
     * Publishes state 3, then submits stage 1 as a fetch of loadZipInfo on executor followed by
     * the didGotZipInfoOp callback.
     */
    @Override
    protected void onStart() {
        status.setState(3);
        cacheManager.notifyStateChanged(this);

        MethodTask sequence = new MethodTask(
                TaskFactory.fetchTask(getZipInfoOp, this),
                TaskFactory.callbackTask(didGotZipInfoOp, this));
        setStage(1, sequence);
        executor.submit(sequence);
    }

    /**
     * Worker loop 5, assigned in the constructor; it runs stages 1 and 2 and the archive release.
     */
    private TaskExecutor executor;

    /**
     * Tears down listeners and queues the archive release before marking the job canceled with the
     * zip file's name.
     */
    public void cancel() {
        unregisterAll();
        markCanceled("cancel-" + status.zipFile.getName());
    }

    /**
     * Mirrors every job log line to Logger2 under the "cache" tag.
     */
    @Override
    protected void log(String message) {
        super.log(message);
        Logger2.debug("cache", message);
    }

}
