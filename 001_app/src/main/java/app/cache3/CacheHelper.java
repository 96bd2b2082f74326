/*
 * Keeps an in-memory index of cached resource entries, by id in resources and by name in
 * typeIndex, and reports each batch of changes to one listener as a CacheChange. updateResources
 * rebuilds both indexes from a reloaded list, keeping only resources whose file exists, has the
 * expected size and matches the stored MD5 of its leading bytes. The other mutators edit the
 * indexes in place through putResource and removeResource. Queries and listener registration are
 * posted to a shared executor and answer through callbacks. The stats and dump methods summarise
 * the index by tag use.
 */
package app.cache3;

import collection.LongSparseMap;
import collection.SerializerRegistry;
import app.task.AsyncMethod;
import app.task.Callback;
import app.task.DataEventArgs;
import app.task.EventArgs;
import app.task.QueryArgs;
import app.task.SyncMethod;
import app.download.TaskFactory;

import android.os.ConditionVariable;
import android.text.TextUtils;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.monitor.CommonUtils;
import app.resource.ResourceInfo;
import app.resource.StorageInfo;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.AppFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CacheHelper {
    private static final boolean debug = AppFlags.logEnabled;
    private static final String TAGGED = "cache";
    private static final String TAG = "CacheHelper";

    /**
     * 500 * 1024 = 512000 bytes; computeMd5 hashes at most this many leading bytes, so two files
     * sharing their first 512000 bytes get the same hash.
     */
    private static final int MD5_BUFFER_SIZE = 500 * 1024;

    /**
     * Shared by every computeMd5 call together with digest, so hashing calls must not overlap.
     */
    private byte[] buffer = new byte[MD5_BUFFER_SIZE];
    private MessageDigest digest;

    //<resdId, resource>
    private LongSparseMap resources = new LongSparseMap();
    //<resource_name, List[resource]>
    private HashMap typeIndex = new HashMap();

    /**
     * Queries, listener registration and collectStatsBlocking run their work on this loop; the
     * mutating methods run on whatever thread calls them.
     */
    private final TaskExecutor executor = AppContext.getLoop(3);
    private CacheListener listener;

    private static volatile CacheHelper instance;

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock once set, and
     * the second null check inside the lock stops two racing callers from each creating an
     * instance.
     */
    public static CacheHelper getInstance() {
        if (instance != null)
            return instance;
        synchronized (CacheHelper.class) {
            if (instance == null)
                instance = new CacheHelper();
        }
        return instance;
    }

    private CacheHelper() {
    }

    /**
     * Ignores null resources and ids of 0 or below, and notifies only when updateResource reports
     * that the index actually changed.
     */
    public void cacheResource(ResourceInfo resource, String logHeader) {
        if (resource == null || resource.getId() <= 0)
            return;
        CacheChange changes = new CacheChange();
        if (debug) {
            Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
        }
        if (updateResource(resource, changes))
            notifyChanges(changes);
    }

    /**
     * Removes each listed resource still in the index and reports every removed entry under
     * updated in one CacheChange; nulls and unknown ids are skipped, and notifyChanges drops the
     * batch if nothing was removed.
     */
    public void releaseResources(List<ResourceInfo> resources, String logHeader) {
        if (resources == null || resources.isEmpty())
            return;
        if (debug) {
            Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
        }
        CacheChange changes = new CacheChange();
        for (ResourceInfo resource : resources) {
            if (resource == null)
                continue;
            CacheEntry entry = (CacheEntry) this.resources.get(resource.getId());
            if (entry == null)
                continue;
            if (debug) {
                Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(entry.name), entry.tags);
            }
            if (removeResource(entry)) {
                changes.addUpdated(entry);
            }
        }
        notifyChanges(changes);
    }

    /**
     * Single-resource form of releaseResources; a change is built and sent only when the entry was
     * present.
     */
    public void releaseResource(ResourceInfo resource, String logHeader) {
        if (resource == null)
            return;
        CacheEntry entry = (CacheEntry) this.resources.get(resource.getId());
        if (entry == null)
            return;
        if (debug) {
            Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
            Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(entry.name), entry.tags);
        }
        if (removeResource(entry)) {
            CacheChange changes = new CacheChange();
            changes.addUpdated(entry);
            notifyChanges(changes);
        }
    }

    /**
     * Rebuilds both indexes from scratch: each valid resource becomes an entry tagged from
     * tagsList, matched ids are taken out of the old map, and whatever remains there afterwards
     * was not reloaded or failed validation, so it is reported under updated. Entries that are new
     * or differ in any field, tags included, go to added. Both arguments are dereferenced without
     * checks, so neither may be null.
     */
    public void updateResources(List<ResourceInfo> reloaded, LongSparseMap /* <resId, List[tags]> */ tagsList) {
        LongSparseMap oldResources = resources;
        LongSparseMap newResources = new LongSparseMap();

        HashMap newTypeIndex = new HashMap();

        CacheChange changes = new CacheChange();
        for (ResourceInfo resource : reloaded) {
            if (!isResourceValid(resource))
                continue;
            // Tags come only from tagsList, not from the previous entry, so an id missing from
            // tagsList loses its tags.
            CacheEntry entry = new CacheEntry(resource, (List) tagsList.get(resource.id));
            newResources.put(entry.id, entry);

            List typedList = (List) newTypeIndex.get(entry.name);
            if (typedList == null) {
                typedList = new ArrayList(2);
                newTypeIndex.put(entry.name, typedList);
            }
            typedList.add(entry);

            // Removing matched ids here is what leaves only dropped entries in oldResources for
            // the loop further down.
            CacheEntry old = (CacheEntry) oldResources.get(entry.id);
            if (old != null)
                oldResources.remove(entry.id);
            // equals(null) is false, so an id seen for the first time always counts as a change.
            if (!entry.equals(old))
                changes.addChange(entry);
        }
        // Both indexes are replaced by reference; the old map is kept only to report the entries
        // that were dropped.
        resources = newResources;
        typeIndex = newTypeIndex;
        if (!oldResources.isEmpty()) {
            int size = oldResources.size();
            for (int i = 0; i < size; i++) {
                CacheEntry deleted = (CacheEntry) oldResources.valueAt(i);
                changes.addUpdated(deleted);
            }
        }

        if (changes.hasChanges()) {
            notifyChanges(changes);
        }
    }

    /**
     * Returns true when the index changed. A disabled resource removes any existing entry and
     * reports it under updated; an enabled one is stored and reported under added, but only if it
     * differs from what was already stored.
     */
    private boolean updateResource(ResourceInfo newResource, CacheChange changes) {
        if (newResource == null || newResource.getId() <= 0)
            return false;

        CacheEntry old = (CacheEntry) resources.get(newResource.getId());

        if (!newResource.enabled) {
            if (old == null)
                return false;
            removeResource(old);
            changes.addUpdated(old);
            if (debug) {
                Logger2.verboseFormat(TAGGED, "%s~ X %s - %s", TAG, CommonUtils.lastChars(old.name), old.tags);
            }
            return true;
        }

        if (old == null) {
            CacheEntry entry = new CacheEntry(newResource);
            if (putResource(entry)) {
                if (debug) {
                    Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(entry.name), null);
                }
                changes.addAdded(entry);
                return true;
            }
        } else {
            // Carries the existing tags over, so refreshing a resource's metadata leaves its tags
            // unchanged.
            CacheEntry newer = new CacheEntry(newResource, old.tags);
            if (putResource(newer)) {
                if (debug) {
                    Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(newer.name), null);
                }
                changes.addAdded(newer);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the stored entry from the name list of the stored entry, not of the argument, so an
     * argument with a stale name still clears the right list. An emptied list stays in typeIndex,
     * and queryLocked treats it as a miss.
     */
    private boolean removeResource(CacheEntry resource) {
        CacheEntry old = (CacheEntry) resources.get(resource.id);
        if (old == null)
            return false;
        resources.remove(resource.id);

        List typedList = (List) typeIndex.get(old.name);
        if (typedList != null)
            typedList.remove(old);
        return true;
    }

    /**
     * Returns false and changes nothing when an equal entry is already stored. Otherwise the new
     * entry replaces the old by id, the old one leaves its name list and the new one is appended
     * to its own; when both names match that is one list, so the entry moves to the end, which
     * changes which entry queryLocked finds first.
     */
    private boolean putResource(CacheEntry resource) {
        CacheEntry old = (CacheEntry) resources.get(resource.id);
        if (resource.equals(old)) {
            return false;
        }
        resources.put(resource.id, resource);
        List typedList = (List) typeIndex.get(resource.name);
        if (typedList == null) {
            typedList = new ArrayList();
            typeIndex.put(resource.name, typedList);
        }

        if (old != null) {
            List oldList = (List) typeIndex.get(old.name);
            if (oldList != null)
                oldList.remove(old);
        }

        typedList.add(resource);
        return true;
    }

    /**
     * Logs every entry and sums real file lengths into used (tagged) and cached (untagged) totals;
     * saved counts each tag beyond the first as one avoided copy, e.g. a 3 MB file with three tags
     * adds 6 MB.
     */
    public void dumpCache(String logHeader) {
        Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
        int numUsed = 0, numCached = 0;
        long usedSize = 0, cachedSize = 0, savedSize = 0;

        int size = resources.size();
        for (int i = 0; i < size; i++) {
            long fileSize = 0;
            CacheEntry entry = (CacheEntry) resources.valueAt(i);
            if (entry.filePath != null)
                fileSize = new File(entry.filePath).length();
            Logger2.verboseFormat(TAGGED, "%s~ %s", TAG, entry.describe());
            if (entry.tags != null && !entry.tags.isEmpty()) {
                usedSize += fileSize;
                numUsed++;
                savedSize += fileSize * (entry.tags.size() - 1);
            } else {
                cachedSize += fileSize;
                numCached++;
            }
        }
        Logger2.verboseFormat(TAGGED, "%s~ used(%d resources): %s, cached(%d resources): %s, saved: %s", TAG,
                numUsed, StringUtils.formatSize(usedSize),
                numCached, StringUtils.formatSize(cachedSize),
                StringUtils.formatSize(savedSize));
    }

    /**
     * Per-group counters filled by collectStats: used for tagged entries, reused for untagged
     * ones, and laterReusable for each tag beyond the first.
     */
    public static final class CacheStats {
        public long usedSize;
        public int usedCount;

        public long laterReusableSize;
        public int laterReusableCount;

        public long reusedSize;
        public int reusedCount;

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "used(%3dres):%10s|cached(%3dres):%10s|reused(%3dres):%10s",
                    usedCount, StringUtils.formatSize(usedSize),
                    reusedCount, StringUtils.formatSize(reusedSize),
                    laterReusableCount, StringUtils.formatSize(laterReusableSize));
        }
    }

    /**
     * Groups entries by type, then by group string, into CacheStats buckets, with sizes read from
     * disk so a missing file counts as 0 bytes. A tagged entry adds its size once to used and size
     * times (tags − 1) to laterReusable; e.g. a 4 MB file with 3 tags adds 4 MB and one entry to
     * used, and 8 MB and two entries to laterReusable. Untagged entries go to reused.
     */
    public SerializerRegistry collectStats() {

        SerializerRegistry stats = new SerializerRegistry();

        int size = resources.size();
        for (int i = 0; i < size; i++) {
            CacheEntry entry = (CacheEntry) resources.valueAt(i);
            HashMap typeBucket = (HashMap) stats.get(entry.type);
            if (typeBucket == null) {
                typeBucket = new HashMap();
                stats.put(entry.type, typeBucket);
            }
            CacheStats groupBucket = (CacheStats) typeBucket.get(entry.group);
            if (groupBucket == null) {
                groupBucket = new CacheStats();
                typeBucket.put(entry.group, groupBucket);
            }

            long fileSize = 0;
            if (entry.filePath != null)
                fileSize = new File(entry.filePath).length();

            if (entry.tags != null && !entry.tags.isEmpty()) {
                groupBucket.usedSize += fileSize;
                groupBucket.usedCount++;
                groupBucket.laterReusableSize += fileSize * (entry.tags.size() - 1);
                groupBucket.laterReusableCount += entry.tags.size() - 1;
            } else {
                groupBucket.reusedSize += fileSize;
                groupBucket.reusedCount++;
            }
        }

        return stats;
    }

    /**
     * Runs collectStats on the executor and waits at most 5000 ms; if the task has not finished by
     * then, the result is null.
     */
    public SerializerRegistry collectStatsBlocking() {

        final SerializerRegistry[] val = new SerializerRegistry[1];
        final ConditionVariable event = new ConditionVariable(false);
        executor.post(new Task() {
            @Override
            public void run() {
                val[0] = collectStats();
                event.open();
            }
        });

        event.block(5000);

        return val[0];
    }

    public void dumpStats(StringBuilder sb) {
        SerializerRegistry stats = collectStats();
        int numTypes = stats.size();
        for (int i = 0; i < numTypes; i++) {
            CacheStats all = new CacheStats();

            HashMap typeBucket = (HashMap) stats.valueAt(i);
            for (Object o : typeBucket.values()) {
                CacheStats o2 = (CacheStats) o;
                all.usedSize += o2.usedSize;
                all.usedCount += o2.usedCount;
                all.laterReusableSize += o2.laterReusableSize;
                all.laterReusableCount += o2.laterReusableCount;
                all.reusedSize += o2.reusedSize;
                all.reusedCount += o2.reusedCount;
            }


            // Left column width is the longest group key but at least 4, so the title word type
            // fits; e.g. keys image and video/mp4 give %9s.
            int maxLen = 4;
            for (Object key : typeBucket.keySet()) {
                String groupKey = (String) key;
                if (groupKey.length() > maxLen)
                    maxLen = groupKey.length();
            }

            final String leftCol = "%" + maxLen + "s";
            final String rightCols = ": %4d-res%10s|%4d-res%10s|%4d-res%10s\n";
            String title = String.format(Locale.CHINA, leftCol + ": %18s|%18s|%18s", "type", "used", "reused", "later-reusable");
            // Each type block is a rule line, a title row and an all row that sums every group of
            // that type, followed by one row per group in HashMap order.
            sb.append("--------------").append(StorageInfo.typeToString(stats.keyAt(i))).append("--------------\n");
            sb.append(title).append('\n');

            sb.append(String.format(Locale.CHINA, leftCol + rightCols, "all",
                    all.usedCount, StringUtils.formatSize(all.usedSize),
                    all.reusedCount, StringUtils.formatSize(all.reusedSize),
                    all.laterReusableCount, StringUtils.formatSize(all.laterReusableSize)));

            for (Object o : typeBucket.entrySet()) {
                Map.Entry kvp = (Map.Entry) o;

                String keyText = String.format(Locale.CHINA, leftCol, kvp.getKey());
                CacheStats bucket = (CacheStats) kvp.getValue();
                sb.append(String.format(Locale.CHINA, leftCol + rightCols, keyText,
                        bucket.usedCount, StringUtils.formatSize(bucket.usedSize),
                        bucket.reusedCount, StringUtils.formatSize(bucket.reusedSize),
                        bucket.laterReusableCount, StringUtils.formatSize(bucket.laterReusableSize)));
            }

        }
    }

    /**
     * Only posts the lookup; the answer arrives later through callback on callbackExecutor.
     */
    public void query(String taggedName, List<String> tags, Object callbackArgs, Callback callback, TaskExecutor callbackExecutor) {
        executor.post(TaskFactory.bindArgs(queryCacheTask, this, taggedName, tags, callbackArgs, callback, callbackExecutor));
    }

    /**
     * Applies a new tag list to each cached id in tags and skips ids not in the index. Every found
     * entry is reported under added even when its tags did not change, since the result of
     * putResource is ignored; addChange keeps one entry per id.
     */
    public void reuseResources(LongSparseMap tags, String logHeader) {
        if (tags == null || tags.size() == 0)
            return;
        if (debug) {
            Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
        }
        CacheChange changes = new CacheChange();
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            long id = tags.keyAt(i);
            CacheEntry entry = (CacheEntry) resources.get(id);
            if (entry == null)
                continue;

            CacheEntry entry2 = new CacheEntry(entry, (List) tags.valueAt(i));
            putResource(entry2);
            changes.addChange(entry2);

            if (debug) {
                Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(entry2.name), tags.valueAt(i));
            }
        }
        notifyChanges(changes);
    }

    /**
     * Single-id form of reuseResources; ids of 0 or below and unknown ids are ignored.
     */
    public void reuseResource(long id, List<String> tags, String logHeader) {
        if (id <= 0)
            return;
        CacheEntry entry = (CacheEntry) resources.get(id);
        if (entry == null)
            return;
        CacheChange changes = new CacheChange();

        entry = new CacheEntry(entry, tags);
        putResource(entry);
        changes.addChange(entry);

        if (debug) {
            Logger2.verboseFormat(TAGGED, "%s~ ============ %s ==============", TAG, logHeader);
            Logger2.verboseFormat(TAGGED, "%s~ %s - %s", TAG, CommonUtils.lastChars(entry.name), tags);
        }
        notifyChanges(changes);
    }

    /**
     * Reads the listener once into a local and calls onChange directly on the current thread;
     * empty batches are dropped.
     */
    private void notifyChanges(CacheChange changes) {
        if (changes == null || !changes.hasChanges())
            return;
        CacheListener l = this.listener;
        if (l != null) {
            l.onChange(changes);
        }
    }

    /**
     * Unpacks QueryArgs in the order query binds them and runs queryLocked on the executor.
     */
    private static final SyncMethod queryCacheTask = new SyncMethod(CacheHelper.class, "queryCacheInner") {
        @Override
        public Object invoke(Object o, EventArgs args) {
            return call((CacheHelper) o, (QueryArgs) args);
        }

        public Void call(CacheHelper instance, QueryArgs args) {
            queryCache(instance, (String) args.first, (List<String>) args.second, args.third, (Callback) args.fourth, (TaskExecutor) args.fifth);
            return null;
        }
    };


    private static void queryCache(CacheHelper instance, String taggedName, List<String> tags, Object callbackArgs, Callback callback, TaskExecutor callbackExecutor) {
        instance.queryLocked(taggedName, tags, callbackArgs, callback, callbackExecutor);
    }

    public static abstract class CacheListener {
        protected static final AsyncMethod listenerTask = new AsyncMethod(CacheListener.class, "onCacheChange") {
            @Override
            public Object invoke(Object o, EventArgs args) {
                return call((CacheListener) o, (DataEventArgs) args);
            }

            public Void call(CacheListener instance, DataEventArgs args) {
                instance.onChange((CacheChange) args.data);
                return null;
            }
        };

        /**
         * Captured from TaskExecutor.current() when the listener object is constructed.
         */
        private final TaskExecutor executor = TaskExecutor.current();

        protected abstract void onChange(CacheChange changes);
    }

    /**
     * Registration runs on the executor; only one listener is kept, so a later call replaces the
     * earlier one.
     */
    public void addListener(CacheListener listener) {
        executor.post(TaskFactory.bindArg(didSetupTask, this, listener));
    }

    private static final AsyncMethod didSetupTask = new AsyncMethod(CacheHelper.class, "didSetupListener") {
        @Override
        public Object invoke(Object o, EventArgs args) {
            return call((CacheHelper) o, (DataEventArgs) args);
        }

        public Void call(CacheHelper instance, DataEventArgs args) {
            applyListener(instance, (CacheListener) args.data);
            return null;
        }
    };

    private static void applyListener(CacheHelper instance, CacheListener listener) {
        instance.setListener(listener);
    }

    /**
     * Replays the whole current index to a new listener as added entries so it starts in step; an
     * empty index sends nothing because fromResources returns null.
     */
    private void setListener(CacheListener listener) {
        this.listener = listener;
        if (listener == null)
            return;
        CacheChange changes = CacheChange.fromResources(resources);
        if (changes == null)
            return;
        listener.onChange(changes);
    }

    /**
     * A resource is valid only when it is enabled and has a non-empty path to an existing file
     * whose length equals fileSize and whose leading-bytes MD5 equals the stored md5 string
     * exactly.
     */
    private boolean isResourceValid(ResourceInfo resource) {
        if (resource == null || TextUtils.isEmpty(resource.filePath) || !resource.enabled) {
            return false;
        }
        File storedFile = new File(resource.filePath);
        if (!storedFile.exists() || storedFile.length() != resource.fileSize) {
            return false;
        }
        String md5 = computeMd5(resource.filePath);
        if (md5 == null || !md5.equals(resource.md5))
            return false;
        return true;
    }

    // Only the first MD5_BUFFER_SIZE bytes of the file are hashed.
    private String computeMd5(String filePath) {
        // The digest is created on first use; a missing MD5 algorithm becomes an Error.
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new Error(e);
            }
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(filePath);
            int bytesRead = 0;
            // Reads until the buffer is full or read returns 0 or -1; short reads continue at the
            // new offset. An empty file leaves bytesRead at 0 and gives a null result, so it never
            // validates.
            while (true) {
                int numRead = input.read(buffer, bytesRead, buffer.length - bytesRead);
                if (numRead > 0) {
                    bytesRead += numRead;
                    if (bytesRead == buffer.length)
                        break;
                    else if (bytesRead > buffer.length)
                        throw new RuntimeException("offset > max : " + bytesRead);
                } else {
                    break;
                }
            }
            if (bytesRead <= 0)
                return null;
            digest.reset();
            digest.update(buffer, 0, bytesRead);
            return CommonUtils.toHex(digest.digest());

        } catch (IOException ex) {
            return null;
        } finally {
            IoUtils.closeQuietly(input);
        }

    }

    /**
     * Picks the first entry under taggedName whose tags match, so list order decides between
     * candidates; with no match it sends callback.defaultResult(). The callback is posted exactly
     * once either way.
     */
    private void queryLocked(String taggedName, List<String> tags, Object callbackArgs, Callback callback, TaskExecutor callbackExecutor) {
        List typedList = (List) typeIndex.get(taggedName);
        if (typedList != null && !typedList.isEmpty()) {
            for (Object o : typedList) {
                CacheEntry e = (CacheEntry) o;
                if (e.matchesTags(tags)) {
                    callback.setResult(e, callbackArgs);
                    callbackExecutor.post(callback);
                    return;
                }
            }
        }
        callback.setResult(callback.defaultResult(), callbackArgs);
        callbackExecutor.post(callback);
    }

    /**
     * Batch handed to the listener; in this class added holds new or retagged entries and updated
     * holds removed ones, and either list may be null.
     */
    public static final class CacheChange {
        public List<CacheEntry> added;
        public List<CacheEntry> updated;

        /**
         * Returns null rather than an empty change for a missing or empty map.
         */
        public static CacheChange fromResources(LongSparseMap resources) {
            if (resources == null || resources.size() == 0)
                return null;
            CacheChange c = new CacheChange();
            c.added = new ArrayList(resources.size());
            int size = resources.size();
            for (int i = 0; i < size; i++) {
                c.added.add((CacheEntry) resources.valueAt(i));
            }
            return c;
        }

        /**
         * Replaces an earlier entry with the same id instead of appending, so repeated changes to
         * one id report only the latest; addAdded does no such check.
         */
        public void addChange(CacheEntry data) {
            if (data == null)
                return;
            if (added == null) {
                added = new ArrayList();
            }
            for (int i = 0, size = added.size(); i < size; i++) {
                CacheEntry old = added.get(i);
                if (data.id == old.id) {
                    added.set(i, data);
                    return;
                }
            }
            added.add(data);
        }

        public void addAdded(CacheEntry data) {
            if (data == null)
                return;
            if (added == null) {
                added = new ArrayList();
            }
            added.add(data);
        }

        public void addUpdated(CacheEntry data) {
            if (data == null)
                return;
            if (updated == null) {
                updated = new ArrayList();
            }
            updated.add(data);
        }

        /**
         * True when either list holds at least one entry.
         */
        public boolean hasChanges() {
            return (updated != null && !updated.isEmpty()) || (added != null && !added.isEmpty());
        }
    }
}
