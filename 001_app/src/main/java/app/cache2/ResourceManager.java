/*
 * Manages an on-device download cache: resource files kept on one or more storage areas, their
 * records in a database, and the resource sets that link those records to owners. The public async
 * methods wrap an operation in a task descriptor and post it to one of two executors: the db loop
 * handles database and space work, and the file loop handles file hashing. Static trampolines then
 * call the private instance method on that loop. A download goes through prepareForLoad, which
 * reserves space and gives the file a .tmp path, then optionally requestMoreSpace, then
 * completeLoad, which renames the file and marks the record loaded. Changes are reported to a
 * ResourceListener on its own thread, and CacheHelper statistics are updated alongside.
 */
package app.cache2;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.cache3.CacheHelper;
import app.monitor.CommonUtils;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.resource.ResourceLink;
import app.resource.ResourceSet;
import app.resource.StorageInfo;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.CacheTask;
import app.task.Callback;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;

import collection.LongSparseMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceManager extends AppBase {

    private static final String TAG = "ResourceManager";

    private static ResourceManager instance;
    /**
     * While this is false, the private operations assert that they run on the db or file executor;
     * once it is true those checks are skipped.
     */
    private static boolean initialized;

    /**
     * Descriptor that lets verifyMemoryCache be posted as a task; the single DataEventArgs payload
     * is cast to the in-memory map of CacheInfo keyed by set id.
     */
    private static final AsyncMethod verifyMemoryCacheTask = new AsyncMethod(ResourceManager.class, "verifyMemoryCache") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public Void invokeTyped(ResourceManager self, DataEventArgs args) {
            verifyMemoryCacheStatic(self, (LongSparseMap) args.data);
            return null;
        }
    };



    /**
     * Loop index 3 carries database and space bookkeeping; checkDbThread compares against this
     * exact instance.
     */
    private final TaskExecutor dbExecutor;
    /**
     * Loop index 2 carries file hashing; checkFileThread compares against this instance.
     */
    private final TaskExecutor fileExecutor;

    private CacheDatabase database;
    private CacheStorageManager storage;
    private CacheHelper statistics;

    /**
     * Scratch buffer of 512000 bytes reused by getFileMd5; its length caps how much of any file is
     * hashed.
     */
    private byte[] buffer = new byte[500 * 1024];
    /**
     * Created on the first hash and then reused; access goes only through the synchronized
     * getFileMd5.
     */
    private MessageDigest digest;

    /**
     * Set by initAndGetCacheInner and also handed to storage; resource, set and link changes are
     * reported through it.
     */
    private ResourceListener listener;
    /**
     * Builds the database and storage manager on the calling thread, then registers a broadcast
     * receiver that asks storage to trim on request.
     */
    private ResourceManager(Context appContext) {
        statistics = CacheHelper.getInstance();
        dbExecutor = AppContext.getLoop(3);
        fileExecutor = AppContext.getLoop(2);
        database = new CacheDatabase(appContext);
        storage = new CacheStorageManager(database, statistics);


        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are read as ints but widened to long, so the megabyte multiplication
                // below is done in 64-bit arithmetic; a missing extra yields 0 and that store is
                // not trimmed.
                final long data = intent.getIntExtra("data", 0);
                final long sdcard = intent.getIntExtra("sdcard", 0);
                // Trimming changes storage bookkeeping, so it is posted to the db executor rather
                // than run on the broadcast thread.
                dbExecutor.post(new Task() {
                    @Override
                    public void run() {
                        if (data != 0) {
                            StorageInfo dataStore = storage.findResourceById(0);
                            if (dataStore == null) {
                                return;
                            }
                            // Store 0 is trimmed for the requested megabytes minus its reserved
                            // minimum free space; for example data=100 gives 104857600 bytes less
                            // minLeftSpace.
                            storage.trimById(0, data * 1024 * 1024 - dataStore.minLeftSpace, "broadcast");
                        }
                        if (sdcard != 0) {
                            StorageInfo sdcardStore = storage.findResourceById(1);
                            if (sdcardStore == null) {
                                return;
                            }
                            // Store 1 gets the same calculation from the sdcard extra.
                            storage.trimById(1, sdcard * 1024 * 1024 - sdcardStore.minLeftSpace, "broadcast");
                        }
                    }
                });
            }
        };
        IntentFilter intentFilter = new IntentFilter("ashy.earl.trim");
        // From API 33 the not-exported flag is passed directly; on older versions the receiver
        // instead requires senders to hold the package-scoped permission built here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, intentFilter, appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Finishes a successful download on the db thread. The resource must still be in storage's
     * using list, except for the web404 placeholder path; otherwise the in-use list is logged and
     * the call throws. The resource then leaves the using list, loses the .tmp suffix from its
     * file and is saved as loaded. The saved record goes to the listener and to statistics, and
     * the pending callbacks receive it.
     */
    private ResourceInfo completeLoad(ResourceInfo resource, List<Callback> callbacks) {
        if (!initialized) checkDbThread();

        if (!"web404".equals(resource.path) && !storage.isUsing(resource)) {
            Logger2.error(TAG, "resource is not using! " + resource);
            storage.printUsingResources(resource.storageType);
            throw new IllegalArgumentException("resource is not using! " + resource);
        }

        // This runs before the rename, so the resource is already out of the using list if the
        // rename below throws.
        storage.removeUsing(resource);

        String path = resource.path;
        if (resource.path.endsWith(".tmp")) {
            File tmpFile = new File(resource.path);
            // Strips the four characters of .tmp, so /cache/ab12.tmp becomes /cache/ab12; a failed
            // rename aborts with a RuntimeException.
            File newFile = new File(resource.path.substring(0, resource.path.length() - 4));
            if (!tmpFile.renameTo(newFile)) {
                throw new RuntimeException("Can't rename " + tmpFile + " to " + newFile);
            }
            path = newFile.getPath();
        }

        if (path != null || !resource.loaded) {
            // A fresh record carries the final path and loaded=true and keeps the incoming hash
            // and headers. The copy returned by the database replaces the local one for the rest
            // of the method and is what callbacks see.
            ResourceInfo newRes = new ResourceInfo(resource.id, resource.url, resource.key,
                path, resource.storageType, resource.size, resource.hitTime, resource.hash,
                resource.mimeType, resource.encoding, 0, true, resource.modifiedTime,
                resource.md5, resource.headers);
            resource = database.addOrUpdateResource(newRes);

            if (listener != null) {
                listener.notifyResourceUpdate(resource, false);
            }

            statistics.cacheResource(resource, "endSucceedLoad");
        }

        // A callback that already holds a result keeps it; the others get their set argument
        // paired with the saved resource. The callbacks are run and then finished in list order.
        if (callbacks != null && !callbacks.isEmpty()) {
            for (Callback done : callbacks) {
                if (done.getResult() == null) {
                    done.setResult((ResourceSet) done.getSetArg(), resource);
                }
                done.run();
                done.finish();
            }
        }

        return resource;
    }

    /**
     * Creates the single instance lazily, with the application context, on the first call; later
     * calls return the stored instance.
     */
    public static ResourceManager getInstance() {
        if (instance != null) return instance;
        return instance = new ResourceManager(AppContext.getApplication());
    }

    /**
     * Does the same work as getFileInfo but skips the file-thread check, so the startup cleanup
     * can hash files while it runs on the db thread. Returns null for an empty path; a missing
     * file gives size 0 and a null hash.
     */
    private FileInfo createFileInfo(ResourceInfo resource) {
        if (TextUtils.isEmpty(resource.path)) return null;
        File file = new File(resource.path);
        String hash = getFileMd5(resource.path);
        return new FileInfo(file.length(), hash, resource);
    }

    // Hashes only the first part of the file (up to the buffer size).
    private synchronized String getFileMd5(String path) {
        // Synchronized because the buffer and digest are shared fields. The loop fills the buffer
        // until it is full or the stream ends. A 2 MB file therefore hashes only its first 512000
        // bytes, while a 300 KB file is hashed whole. An empty file returns null, and read errors
        // are logged and also give null.
        FileInputStream inputStream = null;
        try {
            if (digest == null) {
                try {
                    // MD5 is a required algorithm on Java platforms, so its absence is turned into
                    // an Error rather than handled.
                    digest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    throw new Error(e);
                }
            }

            inputStream = new FileInputStream(path);
            int offset = 0;
            int read;
            while ((read = inputStream.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += read;
                if (offset == buffer.length) {
                    break;
                }
                if (offset > buffer.length) throw new RuntimeException("offset > max : " + offset);
            }
            if (offset <= 0) return null;
            // Reset drops any state left from an earlier call before the new prefix is hashed.
            digest.reset();
            digest.update(buffer, 0, offset);
            return CommonUtils.toHex(digest.digest());
        } catch (IOException e) {
            Logger2.errorFull("cache", e, "getFileMd5, path: %s, error", path);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Returns whatever record the database gives for this url, which may be null.
     */
    private ResourceInfo getResourceByUrl(String url) {
        if (!initialized) checkDbThread();
        return database.getLastResourceByUrl(url);
    }

    /**
     * Backs loadResourceByUrl. After the lookup it registers the file's current length with
     * storage's using-size bookkeeping for that resource. A null lookup passes through unchanged.
     */
    private ResourceInfo getLastResource(String url) {
        if (!initialized) checkDbThread();
        ResourceInfo resource = getResourceByUrl(url);
        updateResourceLength(resource);
        return resource;
    }

    /**
     * A null resource does nothing, and a record never saved (id 0 or less) throws. A missing file
     * reports length 0 to storage.
     */
    private void updateResourceLength(ResourceInfo resource) {
        if (resource == null) return;
        if (resource.id <= 0) throw new IllegalArgumentException("resource not save to db.");
        storage.updateUsingSize(resource, new File(resource.path).length());
    }

    /**
     * Runs on the file executor and returns null when the resource has no path. Otherwise it
     * returns the file length and the MD5 of the first 512000 bytes.
     */
    private FileInfo getFileInfo(ResourceInfo resource) {
        if (!initialized) checkFileThread();
        if (TextUtils.isEmpty(resource.path)) return null;
        File file = new File(resource.path);
        String hash = getFileMd5(resource.path);
        return new FileInfo(file.length(), hash, resource);

    }

    /**
     * The result matches the input one for one, with null wherever a resource has no path.
     */
    private List getFileInfos(List<ResourceInfo> list) {
        if (!initialized) checkFileThread();
        List<FileInfo> result = new ArrayList<FileInfo>(list.size());
        for (ResourceInfo info : list) {
            result.add(getFileInfo(info));
        }

        return result;
    }

    private List getResourceSetFileInfos(List<ResourceSetParams> list) {
        if (!initialized) checkFileThread();
        if (list.isEmpty()) return null;
        List<FileInfo[]> result = new ArrayList<>(list.size());
        for (ResourceSetParams params : list) {
            FileInfo[] infos = null;
            result.add(infos);
        }
        return result;
    }

    /**
     * Startup load on the db thread. It stores the listener here and in storage, reads every set
     * with its resources, and runs four cleanup passes over the resulting CacheInfo list before
     * returning the survivors. With no sets at all it returns null rather than an empty list.
     */
    private List initAndGetCacheInner(ResourceListener listener) {
        if (!initialized) {
            checkDbThread();
        }
        this.listener = listener;
        storage.setListener(listener);
        List<ResourceSet> setList = database.getAllResourceSets();
        if (setList.isEmpty()) return null;

        List<CacheInfo> result = new ArrayList<>(setList.size());
        for (int i = 0, size = setList.size(); i < size; i++) {
            ResourceSet set = setList.get(i);
            List<ResourceInfo> info = database.getResourcesBySetId(set.id);
            result.add(new CacheInfo(set, info));
        }

        // The order matters. The file checks can move a set to cache state 2, and
        // removeDuplicateSets then prefers a copy still in state 1. Owner trimming runs last on
        // whatever remains.
        deleteOutdatedFiles(result);
        markBadResourceSets(result);
        removeDuplicateSets(result);
        trimNonOwnerSets(result);
        return result;
    }

    /**
     * Finds sets whose content is stale or failed and detaches the offending resource. A url with
     * the web: prefix names the set's main resource. It is flagged when its headers cannot be
     * parsed, or when its Last-Modified time in seconds is below the set version read as a number:
     * version 1000.7 becomes 1000, and a header worth 999 seconds flags it. Any other url is
     * flagged when its resource has the path web404. Only the first flagged resource of a set is
     * acted on.
     */
    private void markBadResourceSets(List<CacheInfo> cacheInfos) {
        if (cacheInfos == null || cacheInfos.isEmpty()) return;
        for (CacheInfo cacheInfo : cacheInfos) {
            String[] urls = cacheInfo.set.resUrls;
            if (urls == null || urls.length == 0) continue;
            ResourceInfo targetResource = null;
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) continue;
                if (url.startsWith("web:")) { // this url is seturi
                    String stripUrl = ResourceSetParams.stripWebPrefix(url);
                    ResourceInfo setMainResource = cacheInfo.findResource(stripUrl);
                    // The lookup tries the url as stored first, then its normalized form.
                    if (setMainResource == null) setMainResource = cacheInfo.findResource(CommonUtils.normalizeUrl(stripUrl));
                    if (setMainResource != null) {
                        String lastModified = null;
                        HashMap<String, String> map = ResourceInfo.parseHeaders(setMainResource.headers);
                        if (map == null) {
                            Logger2.error(TAG, "mark404_502_ResourceSet: empty headers: " + setMainResource);
                            targetResource = setMainResource;
                            break;
                        }
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            if (TextUtils.isEmpty(key)) continue;
                            // Header names are matched case-insensitively, and the first
                            // last-modified entry found wins.
                            if (key.equalsIgnoreCase("last-modified")) {
                                lastModified = entry.getValue();
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(lastModified)) {
                            try {
                                // Date.parse gives milliseconds, which are divided down to
                                // seconds. The version may carry decimals and the cast truncates
                                // them. A parse failure in either value leaves the set unflagged.
                                long lastModifiedLong = Date.parse(lastModified) / 1000;
                                long ver = (long) Float.parseFloat(cacheInfo.set.version);
                                if (lastModifiedLong < ver) {
                                    targetResource = setMainResource;
                                    break;
                                }
                            } catch (Throwable t) {

                            }
                        }
                    }
                    // A web: url never falls through to the web404 check below.
                    continue;
                }
                ResourceInfo realResource = cacheInfo.findResource(url);
                if (realResource == null) realResource = cacheInfo.findResource(CommonUtils.normalizeUrl(url));
                if (realResource != null) {
                    if ("web404".equals(realResource.path)) {
                        targetResource = realResource;
                        break;
                    }
                }
            }

            if (targetResource != null) {
                ResourceSet oldSet = cacheInfo.set;
                // The set keeps its id, uri, version, owners and urls but its cache state becomes
                // 0.
                ResourceSet newSet = new ResourceSet(oldSet.id, oldSet.uri, oldSet.version, oldSet.owners, 0, oldSet.resUrls);

                // The database link is removed and the set saved, then the in-memory CacheInfo is
                // changed to match, so later passes see the new state.
                database.deleteResourceLink(targetResource.id, cacheInfo.set.id);
                database.addOrUpdateResourceSet(newSet);

                cacheInfo.updateResource(targetResource, false);
                cacheInfo.set = newSet;
                Logger2.error("cache", "mark404_502_ResourceSet~ unlink outdate set[" + newSet.uri + "]");
            }
        }
        Logger2.verbose("cache", "mark404_502_ResourceSet~ finish...");
    }

    /**
     * Checks every loaded resource of sets not already in state 2 against its file on disk. A
     * resource is invalidated when its file is missing, its size or stored hash differs, the
     * stored hash is absent, the file hash equals one fixed value, or its storage type is not
     * among the current stores. The file is then deleted, the record saved as not loaded, and a
     * set in state 1 moved to state 2.
     */
    private void deleteOutdatedFiles(List<CacheInfo> cacheInfos) {
        if (cacheInfos == null || cacheInfos.isEmpty()) return;
        for (int i = 0, size = cacheInfos.size(); i < size; i++) {
            CacheInfo cacheInfo = cacheInfos.get(i);
            ResourceSet set = cacheInfo.set;
            List<ResourceInfo> list = cacheInfo.resources;
            for (int j = 0, innerSize = list.size(); j < innerSize; j++) {
                ResourceInfo resource = list.get(j);
                // The set variable is reassigned below, so once the saved set comes back in state
                // 2 the rest of its resources are skipped.
                if (!resource.loaded || set.cacheState == 2) continue;
                FileInfo fileInfo = createFileInfo(resource);
                if (fileInfo == null || resource.size != fileInfo.size ||
                        resource.hash == null || !StringUtils.isEqual(fileInfo.hash, resource.hash) ||
                        "816df6f64deba63b029ca19d880ee10a".equals(fileInfo.hash) ||
                        storage.findResourceById(resource.storageType) == null) {
                    // A record without a path has no file to delete and stays as it is.
                    if (!TextUtils.isEmpty(resource.path)) {
                        Logger2.error(TAG, "delete file by fileInfo: " + fileInfo);
                        new File(resource.path).delete();
                        // The copy is built with loaded=false, and the list entry is replaced so
                        // that the returned CacheInfo matches the database.
                        resource = new ResourceInfo.CacheResourceBuilder(resource).setLoaded(false).build();
                        database.addOrUpdateResource(resource);
                        cacheInfo.resources.set(j, resource);
                    }
                    if (set.cacheState == 1) {
                        ResourceSet newSet = new ResourceSet(set.id, set.uri, set.version, set.owners, 2, set.resUrls);
                        set = database.addOrUpdateResourceSet(newSet);
                        cacheInfo.set = set;
                    }
                }
            }
        }
    }

    /**
     * Reserves space and a temporary file path for a download on the db thread. It returns the
     * saved record, or null when space cannot be obtained or the reservation fails, and throws
     * when there is no storage or the url is empty. There are three cases. An existing non-empty
     * file on a known store is reused in place. A known path whose file is gone or empty gets a
     * new path on the store that trimForSpace picks. Anything else becomes a new record with id 0.
     */
    private ResourceInfo prepareForLoad(ResourceInfo resource, long targetSize) {
        if (!initialized) checkDbThread();
        if (!storage.hasResources()) {
            throw new Error("no storage!");
        }
        if (TextUtils.isEmpty(resource.url)) {
            throw new RuntimeException("resource url should not be null!");
        }
        if (!TextUtils.isEmpty(resource.path) && storage.findResourceById(resource.storageType) != null) {
            File file = new File(resource.path);
            if (file.exists() && file.length() != 0) {
                long currentSize;
                // A size of -233 makes the existing file be deleted and counted as empty; if the
                // deletion fails, the load is refused with null.
                if (resource.size == -233L) {
                    if (!file.delete()) {
                        Logger2.warningFragment("cache", "%s~ can't delete %s", TAG, file);
                        return null;
                    }
                    currentSize = 0;
                } else {
                    currentSize = file.length();
                }
                // Only the shortfall counts: a target of 10 MB with 4 MB on disk needs 6 MB. If
                // the store reports less than that, it is trimmed against the full target size
                // before continuing, and a failed trim returns null.
                long sizeDiff = targetSize - currentSize;
                long finalLeftSpace = storage.getResourceSize(resource.storageType);
                if (sizeDiff > finalLeftSpace) {
                    if (!storage.trimById(resource.storageType, targetSize, "prepareForLoad-needMore")) {
                        return null;
                    }
                }

                ResourceInfo.CacheResourceBuilder builder = null;
                // Moves the existing file to its .tmp name so that completeLoad can rename it
                // back; a path already ending in .tmp is kept as it is.
                if (!resource.path.endsWith(".tmp")) {
                    if (file.exists()) {
                        File newFile = new File(resource.path + ".tmp");
                        if (file.renameTo(newFile)) {
                            builder = resource.toBuilder();
                            builder.setPath(newFile.getPath());
                        } else {
                            throw new RuntimeException("Can't rename file:" + resource.path);
                        }
                    }
                }
                if (builder == null) {
                    builder = resource.toBuilder();
                }
                // The hash is cleared and loaded set to false because the content is about to
                // change; the listener is notified and statistics release the record.
                ResourceInfo dbResource = database.addOrUpdateResource(builder.setHash(null).setLoaded(false).build());
                if (listener != null) {
                    listener.notifyResourceUpdate(dbResource, false);
                }
                statistics.releaseResource(dbResource, "prepareForLoad");
                // Reserves targetSize for the resource in storage. If that fails the caller gets
                // null, although the record has already been saved.
                if (storage.updateUsingSize(dbResource, targetSize)) {
                    return dbResource;
                } else {
                    return null;
                }
            }

            statistics.releaseResource(resource, "prepareForLoad-file-not-exist");

            // The file is missing or empty. trimForSpace chooses a store with room for targetSize,
            // and the record keeps its id but moves to that store with a new canonical .tmp path.
            StorageInfo storageInfo = storage.trimForSpace(targetSize, "prepareForLoad-bad-delete");
            if (storageInfo == null) return null;
            String path;
            try {
                path = StorageManager.offlineDir(
                    storageInfo.storeDir, resource.url, resource.key
                ).getCanonicalPath() + ".tmp";
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // file is deleted or not exist
            ResourceInfo newResource = new ResourceInfo(resource.id, resource.url, resource.key, path, storageInfo.type, resource.size, resource.hitTime, resource.hash, resource.mimeType, resource.encoding, 0, false, resource.modifiedTime, resource.md5, resource.headers);
            ResourceInfo dbResource = database.addOrUpdateResource(newResource);
            if (listener != null) {
                listener.notifyResourceUpdate(dbResource, false);
            }
            if (storage.updateUsingSize(dbResource, targetSize)) {
                return dbResource;
            } else {
                return null;
            }
        } else {
            // No usable path or an unknown store: a brand-new record with id 0 and cleared hash,
            // hit time and modified time is saved. This branch does not notify the listener.
            StorageInfo storageInfo = storage.trimForSpace(targetSize, "prepareForLoad");
            if (storageInfo == null) return null;
            int type = storageInfo.type;
            File file = StorageManager.offlineDir(storageInfo.storeDir,
                resource.url, resource.key);
            String path = file.getPath() + ".tmp";
            ResourceInfo newResource = new ResourceInfo(0, resource.url, resource.key, path, type,
                resource.size, 0, null, resource.mimeType, resource.encoding, 0, false, 0,
                resource.md5, resource.headers);
            ResourceInfo dbResource = database.addOrUpdateResource(newResource);
            if (storage.updateUsingSize(dbResource, targetSize)) {
                return dbResource;
            } else {
                return null;
            }
        }
    }

    /**
     * Deletes every set without owners from the database. They are removed from the list only
     * after the loop, so the iteration is not disturbed.
     */
    private void trimNonOwnerSets(List<CacheInfo> result) {
        if (result == null || result.isEmpty()) return;
        List<CacheInfo> toRemove = new ArrayList<>();
        for (CacheInfo cacheInfo : result) {
            if (cacheInfo.set.owners == null || cacheInfo.set.owners.isEmpty()) {
                Logger2.debugFragment(TAG, "trimNonowerSets: %s", cacheInfo.set);
                toRemove.add(cacheInfo);
                database.deleteResourceSet(cacheInfo.set);
            }
        }

        result.removeAll(toRemove);
    }

    /**
     * Groups sets by uri and version. In a group of two or more, the kept set is the last one in
     * state 1, or the first if none is; copies in states 0, 1 and 1 keep the third. The others
     * leave the list and the database, and their resources go to storage, which fills
     * toDeletePhysicResources; only those records are deleted.
     */
    private void removeDuplicateSets(List<CacheInfo> result) {
        if (result == null || result.isEmpty()) return;
        HashMap<String, List<CacheInfo>> map = new HashMap<>();
        for (CacheInfo info : result) {
            String key = info.set.uri + "_" + info.set.version;
            List<CacheInfo> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>(2);
                map.put(key, list);
            }
            list.add(info);
        }
        List<ResourceInfo> toDeleteResourceList = new ArrayList<>();
        for (List<CacheInfo> list : map.values()) {
            if (list.size() <= 1) continue;
            // find state download ok
            CacheInfo cacheInfo = list.get(0);
            for (CacheInfo info : list) {
                if (info.set.cacheState == 1) cacheInfo = info;
            }

            for (CacheInfo info : list) {
                if (info == cacheInfo) continue;
                result.remove(info);
                ResourceSet set = info.set;
                // The resource ids are read before the set is deleted, so its resources can still
                // be fetched afterwards.
                long[] ids = database.getResourceIdsBySetId(set.id);
                database.deleteResourceSet(set);
                List<ResourceInfo> infos = database.getResourcesByIds(ids);
                toDeleteResourceList.addAll(infos);
            }
        }
        List<ResourceInfo> toDeletePhysicResources = new ArrayList<>();
        storage.clearNonUsableResources(toDeleteResourceList, toDeletePhysicResources);
        if (toDeletePhysicResources.isEmpty()) return;
        database.deleteResources(toDeletePhysicResources);

    }

    /**
     * Package-level readers for inspection; unlike the private operations, they check the db
     * thread unconditionally.
     */
    List<ResourceSet> getResourceSets() {
        checkDbThread();
        return database.getAllResourceSets();
    }

    List<ResourceLink> getAllResources() {
        checkDbThread();
        return database.getAllResourceLinks();
    }

    List<ResourceInfo> getResources() {
        checkDbThread();
        return database.getAllResources();
    }

    List<StorageInfo> getStorageInfos() {
        checkDbThread();
        return storage.getResources();
    }

    /**
     * A null resource is ignored; otherwise the resource leaves storage's using list. Async loads
     * also attach this as their cancel task.
     */
    private void removeUsingResource(ResourceInfo resource) {
        if (!initialized) checkDbThread();
        if (resource == null) return;
        storage.removeUsing(resource);
    }

    /**
     * Grows the reservation of a resource being loaded. The holder must be in use and the new
     * target at least its current file length, otherwise it throws. Example: 3 MB on disk and a
     * target of 8 MB need 5 MB. With 6 MB reported available the reservation is updated directly,
     * while exactly 5 MB fails the strict check and the store is first trimmed against the 8 MB
     * target. A failed trim returns false.
     */
    private boolean requestMoreSpace(ResourceInfo holder, long newTargetSpace) {
        if (!initialized) checkDbThread();
        if (!storage.isUsing(holder)) {
            throw new IllegalArgumentException("resource is not using! - " + holder);
        }
        long sizeToAdd = storage.getResourceSize(holder.storageType);
        File usingFile = new File(holder.path);
        long currentUsingSize = usingFile.length();
        if (newTargetSpace < currentUsingSize) {
            throw new IllegalArgumentException(
                "targetSize["  + newTargetSpace + "] is small than current size["
                    + currentUsingSize + "]!"
            );
        }
        if (sizeToAdd > newTargetSpace - currentUsingSize) {
            return storage.updateUsingSize(holder, newTargetSpace);
        }
        if (storage.trimById(holder.storageType, newTargetSpace, "requestMoreSpace")) {
            return storage.updateUsingSize(holder, newTargetSpace);
        } else {
            return false;
        }
    }

    /**
     * Removes one owner from a set on the db thread, and an absent owner returns the set
     * untouched. If other owners remain, the database returns the reduced set and the listener
     * gets it with false. For the last owner, the set is deleted and the listener is told with
     * true. Its former resources then go to storage, which selects those to delete physically;
     * their records are deleted and released in statistics.
     */
    private ResourceSet removeOwner(ResourceSet set, String owner) {
        if (!set.getOwnerSet().contains(owner)) {
            return set;
        }
        if (set.getOwnerSet().size() == 1) {
            // last owner: the set goes away, release its resources
            long[] ids = database.getResourceIdsBySetId(set.id);
            database.deleteResourceSetForOwner(set, owner);
            listener.notifySetUpdate(set, true);
            List<ResourceInfo> resources = database.getResourcesByIds(ids);
            if (resources.isEmpty()) {
                return set;
            }
            List<ResourceInfo> toDeletePhysicResources = new ArrayList<>();
            storage.clearNonUsableResources(resources, toDeletePhysicResources);
            if (!toDeletePhysicResources.isEmpty()) {
                database.deleteResources(toDeletePhysicResources);
                statistics.releaseResources(toDeletePhysicResources,
                    "delete-set-" + set.uri + "-" + set.version + "-for-" + owner + "-delete-res");
            }
            if (!resources.isEmpty()) {
                // Statistics receive the set URIs the database still reports for the former
                // resources.
                statistics.reuseResources(database.getResourceSetUris(resources), "deleteResourceSetForOwner-unlink");
            }
            return set;
        }
        ResourceSet newSet = database.deleteResourceSetForOwner(set, owner);
        listener.notifySetUpdate(newSet, false);
        return newSet;
    }

    /**
     * Inserts or updates the set and reports the database's copy to the listener when one is set.
     */
    private ResourceSet saveResourceSet(ResourceSet set) {
        if (!initialized) checkDbThread();
        ResourceSet resourceSet = database.addOrUpdateResourceSet(set);
        if (listener != null) {
            listener.notifySetUpdate(resourceSet, false);
        }
        return resourceSet;
    }

    /**
     * Completes an append-style load. Unlike completeLoad, the resource must already be out of the
     * using list, and nothing is written; the callbacks are filled and run the same way.
     */
    private ResourceInfo endLoadAppendInner(ResourceInfo resource, List<Callback> callbacks) {
        if (!initialized) checkDbThread();
        if (storage.isUsing(resource)) {
            throw new IllegalArgumentException("resource is using! " + resource);
        }
        if (callbacks != null && !callbacks.isEmpty()) {
            for (Callback done : callbacks) {
                if (done.getResult() == null) {
                    done.setResult((ResourceSet) done.getSetArg(), resource);
                }
                done.run();
                done.finish();
            }
        }

        return resource;
    }

    /**
     * Result of hashing a resource's file: the file length at that moment, the MD5 hex of at most
     * the first 512000 bytes or null, and the record it was taken from.
     */
    public static final class FileInfo {
        public final long size;
        public final String hash;
        public final ResourceInfo resource;

        public FileInfo(long size, String hash, ResourceInfo resource) {
            this.size = size;
            this.hash = hash;
            this.resource = resource;
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                "size=" + size +
                ", hash='" + hash + '\'' +
                '}';
        }
    }

    /**
     * Receives cache changes. The constructor captures the current TaskExecutor, and the notify
     * methods post a task to it, so the abstract callbacks run on that executor rather than on the
     * thread that made the change.
     */
    public static abstract class ResourceListener {
        /**
         * These descriptors turn a posted argument bundle back into a typed call. The two-argument
         * callbacks unpack ErrorArgs, the list callback unpacks DataEventArgs, and the link
         * callback reads three arguments from ReceiveEventArgs.
         */
        protected static final AsyncCallback resourceUpdateCallback = new AsyncCallback(ResourceListener.class, "onResourceUpdate") {
            @Override public Object invoke(Object target, EventArgs args) {
                return invokeTyped((ResourceListener) target, (ErrorArgs) args);
            }
            public Void invokeTyped(ResourceListener self, ErrorArgs args) {
                self.onResourceUpdate((ResourceInfo) args.first, EventUtils.unboxBoolean((Boolean) args.second));
                return null;
            }
        };
        protected static final AsyncCallback setUpdateCallback = new AsyncCallback(ResourceListener.class, "onSetUpdate") {
            @Override public Object invoke(Object target, EventArgs args) {
                return invokeTyped((ResourceListener) target, (ErrorArgs) args);
            }
            public Void invokeTyped(ResourceListener self, ErrorArgs args) {
                self.onSetUpdate((ResourceSet) args.first, EventUtils.unboxBoolean((Boolean) args.second));
                return null;
            }
        };
        protected static final AsyncMethod setsUpdateCallback = new AsyncMethod(ResourceListener.class, "onSetsUpate") {
            @Override public Object invoke(Object target, EventArgs args) {
                return invokeTyped((ResourceListener) target, (DataEventArgs) args);
            }
            public Void invokeTyped(ResourceListener self, DataEventArgs args) {
                self.onSetsUpdate((List) args.data);
                return null;
            }
        };
        protected static final ReceiveEvent linkUpdateCallback = new ReceiveEvent(ResourceListener.class, "onLinkUpate") {
            @Override public Object invoke(Object target, EventArgs args) {
                return invokeTyped((ResourceListener) target, (ReceiveEventArgs) args);
            }
            public Void invokeTyped(ResourceListener self, ReceiveEventArgs args) {
                self.onLinkUpdate((ResourceSet) args.first, (ResourceInfo) args.second, EventUtils.unboxBoolean((Boolean) args.third));
                return null;
            }
        };
        private final TaskExecutor executor;

        /**
         * Binds to whichever executor is current at construction; all three notify methods post
         * there.
         */
        protected ResourceListener() {
            executor = TaskExecutor.current();
        }

        void notifyLinkUpdate(ResourceSet set, ResourceInfo linkedResource, boolean added) {
            executor.post(TaskFactory.createLinkTask(linkUpdateCallback, this, set, linkedResource,
                added));
        }

        void notifyResourceUpdate(ResourceInfo resourceInfo, boolean added) {
            executor.post(TaskFactory.createTaskWithArgs(
                resourceUpdateCallback, this, resourceInfo, added));
        }

        void notifySetUpdate(ResourceSet set, boolean added) {
            executor.post(TaskFactory.createTaskWithArgs(
                setUpdateCallback, this, set, added));
        }

        protected abstract void onResourceUpdate(ResourceInfo resourceInfo, boolean added);
        protected abstract void onLinkUpdate(ResourceSet set, ResourceInfo resourceInfo, boolean added);
        protected abstract void onSetUpdate(ResourceSet set, boolean added);
        protected abstract void onSetsUpdate(List removed);
    }

    /**
     * Pushes the current storage list, if it is non-empty, to the db executor. It registers a
     * listener that does the same on each storage change and also asks CacheManager2 to retry
     * failed sets. markInited is called last.
     */
    @Override
    protected void init() {
        Logger2.debugFragment("cache", "%s~ init...", TAG);
        StorageManager storageManager = StorageManager.getInstance();
        List storageList = storageManager.getStorageList();
        if (!storageList.isEmpty()) {
            CacheTask task = TaskFactory.createTask(storageChangedTask, this, storageList);
            dbExecutor.post(task);
        }
        storageManager.addChangeListener(new StorageManager.StorageChangeListener() {
            @Override public void onStorageChanged(List list) {
                CacheTask task = TaskFactory.createTask(storageChangedTask, ResourceManager.this, list);
                dbExecutor.post(task);
                CacheManager2.getInstance().retryErrorSets();
            }
        });
        markInited();
    }

    /**
     * Compares executor identity; this is called directly, or by private operations while
     * initialized is false.
     */
    private void checkDbThread() {
        if (TaskExecutor.current() != dbExecutor) {
            throw new IllegalStateException("This method must be invoked in db thread, "
                + "current is:" + Thread.currentThread());
        }
    }

    private void checkFileThread() {
        if (TaskExecutor.current() != fileExecutor) {
            throw new IllegalStateException("This method must be invoked in file thread, "
                + "current is:" + Thread.currentThread());
        }
    }

    /**
     * An empty or null owner throws NullPointerException on the caller's thread.
     */
    private static void checkOwner(String owner) {
        if (TextUtils.isEmpty(owner)) {
            throw new NullPointerException("owner is null!");
        }
    }

    /**
     * Starts the storage manager and then passes it to initAfter.
     */
    public void start() {
        StorageManager.getInstance().start();
        initAfter(StorageManager.getInstance());
    }

    // =========================async methods========================================================
    public MethodTask loadResourceByUrl(String url, Callback done) {
        // Posts the lookup to the db executor. The callback receives the record (or null), and
        // removeUsingResourceTask is attached as the cancel task.
        CommonUtils.requireNotNull(url, "url");
        CommonUtils.requireNotNull(done, "callback");
        MethodTask task = new MethodTask(
            TaskFactory.createTask(getLastResourceAndLockTask, this, (Object) url),
            done, TaskFactory.createCancelTask(removeUsingResourceTask, this));
        dbExecutor.post(task);
        return task;
    }

    /**
     * Releases a resource from the using list on the db executor and returns the posted task.
     */
    public Task removeUsingResourceAsync(ResourceInfo holder) {
        CommonUtils.requireNotNull(holder, "resource");
        CacheTask task = TaskFactory.createTask(removeUsingResourceTask, this, (Object) holder);
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask getResourceFileInfoAsync(ResourceInfo info, Callback done) {
        CommonUtils.requireNotNull(info, "resource");
        CommonUtils.requireNotNull(done, "callback");
        // Hashing is posted to the file executor, so it does not occupy the db executor.
        MethodTask task = new  MethodTask(TaskFactory.createTask(getResourceFileInfoTask, this, (Object) info), done);
        fileExecutor.post(task);
        return task;
    }

    MethodTask getResourceFileInfosAsync(List<ResourceInfo> list, Callback callback) {
        CommonUtils.requireNotNull(list, "resources");
        CommonUtils.requireNotNull(callback, "callback");
        MethodTask task = new  MethodTask(
            TaskFactory.createTask(getResourceFileInfosTask, this, list), callback);
        fileExecutor.post(task);
        return task;
    }

    /**
     * The listener may be null. The callback receives the list from initAndGetCacheInner, or null
     * when there are no sets.
     */
    void initAndGetCacheAsync(ResourceListener listener, Callback callback) {
        CommonUtils.requireNotNull(callback, "callback");
        MethodTask task = new  MethodTask(TaskFactory.createTask(initAndGetCacheTask, this, (Object) listener), callback);
        dbExecutor.post(task);
    }

    public MethodTask  prepareForLoadAsync(ResourceInfo resource,
                                            long targetSize, Callback done) {
        CommonUtils.requireNotNull(resource, "resource");
        CommonUtils.requireNotNull(done, "callback");
        // The target size travels boxed as the second argument, and removeUsingResourceTask is
        // attached as the cancel task, as in loadResourceByUrl.
        MethodTask task = new  MethodTask(
            TaskFactory.createTaskWithArgs(prepareForLoadTask, this, resource, targetSize),
            done, TaskFactory.createCancelTask(removeUsingResourceTask, this));
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask requestMoreSpaceAsync(
        ResourceInfo holder, long newTargetSize, Callback done
    ) {
        CommonUtils.requireNotNull(holder, "resource");
        CommonUtils.requireNotNull(done, "callback");
        MethodTask task = new  MethodTask(
            TaskFactory.createTaskWithArgs(requestMoreSpaceTask, this, holder, newTargetSize),
            done);
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask saveResourceSetAsync(
        ResourceSet resourceSet, Callback done
    ) {
        CommonUtils.requireNotNull(resourceSet, "set");
        // The callback receives the set as saved by the database.
        MethodTask task = new  MethodTask(
            TaskFactory.createTask(saveResourceSetTask, this, resourceSet), done);
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask deleteResourceSetForOwnerAsync(
        ResourceSet resourceSet, String owner, Callback done) {
        // The owner is validated before anything is posted.
        checkOwner(owner);
        CommonUtils.requireNotNull(resourceSet, "set");
        MethodTask task = new  MethodTask(
            TaskFactory.createTaskWithArgs(
                deleteResourceSetForOwnerTask, this, resourceSet, owner),
            done);
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask endLoadAppendAsync(ResourceInfo info,
                                             List<Callback> callbacks, Callback done) {
        CommonUtils.requireNotNull(info, "resource");

        // The callback list is passed through unchanged; this path requires the resource to be out
        // of use, while endSucceedLoadAsync requires it to be in use.
        MethodTask task = new  MethodTask(
            TaskFactory.createTaskWithArgs(endLoadAppendTask, this, info, callbacks),
            done);
        dbExecutor.post(task);
        return task;
    }

    public  MethodTask endSucceedLoadAsync(
        ResourceInfo info, List<Callback> callbacks, Callback done) {
        CommonUtils.requireNotNull(info, "resource");

        MethodTask task = new  MethodTask(
            TaskFactory.createTaskWithArgs(endSucceedLoadTask, this, info, callbacks),
            done);
        dbExecutor.post(task);
        return task;
    }

    /**
     * Links a saved resource to a saved set, and both ids must be positive. A link already present
     * returns false with no further effect. A new link re-reads the resource so the listener gets
     * the stored copy, and statistics record the URIs of the sets now linking it.
     */
    public boolean linkResource(ResourceSet owner, ResourceInfo link) {
        if (!initialized) checkDbThread();
        if (owner == null || owner.id <= 0 || link == null || link.id <= 0) {
            throw new IllegalArgumentException("resourceSetId <= 0");
        }
        ResourceLink resourceLink = new ResourceLink(owner.id, link.id);
        boolean added = database.addResourceLink(resourceLink);
        if (added) {
            link = database.getResourceById(link.id);
            listener.notifyLinkUpdate(owner, link, true);
            statistics.reuseResource(link.id, database.getLinkedSetsUri(link.id), "linkResource");
        }
        return added;
    }

    /**
     * Removes a link and returns false when none existed. After removal the resource must still
     * exist, or it throws. If storage reports it no longer usable, its record is deleted and
     * released in statistics; otherwise statistics record the sets still linking it. The listener
     * receives the caller's object, not the re-read copy.
     */
    public boolean unlinkResource(ResourceSet owner, ResourceInfo link) {
        if (!initialized) checkDbThread();
        if (owner.id <= 0 || link.id <= 0) {
            throw new IllegalArgumentException("resourceSetId <= 0");
        }

        boolean removed = database.deleteResourceLink(link.id, owner.id);
        if (removed) {
            ResourceInfo dbLink = database.getResourceById(link.id);
            if (dbLink == null) {
                throw new IllegalStateException("Resource not exist! " + link.id);
            }
            listener.notifyLinkUpdate(owner, link, false);
            if (storage.clearNonUsableResource(dbLink)) {
                database.deleteResource(dbLink);
                statistics.releaseResource(dbLink, "unlinkResource");
            } else {
                statistics.reuseResource(dbLink.id, database.getLinkedSetsUri(dbLink.id), "unlinkResource");
            }
        }
        return removed;
    }

    /**
     * Public descriptors let other code post link and unlink calls, with ErrorArgs carrying the
     * set first and the resource second.
     */
    public static final AsyncCallback linkResourceTask = new AsyncCallback(ResourceManager.class, "linkResource") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public Boolean invokeTyped(ResourceManager self, ErrorArgs args) {
            return self.linkResource((ResourceSet) args.first, (ResourceInfo) args.second);
        }
    };
    public static final AsyncCallback unlinkResourceTask = new AsyncCallback(ResourceManager.class, "unlinkResource") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public Boolean invokeTyped(ResourceManager self, ErrorArgs args) {
            return self.unlinkResource((ResourceSet) args.first, (ResourceInfo) args.second);
        }
    };
    /**
     * The private descriptors below cast their arguments and forward to a static trampoline, which
     * calls the matching instance method on the executor that ran the task.
     */
    private static final AsyncMethod initAndGetCacheTask = new AsyncMethod(ResourceManager.class, "initAndGetCache") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public List invokeTyped(ResourceManager self, DataEventArgs args) {
            return initAndGetCacheStatic(self, (ResourceListener) args.data);
        }
    };
    private static final AsyncMethod getResourceFileInfoTask = new AsyncMethod(ResourceManager.class, "getResourceFileInfo") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public FileInfo invokeTyped(ResourceManager self, DataEventArgs args) {
            return getResourceFileInfoStatic(self, (ResourceInfo) args.data);
        }
    };
    private static final AsyncMethod getResourceFileInfosTask = new AsyncMethod(ResourceManager.class, "getResourceFileInfos") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public List invokeTyped(ResourceManager self, DataEventArgs args) {
            return getResourceFileInfosStatic(self, (List<ResourceInfo>) args.data);
        }
    };
    private static final AsyncMethod getResourceSetFileInfosTask = new AsyncMethod(ResourceManager.class, "getResourceSetFileInfos") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public List invokeTyped(ResourceManager self, DataEventArgs args) {
            return getResourceSetFileInfosStatic(self, (List<ResourceSetParams>) args.data);
        }
    };
    private static final AsyncMethod removeUsingResourceTask = new AsyncMethod(ResourceManager.class, "removeUsingResource") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public Void invokeTyped(ResourceManager self, DataEventArgs args) {
            removeUsingResourceStatic(self, (ResourceInfo) args.data);
            return null;
        }
    };
    private static final AsyncCallback requestMoreSpaceTask = new AsyncCallback(ResourceManager.class, "requestMoreSpace") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public Boolean invokeTyped(ResourceManager self, ErrorArgs args) {
            // The long target size arrives boxed and is unboxed here.
            return requestMoreSpaceStatic(self, (ResourceInfo) args.first, EventUtils.unboxLong((Long) args.second));
        }
    };
    private static final AsyncCallback prepareForLoadTask = new AsyncCallback(ResourceManager.class, "prepareForLoad") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public ResourceInfo invokeTyped(ResourceManager self, ErrorArgs args) {
            return prepareForLoadStatic(self, (ResourceInfo) args.first, EventUtils.unboxLong((Long) args.second));
        }
    };
    private static final AsyncCallback endSucceedLoadTask = new AsyncCallback(ResourceManager.class, "endSucceedLoad") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public ResourceInfo invokeTyped(ResourceManager self, ErrorArgs args) {
            return endSucceedLoadStatic(self, (ResourceInfo) args.first, (List) args.second);
        }
    };
    private static final AsyncCallback endLoadAppendTask = new AsyncCallback(ResourceManager.class, "endLoadAppend") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public ResourceInfo invokeTyped(ResourceManager self, ErrorArgs args) {
            return endLoadAppendStatic(self, (ResourceInfo) args.first, (List) args.second);
        }
    };
    private static final AsyncCallback deleteResourceSetForOwnerTask = new AsyncCallback(ResourceManager.class, "deleteResourceSetForOwner") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (ErrorArgs) args);
        }
        public ResourceSet invokeTyped(ResourceManager self, ErrorArgs args) {
            return removeOwnerStatic(self, (ResourceSet) args.first, (String) args.second);
        }
    };
    private static final AsyncMethod saveResourceSetTask = new AsyncMethod(ResourceManager.class, "saveResourceSet") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public ResourceSet invokeTyped(ResourceManager self, DataEventArgs args) {
            return saveResourceSetStatic(self, (ResourceSet) args.data);
        }
    };
    /**
     * Backs loadResourceByUrl; the url is the single DataEventArgs payload.
     */
    private static final AsyncMethod getLastResourceAndLockTask = new AsyncMethod(ResourceManager.class, "getLastResrouceAndLock") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public ResourceInfo invokeTyped(ResourceManager self, DataEventArgs args) {
            return getLastResourceStatic(self, (String) args.data);
        }
    };

    /**
     * Each trampoline simply forwards to the private instance method of the same purpose.
     */
    static private ResourceSet saveResourceSetStatic(ResourceManager self, ResourceSet resourceSet) {
        return self.saveResourceSet(resourceSet);
    }

    static boolean requestMoreSpaceStatic(ResourceManager self, ResourceInfo holder, long newTargetSize) {
        return self.requestMoreSpace(holder, newTargetSize);
    }

    static private void removeUsingResourceStatic(ResourceManager self, ResourceInfo info) {
        self.removeUsingResource(info);
    }

    static private ResourceInfo endSucceedLoadStatic(
        ResourceManager self, ResourceInfo resource, List<Callback> callback) {
        return self.completeLoad(resource, callback);
    }

    static private ResourceInfo endLoadAppendStatic(
        ResourceManager self, ResourceInfo resource, List<Callback> callbacks) {
        return self.endLoadAppendInner(resource, callbacks);
    }

    static private ResourceInfo prepareForLoadStatic(
        ResourceManager self, ResourceInfo info, long targetSize) {
        return self.prepareForLoad(info, targetSize);
    }

    static private ResourceSet removeOwnerStatic(
        ResourceManager self, ResourceSet set, String owner) {
        return self.removeOwner(set, owner);
    }

    static private ResourceInfo getLastResourceStatic(ResourceManager self, String url) {
        return self.getLastResource(url);
    }

    static private List initAndGetCacheStatic(ResourceManager self, ResourceListener listener) {
        return self.initAndGetCacheInner(listener);
    }

    static private FileInfo getResourceFileInfoStatic(ResourceManager self, ResourceInfo info) {
        return self.getFileInfo(info);
    }

    static private List getResourceFileInfosStatic(ResourceManager self, List<ResourceInfo> list) {
        return self.getFileInfos(list);
    }

    static private List getResourceSetFileInfosStatic(
        ResourceManager self, List<ResourceSetParams> list) {
        return self.getResourceSetFileInfos(list);
    }

    /**
     * Diagnostic only: compares the in-memory cache with the database, logs every difference and
     * changes nothing. Only sets present in the database are walked, so sets found only in memory
     * are not reported. For a set equal in both, resources are matched by id, and equal pairs are
     * removed from both copies. What remains lists the extras in memory and the extras on disk.
     */
    private void verifyMemoryCache(LongSparseMap<CacheInfo> cacheMap) {
        List<ResourceSet> sets = database.getAllResourceSets();
        // A null list from the database is reported as matching only when the memory map is empty
        // too.
        if (sets == null) {
            if (cacheMap.size() == 0) {
                Logger2.warningFragment("cache", "%s~ real cache === memory cache: empty", TAG);
                return;
            }
            Logger2.warningFragment("cache", "%s~ real cache is null, but memory cache is:", TAG);
            for (int i = 0, size = cacheMap.size(); i < size; i++) {
                Logger2.warningFragment("cache", "%s~ -->  %s", TAG, cacheMap.valueAt(i));
            }
            return;
        }
        for (ResourceSet realSet : sets) {
            CacheInfo memoryInfo = cacheMap.get(realSet.id);
            if (memoryInfo == null) {
                Logger2.warningFragment("cache", "%s~ memory cache not include:%s", TAG, realSet);
                continue;
            }
            if (!memoryInfo.set.equals(realSet)) {
                Logger2.warningFragment("cache", "%s~ %s not same:", TAG, realSet.uri);
                Logger2.warningFragment("cache", "%s~ memory:  %s", TAG, memoryInfo.set);
                Logger2.warningFragment("cache", "%s~ real:  %s", TAG, realSet);
                continue;
            }
            List<ResourceInfo> realResources = database.getResourcesBySetId(realSet.id);
            LongSparseMap<ResourceInfo> realMap = new LongSparseMap<>();
            for (ResourceInfo info : realResources) {
                realMap.put(info.id, info);
            }
            // The copy is filtered while the loop keeps iterating over the original list.
            List<ResourceInfo> memoryResources = new ArrayList<>(memoryInfo.resources);
            for (ResourceInfo memInfo : memoryInfo.resources) {
                ResourceInfo realInfo = realMap.get(memInfo.id);
                if (realInfo == null) {
                    Logger2.warningFragment("cache", "%s~ set[%s] not has resource[%d], but memory cache has:%s",
                        TAG, realSet.uri, memInfo.id, memInfo);
                    continue;
                }
                if (memInfo.isSameAs(realInfo)) {
                    memoryResources.remove(memInfo);
                    realMap.remove(memInfo.id);
                } else {
                    Logger2.warningFragment("cache", "%s~ set[%s] for resource[%d] different:",
                        TAG, realSet.uri, memInfo.id);
                    Logger2.warningFragment("cache", "%s~ memory:  %s", TAG, memInfo);
                    Logger2.warningFragment("cache", "%s~ real:  %s", TAG, realInfo);
                }
            }
            if (!memoryResources.isEmpty()) {
                Logger2.warningFragment("cache", "%s~ set[%s] has more resource in memory:", TAG, realSet.uri);
                for (ResourceInfo info : memoryResources) {
                    Logger2.warningFragment("cache", "%s~ memory:  %s", TAG, info);
                }
            }
            if (realMap.size() != 0) {
                Logger2.warningFragment("cache", "%s~ set[%s] has more resource in disk:", TAG, realSet.uri);
                for (int i = 0, size = realMap.size(); i < size; i++) {
                    Logger2.warningFragment("cache", "%s~ disk:  %s", TAG, realMap.valueAt(i));
                }
            }
        }
        Logger2.warningFragment("cache", "%s~ verifyMemoryCache finish====================", TAG);
    }

    static void verifyMemoryCacheStatic(ResourceManager self, LongSparseMap<CacheInfo> cacheMap) {
        self.verifyMemoryCache(cacheMap);
    }

    // =============================================================================================

    private static final AsyncMethod storageChangedTask = new AsyncMethod(ResourceManager.class, "storageChangedInner") {
        @Override public Object invoke(Object target, EventArgs args) {
            return invokeTyped((ResourceManager) target, (DataEventArgs) args);
        }
        public Void invokeTyped(ResourceManager self, DataEventArgs args) {
            storageChangedInnerStatic(self, (List) args.data);
            return null;
        }
    };

    /**
     * The payload is the storage list that init or the storage change listener received.
     */
    static void storageChangedInnerStatic(
        ResourceManager self, List storageList
    ) {
        self.storageChangedInner(storageList);
    }

    /**
     * Replaces the stores known to storage; an empty or null list is treated as a fatal Error.
     */
    private void storageChangedInner(List storageList) {
        if (storageList == null || storageList.isEmpty()) {
            throw new Error("infos should not be empty");
        }
        storage.setResources(storageList);
    }

}
