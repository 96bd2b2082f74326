/*
 * Keeps the list of storage devices used for the offline cache, and frees space on them by
 * deleting, moving and de-duplicating cached resource files. It keeps the database records and
 * CacheHelper in step with those changes. Free space on a device is its left space, minus its
 * reserved minimum, minus the bytes still expected by files being written; those pending writes
 * are tracked per storage type in usingResources. setResources installs the devices and starts a
 * check that repeats every minute, running a full bigTrim at most every two hours and otherwise
 * trimming only devices with no free space. trimForSpace and trimById serve callers needing a
 * given number of bytes, and every path goes through trimWithLog and trimToSize, which escalate
 * through trim levels.
 */
package app.cache2;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dorsazo.player.base.app.AppContext;
import app.cache3.CacheHelper;
import collection.LongSparseMap;
import app.core.Logger2;
import app.core.StringUtils;
import app.resource.ResourceInfo;
import app.resource.StorageInfo;
import ashy.earl.common.task.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 缓存资源管理
 */
public class CacheStorageManager {

    private static final String TAG = "cache";
    private static final String TAG_STATE = "StorageState";

    /**
     * Given dropped records through releaseResources, moved records through cacheResource, and the
     * full remaining set at the end of bigTrim.
     */
    private final CacheHelper resourceDeleter;
    /**
     * Supplies the resource records of each storage type and receives deletions and the records of
     * moved resources.
     */
    private final CacheDatabase resourceRepo;
    /**
     * Told of each deleted in-use resource with flag true and each successfully moved resource
     * with flag false; may be null, in which case nothing is notified.
     */
    private ResourceManager.ResourceListener listener;
    /**
     * The StorageInfo entries installed by setResources, walked in list order by scheduleTrim,
     * trimForSpace and bigTrim.
     */
    private List resources = new ArrayList(4);
    /**
     * Orders MoveInfo entries largest file first, so deletes and moves free the most bytes with
     * the fewest files.
     */
    private static final Comparator sizeDescComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            MoveInfo p1 = (MoveInfo) o1;
            MoveInfo p2 = (MoveInfo) o2;
            return Long.compare(p2.size, p1.size);
        }

    };
    /**
     * Orders entries by ascending usingCount, and largest first within equal counts, so resources
     * held by fewer users are moved or deleted before widely used ones.
     */
    private static final Comparator typeSizeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            MoveInfo p1 = (MoveInfo) o1;
            MoveInfo p2 = (MoveInfo) o2;
            final int count1 = p1.resource.usingCount;
            final int count2 = p2.resource.usingCount;
            if (count1 == count2) {
                return Long.compare(p2.size, p1.size);
            } else {
                return count1 - count2;
            }
        }
    };
    /**
     * 可用和可释放空间越大的存储设备越前面
     */
    private static final Comparator usageComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            SizeInfo p1 = (SizeInfo) o1;
            SizeInfo p2 = (SizeInfo) o2;
            // Example: a device with 100 MB free and 300 MB reclaimable (400) sorts before one
            // with 350 MB free and nothing reclaimable.
            return Long.compare(p2.freeSize + p2.movedSize, p1.freeSize + p1.movedSize);
        }

    };

    /**
     * Maps storage type to a LongSparseMap from resourceId to ResourceFile for files being
     * written; these entries are skipped by the trims, and their missing bytes are subtracted from
     * free space. Rebuilt in setResources.
     */
    private SparseArray usingResources = new SparseArray();
    /**
     * elapsedRealtime of the last bigTrim; 0 makes the next scheduleTrim run one.
     */
    private long lastTrimTime = 0;
    /**
     * The pending one-minute recheck, cancelled before a new one is posted so only one chain stays
     * queued.
     */
    private Task trimTask;

    public CacheStorageManager(CacheDatabase resourceRepo, CacheHelper resourceDeleter) {
        this.resourceRepo = resourceRepo;
        this.resourceDeleter = resourceDeleter;
    }

    /**
     * Scratch record with two uses. In trimForSpace, freeSize is the device's free space and
     * movedSize the bytes of its files not reserved by a pending write. In move planning, freeSize
     * is a target's free space and movedSize the bytes already assigned to it. resourceList caches
     * that device's records.
     */
    private static class SizeInfo {
        StorageInfo storage;
        List resourceList;
        long freeSize;
        long movedSize;
    }

    /**
     * Reservation for a file being written: totalSize is the expected final size, so totalSize
     * minus the current length of file is space still to be consumed.
     */
    private class ResourceFile {
        long resourceId;
        long totalSize;
        public File file;
    }


    /**
     * A candidate for moving or deleting: one resource record plus its file on disk.
     */
    public static final class MoveInfo {
        public final ResourceInfo resource;
        public final File/*now file*/ file;
        /**
         * Read from file.length() at construction, so a missing file counts as 0 bytes and later
         * growth is not seen.
         */
        public final long size;

        // for internal
        StorageInfo moveTo;

        public MoveInfo(ResourceInfo resource, File file) {
            this.resource = resource;
            this.file = file;
            size = file.length();
        }

        /**
         * Entries match only when resource, file, size and moveTo all match; since moveTo is
         * mutable and part of hashCode, an entry's hash changes while it is planned, so these
         * objects are kept in lists rather than hash sets.
         */
        @Override
        public boolean equals(Object o1) {
            if (this == o1) {
                return true;
            }
            if (o1 == null || getClass() != o1.getClass()) {
                return false;
            }
            MoveInfo moveInfo = (MoveInfo) o1;
            return size == moveInfo.size && resource.equals(moveInfo.resource) && file.equals(moveInfo.file) && Objects.equals(moveTo, moveInfo.moveTo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(resource, file, size, moveTo);
        }

        @Override
        public String toString() {
            return "MoveInfo{" +
                    "resource=" + resource +
                    ", file=" + file +
                    ", size=" + size +
                    ", moveTo=" + moveTo +
                    '}';
        }
    }



    /**
     * Log label for the trimLevel argument; the numbers follow the list documented on trimWithLog.
     */
    private static String describeTrimLevel(int level) {
        switch (level) {
            case 1: return "clear-non-usable";
            case 2: return "move-reusable";
            case 3: return "delete-reusable";
            case 4: return "move-using";
            case 5: return "delete-using";
            default: return "unknow-" + level;
        }
    }

    /**
     * Runs one trim pass and then posts itself again one minute later, so the check keeps
     * repeating after setResources. When no device is installed it returns before posting, which
     * ends the chain until setResources runs again.
     */
    private void scheduleTrim() {
        if (resources.isEmpty()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Two hours in milliseconds. A big trim runs when lastTrimTime is 0 or more than this has
        // passed, e.g. last at 10 000 ms and now at 7 210 001 ms gives 7 200 001, so it runs.
        final long trimMinInterval = 2 * 60 * 60 * 1000L;
        // trim all
        if (lastTrimTime == 0 || now - lastTrimTime > trimMinInterval) {
            lastTrimTime = now;
            bigTrim(resources);
            Logger2.errorFormat(TAG, "%s~ trimStorage[big-trim] use time %d ms",
                    TAG_STATE, SystemClock.elapsedRealtime() - now);
        } else {
            // check each storage
            List list = this.resources;
            // Between big trims, only devices whose free size is 0 or negative are trimmed, each
            // with a target of just above zero.
            for (int i = 0, size = list.size(); i < size; ++i) {
                StorageInfo info = (StorageInfo)list.get(i);
                if (getFreeSize(info) > 0) {
                    continue;
                }
                trimOneStorage(info);
            }
        }
        // 1min check
        if (trimTask != null) {
            trimTask.cancel();
        }
        // The earlier task is cancelled first so that reaching this method through setResources
        // doesn't leave two recheck chains.
        trimTask = AppContext.getInstance().postDelayed(new Task() {
            @Override
            public void run() {
                scheduleTrim();
            }
        }, 60 * 1000L);
    }

    /**
     * Trims one device at level 4, so in-use files may be moved but never deleted, until its free
     * size is above 0; every other installed device can receive moves.
     */
    private void trimOneStorage(StorageInfo info) {
        if (info == null) {
            return;
        }
        trimWithLog(resourceRepo.getResourcesByStorageType(info.type), info, 0, 4, otherResources(info), "trimStorage");
    }

    /**
     * 从多个存储设备上释放一些空间出来
     * @param needSize
     * @return
     */
    StorageInfo trimForSpace(final long needSize, String reason) {
        // Returns null when no device is installed. The first device in list order that already
        // has more than needSize free is returned at once, without trimming anything.
        if (resources.isEmpty()) {
            return null;
        }
        // 可用和可释放空间越大的存储设备越前面
        List sizeInfos = new ArrayList<>();
        for (int i = 0, size = this.resources.size(); i < size; ++i) {
            StorageInfo info = (StorageInfo) this.resources.get(i);
            final long freeSize = getFreeSize(info);
            if (freeSize > needSize) {
                return info;
            }
            List tryResources = resourceRepo.getResourcesByStorageType(info.type);
            // Bytes of distinct files on this device that no pending write reserves; used only to
            // rank devices.
            final long moveSize = calcUnusedSize(tryResources, info);
            SizeInfo sizeInfo = new SizeInfo();
            sizeInfo.storage = info;
            sizeInfo.resourceList = tryResources;
            sizeInfo.freeSize = freeSize;
            sizeInfo.movedSize = moveSize;
            sizeInfos.add(sizeInfo);
        }
        // Devices are tried largest free plus reclaimable first, each with a level 4 trim using
        // the others as move targets; the first that reaches needSize is returned, otherwise null.
        Collections.sort(sizeInfos, usageComparator);

        for (int i = 0, size = sizeInfos.size(); i < size; ++i) {
            SizeInfo sizeInfo = (SizeInfo) sizeInfos.get(i);
            StorageInfo storage = sizeInfo.storage;
            if (trimWithLog(sizeInfo.resourceList, storage, needSize, 4, otherResources(storage), reason)) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Trims the installed device whose type equals storageType at level 4; false when none matches
     * or needSize isn't reached.
     */
    boolean trimById(int storageType, long needSize, String reason) {
        StorageInfo info = findResourceById(storageType);
        if (info == null) {
            return false;
        }
        return trimWithLog(resourceRepo.getResourcesByStorageType(info.type), info, needSize, 4, otherResources(info), reason);
    }

    /**
     * Copy of the device list without info, used as move targets, so the shared list isn't
     * changed.
     */
    private List otherResources(StorageInfo info) {
        List list = new ArrayList(resources);
        list.remove(info);
        return list;
    }

    /**
     *
     * @param reason for log
     * @param trimLevel how trim
     *                  1. clear not usable resource
     *                  2. move reusable resource
     *                  3. delete reusable resource
     *                  4. move using resource
     *                  5. delete using resource
     *
     */
    private boolean trimWithLog(List tryResources, StorageInfo info, final long needSize, int trimLevel, List otherResources, final String reason) {
        if (info == null) {
            return false;
        }
        // Free size is measured before and after trimToSize; timing and sizes are logged only when
        // debug logging is enabled for the cache tag, and the result passes through unchanged.
        final long now = SystemClock.elapsedRealtime();
        final long beforeSize = getFreeSize(info);
        boolean ok = trimToSize(tryResources, info, needSize, trimLevel, otherResources);
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            final long leftSize = getFreeSize(info);
            if (ok) {
                Logger2.debugFormat(TAG_STATE, "%s~ trimStorage[%s](%s)(%s) succeed, needSize:%s, left: %s -> %s, use %d ms",
                            TAG_STATE, StorageInfo.typeToString(info.type), reason, describeTrimLevel(trimLevel),
                            StringUtils.formatSize(needSize), StringUtils.formatSize(beforeSize), StringUtils.formatSize(leftSize),
                            SystemClock.elapsedRealtime() - now);
            } else {
                Logger2.warnFormat(TAG_STATE, "%s~ trimStorage[%s](%s)(%s) failed, needSize:%s, left: %s -> %s, use %d ms",
                            TAG_STATE, StorageInfo.typeToString(info.type), reason, describeTrimLevel(trimLevel),
                            StringUtils.formatSize(needSize), StringUtils.formatSize(beforeSize), StringUtils.formatSize(leftSize),
                            SystemClock.elapsedRealtime() - now);
            }
        }
        return ok;
    }

    /**
     * 按清理级别逐步释放存储设备上的空间
     */
    private boolean trimToSize(List resources, StorageInfo info, final long needSize, int trimLevel, List otherStorages) {
        // Success means free size strictly above needSize. Below level 5 this is checked before
        // any work; at level 5 the early checks are skipped, so unrecorded and non-usable files
        // are always cleared first.
        if (info == null) {
            return false;
        }
        long left = getFreeSize(info);
        if (trimLevel < 5 && left > needSize) {
            return true;
        }
        // Deletes files in the offline folder that no record in resources names, before the
        // records are sorted into groups.
        clearNotRecordFiles(resources, info);
        left = getFreeSize(info);
        if (trimLevel < 5 && left > needSize) {
            return true;
        }
        if (trimLevel >= 1 && !resources.isEmpty()) {
            // Entries reserved by a pending write are skipped entirely: never moved, deleted or
            // counted in the sizes below.
            LongSparseMap using = (LongSparseMap) usingResources.get(info.type);
            List reusableList = new ArrayList();
            List usingList = new ArrayList();
            List nonUsableList = new ArrayList();
            Set usingFiles = new HashSet();
            long reusableSize = 0;
            long usingSize = 0;
            // Sorts each record into one group: no path, or usingCount 0 and no tag, goes to
            // non-usable; usingCount above 0 goes to using; a tag goes to reusable. The files of
            // using entries are collected to protect files that other records share with them.
            for (Iterator iter = resources.iterator(); iter.hasNext();) {
                ResourceInfo ri = (ResourceInfo) iter.next();
                if (using.get(ri.resourceId) != null) {
                    continue;
                }
                String path = ri.filePath;
                if (path == null) {
                    nonUsableList.add(new MoveInfo(ri, StorageManager.newFile("")));
                    continue;
                }
                File file = StorageManager.newFile(path);
                MoveInfo m = new MoveInfo(ri, file);
                if (ri.usingCount > 0) {
                    usingSize += m.size;
                    usingList.add(m);
                    usingFiles.add(m.file);
                    continue;
                }
                if (!TextUtils.isEmpty(ri.tag)) {
                    reusableSize += m.size;
                    reusableList.add(m);
                    continue;
                }
                nonUsableList.add(m);
            }
            // Non-usable records are removed at every level; their files are deleted unless an
            // in-use record shares them.
            clearNonUsable(resources, nonUsableList, usingFiles);
            left = getFreeSize(info);
            if (left > needSize) {
                return true;
            }
            // Example at level 4 with 100 MB left, needSize 500 MB, 300 MB reusable and 200 MB in
            // use: 400 is not over 500, so this branch is skipped. 600 passes the next test, so
            // reusable files are moved and deleted without limit, then in-use files are moved, but
            // never deleted at level 4.
            if (reusableSize + left > needSize) {
                if (trimLevel < 2) {
                    return false;
                }
                // The strict move does nothing unless the planned moves alone can reach needSize.
                if (tryMoveReusable(resources, info, reusableList, otherStorages, needSize, usingFiles, false)) {
                    return true;
                }
                if (trimLevel < 3) {
                    return false;
                }
                // Level 3 and up moves whatever fits, then deletes reusable files; the strict
                // delete still gives up when deleting every unshared reusable file falls short.
                tryMoveReusable(resources, info, reusableList, otherStorages, needSize, usingFiles, true);
                if (tryDeleteReusable(resources, reusableList, info, needSize, usingFiles, false)) {
                    return true;
                }
            }
            if (reusableSize + usingSize + left > needSize) {
                if (trimLevel < 4) {
                    return false;
                }
                // Neither call checks the total first, so from level 4 on reusable files are moved
                // or deleted until the space is reached, before any in-use file is touched.
                tryMoveReusable(resources, info, reusableList, otherStorages, needSize, usingFiles, true);
                tryDeleteReusable(resources, reusableList, info, needSize, usingFiles, true);
                if (tryMoveUsing(resources, usingList, otherStorages, info, needSize, false)) {
                    return true;
                }
                if (trimLevel < 5) {
                    return false;
                }
                // Level 5 only: move what fits, then delete in-use files.
                tryMoveUsing(resources, usingList, otherStorages, info, needSize, true);
                if (tryDeleteUsing(resources, usingList, info, needSize)) {
                    return true;
                }
            }
            // Reached when even all groups together can't cover needSize; level 5 still moves and
            // deletes what it can, but the result stays false.
            if (trimLevel < 5) {
                return false;
            }
            tryMoveReusable(resources, info, reusableList, otherStorages, needSize, usingFiles, true);
            tryDeleteReusable(resources, reusableList, info, needSize, usingFiles, true);
            tryMoveUsing(resources, usingList, otherStorages, info, needSize, true);
        }
        return false;
    }

    /**
     * 删除列表中的缓存文件，直到空出所需空间
     */
    private boolean tryDeleteUsing(List resources, List usingList, StorageInfo storage, final long needSize) {
        if (usingList.isEmpty()) {
            return false;
        }
        // Least-used and larger files go first. Records are removed even when File.delete fails,
        // and the listener hears about each one with flag true.
        Collections.sort(usingList, typeSizeComparator);
        List deleted = new ArrayList(usingList.size());
        List deletedResources = new ArrayList(usingList.size());
        boolean ok = false;
        for (Iterator iter = usingList.iterator(); iter.hasNext(); ) {
            MoveInfo m = (MoveInfo) iter.next();
            deleted.add(m);
            deletedResources.add(m.resource);
            if (m.file.delete()) {
                Logger2.debugFormat(TAG, "%s~ tryDeleteUsing delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            } else {
                Logger2.errorFormat(TAG, "%s~ tryDeleteUsing can't delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            }
            if (listener != null) {
                listener.notifyResourceUpdate(m.resource, true);
            }
            // Stops after the first file that pushes free size strictly above needSize; entries
            // after it stay in usingList.
            if (getFreeSize(storage) > needSize) {
                ok = true;
                break;
            }
        }
        // Processed records are dropped from the caller's lists, the database and CacheHelper in
        // one batch after the loop.
        resources.removeAll(deletedResources);
        usingList.removeAll(deleted);
        resourceRepo.deleteResources(deletedResources);
        resourceDeleter.releaseResources(deletedResources, "tryDeleteReusable");
        return ok;
    }

    /**
     * 删除可复用的缓存资源，直到空出所需空间
     * @param resources
     * @param taggedList
     * @param resource
     * @param needSize
     * @return
     */
    public boolean tryDeleteReusable(List resources, List taggedList, StorageInfo resource, final long needSize, Set usingFiles, boolean fuzzy) {
        boolean ok = false;
        if (taggedList.isEmpty()) {
            return ok;
        }
        // Largest files are deleted first, so the fewest records are lost for the space gained.
        Collections.sort(taggedList, sizeDescComparator);
        List deleted = new ArrayList(taggedList.size());
        List deletedResources = new ArrayList(taggedList.size());
        final long left = getFreeSize(resource);

        // not fuzzy: give up when deleting all unused reusable files can't free enough
        if (!fuzzy) {
            long canReusedFree = 0;

            for (Iterator iter = taggedList.iterator(); iter.hasNext();) {
                MoveInfo m = (MoveInfo) iter.next();
                // Entries whose file an in-use record also uses are dropped as records only, even
                // when the method then gives up; their files stay on disk.
                if (usingFiles.contains(m.file)) {
                    deleted.add(m);
                    deletedResources.add(m.resource);
                } else {
                    canReusedFree += m.size;
                }
            }
            // Example: 100 MB left, unshared files of 150 MB and 200 MB, needSize 500 MB: 450 is
            // below 500, so nothing is deleted and false is returned.
            if (left + canReusedFree < needSize) {
                resources.removeAll(deletedResources);
                taggedList.removeAll(deleted);
                resourceRepo.deleteResources(deletedResources);
                resourceDeleter.releaseResources(deletedResources, "tryDeleteReusable");
                resetMoveTargets(taggedList);
                return ok;
            }
        }

        // Every visited entry loses its record; shared files stay on disk, others are deleted
        // until free size exceeds needSize.
        for (Iterator iter = taggedList.iterator(); iter.hasNext(); ) {
            MoveInfo m = (MoveInfo) iter.next();
            deleted.add(m);
            deletedResources.add(m.resource);
            if (usingFiles.contains(m.file)) {
                continue;
            }
            boolean delOk = m.file.delete();
            if (delOk) {
                Logger2.debugFormat(TAG, "%s~ tryDeleteReusable delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            } else {
                Logger2.errorFormat(TAG, "%s~ tryDeleteReusable can't delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            }
            if (getFreeSize(resource) > needSize) {
                ok = true;
                break;
            }
        }

        resources.removeAll(deletedResources);
        taggedList.removeAll(deleted);
        resourceRepo.deleteResources(deletedResources);
        resourceDeleter.releaseResources(deletedResources, "tryDeleteReusable");
        return ok;
    }

    /**
     * 尝试将标记不为空的复用资源移动到其他存储设备
     */
    public boolean tryMoveReusable(List resources, StorageInfo resource, List taggedList, List otherStorages, final long needSize, Set usingFiles, boolean fuzzy) {
        if (taggedList.isEmpty()) {
            return false;
        }
        // 降序排序
        Collections.sort(taggedList, sizeDescComparator);

        // Read once before any move and used for both checks below, so it does not include space
        // freed in this call.
        final long left = getFreeSize(resource);
        List deleted = new ArrayList(taggedList.size());
        List deletedResources = new ArrayList(taggedList.size());
        // Planning state per target device, created on first use with that device's current free
        // size.
        HashMap sizeInfos = new HashMap<>();

        //以十足概率搬移
        long plans = 0;
        // First-fit plan: each unshared entry goes to the first other device whose free size stays
        // strictly above its planned bytes plus this file. Example: target free 400 MB and files
        // of 300, 200 and 50 MB: 300 fits, 200 fails (400 > 500 is false), 50 fits (400 > 350), so
        // 350 MB is planned.
        for (Iterator iter = taggedList.iterator(); iter.hasNext(); ) {
            MoveInfo m = (MoveInfo) iter.next();

            if (usingFiles.contains(m.file)) {//if is using, remove
                deleted.add(m);
                deletedResources.add(m.resource);
                continue;
            }

            // find a storage to move
            for (Iterator it2 = otherStorages.iterator(); it2.hasNext();) {
                StorageInfo s = (StorageInfo) it2.next();
                SizeInfo si = (SizeInfo) sizeInfos.get(s);
                if (si == null) {
                    si = new SizeInfo();
                    si.freeSize = getFreeSize(s);
                    sizeInfos.put(s, si);
                }
                if (si.freeSize > si.movedSize + m.size) {
                    si.movedSize += m.size;
                    m.moveTo = s;
                    plans += m.size;
                    break;
                }
            }

        }
        // Entries sharing a file with an in-use record are dropped from the lists, the database
        // and CacheHelper before any move; their files stay.
        if (!deleted.isEmpty()) {
            taggedList.removeAll(deleted);
            resources.removeAll(deletedResources);
            resourceRepo.deleteResources(deletedResources);
            resourceDeleter.releaseResources(deletedResources, "move-resource");
        }

        // Enough space was already free before this call, so nothing is moved.
        if (left >= needSize) {
            return true;
        }
        // Strict mode refuses when every planned move together still falls short; fuzzy mode moves
        // what was planned anyway.
        if (left + plans < needSize && !fuzzy) {// no space, these can't do anything
            resetMoveTargets(taggedList);
            return false;
        }
        // do move

        boolean ok = false;
        // Each planned entry leaves the lists whether or not its move succeeds; on success the new
        // record is saved and handed to CacheHelper. Moving stops once free size reaches needSize,
        // using >= where the delete methods use >.
        for (Iterator iter = taggedList.iterator(); iter.hasNext(); ) {
            MoveInfo m = (MoveInfo) iter.next();
            if (m.moveTo == null) {
                continue;
            }
            deleted.add(m);
            deletedResources.add(m.resource);
            final ResourceInfo r = moveResource(m, "tryMoveReusable");

            if (r != null) {
                resourceRepo.addOrUpdateResource(r);
                resourceDeleter.cacheResource(r, "move-resource");

                if (listener != null) {
                    listener.notifyResourceUpdate(r, false);
                }
            }

            if (getFreeSize(resource) >= needSize) {
                ok = true;
                break;
            }
        }
        taggedList.removeAll(deleted);
        resources.removeAll(deletedResources);
        resetMoveTargets(taggedList);
        return ok;
    }

    /**
     * Moves in-use files, least-used and largest first, until storageRes has more than needSize
     * free. The first plan is first-fit. If it falls short, a second plan trims each candidate
     * target at level 3 with no targets of its own, so the target makes room by deleting its own
     * reusable files rather than passing them on.
     */
    public boolean tryMoveUsing(List resources, List usingList, List otherStorages, StorageInfo storageRes, final long needSize, boolean fuzzy) {
        // 降序排序
        Collections.sort(usingList, typeSizeComparator);

        HashMap sizeInfos = new HashMap<>();

        // pre check space if enough
        final long left = getFreeSize(storageRes);
        if (left >= needSize) {
            return true;
        }
        //以十足概率搬移
        long plans = 0;
        for (Iterator iter = usingList.iterator(); iter.hasNext();) {
            MoveInfo m = (MoveInfo) iter.next();
            for (Iterator it2 = otherStorages.iterator(); it2.hasNext();) {
                StorageInfo s = (StorageInfo) it2.next();
                SizeInfo si = (SizeInfo) sizeInfos.get(s);
                if (si == null) {
                    si = new SizeInfo();
                    si.freeSize = getFreeSize(s);
                    sizeInfos.put(s, si);
                }
                if (si.freeSize > si.movedSize + m.size) {
                    si.movedSize += m.size;
                    m.moveTo = s;
                    plans += m.size;
                    break;
                }
            }
            // Planning stops as soon as left plus planned bytes exceed needSize, so only as many
            // files as needed are assigned.
            if (left + plans > needSize) {
                break;
            }
        }
        // The first plan is discarded entirely before the second, trim-based plan starts.
        if (left + plans < needSize) {// need clean old data on each storage
            sizeInfos.clear();
            resetMoveTargets(usingList);
            final List otherResorces = Collections.emptyList();
            long cleanSize = 0;

            for (Iterator iter = usingList.iterator(); iter.hasNext();) {
                MoveInfo m = (MoveInfo) iter.next();
                for (Iterator it2 = otherStorages.iterator(); it2.hasNext();) {
                    StorageInfo s = (StorageInfo) it2.next();
                    SizeInfo si = (SizeInfo) sizeInfos.get(s);
                    if (si == null) {
                        si = new SizeInfo();
                        si.freeSize = getFreeSize(s);
                        sizeInfos.put(s, si);
                    }
                    if (si.resourceList == null) {
                        si.resourceList = resourceRepo.getResourcesByStorageType(s.type);
                    }
                    // The target is asked for room for everything already assigned to it plus this
                    // file; only on success is the file assigned there.
                    final boolean ok = trimWithLog(si.resourceList, s, si.movedSize + m.size, 3, otherResorces, "tryMoveUsing");
                    if (ok) {
                        si.movedSize += m.size;
                        m.moveTo = s;
                        cleanSize += m.size;
                        break;
                    }
                }
                if (left + cleanSize > needSize) {
                    break;
                }
            }

            // Strict mode gives up with targets cleared when even the cleaned space is not enough.
            if (left + cleanSize < needSize && !fuzzy) {
                resetMoveTargets(usingList);
                return false;
            }
        }

        // The move loop works as in tryMoveReusable, but stops only when free size strictly
        // exceeds needSize.
        boolean ok = false;
        List deleted = new ArrayList(usingList.size());
        List deletedResources = new ArrayList(usingList.size());
        //do move
        for (Iterator iter = usingList.iterator(); iter.hasNext(); ) {
            MoveInfo m = (MoveInfo) iter.next();
            if (m.moveTo == null) {
                continue;
            }
            deleted.add(m);
            deletedResources.add(m.resource);
            final ResourceInfo r = moveResource(m, "tryMoveUsing");

            if (r != null) {
                resourceRepo.addOrUpdateResource(r);
                resources.indexOf(m.resource);
                resourceDeleter.cacheResource(r, "move-resource");

                if (listener != null) {
                    listener.notifyResourceUpdate(r, false);
                }
            }

            if (getFreeSize(storageRes) > needSize) {
                ok = true;
                break;
            }
        }
        usingList.removeAll(deleted);
        resources.removeAll(deletedResources);
        resetMoveTargets(usingList);
        return ok;
    }

    /**
     * Clears planned targets so a later planning pass over the same entries starts with none.
     */
    private static void resetMoveTargets(List moveList) {
        for (Iterator iterator = moveList.iterator(); iterator.hasNext();) {
            MoveInfo m = (MoveInfo) iterator.next();
            m.moveTo = null;
        }
    }


    /**
     * Requires move.moveTo to be set. The target path is derived from the resource's url and tag
     * under the target's storeDir. Returns a copy of the record carrying the new storage type and
     * path, or null when replaceFile throws IOException.
     */
    private static ResourceInfo moveResource(MoveInfo move, String reason) {
        final File targetDir = move.moveTo.storeDir;
        final File toFile = StorageManager.offlineDir(targetDir, move.resource.url, move.resource.tag);
        final long now = SystemClock.elapsedRealtime();

        try {
            StorageManager.replaceFile(move.file, toFile);

            // if ok, create new Resource
            final ResourceInfo update = new ResourceInfo.CacheResourceBuilder(move.resource)
                    .storageType(move.moveTo.type)
                    .filePath(toFile.getPath())
                    .build();
            final long end = SystemClock.elapsedRealtime();
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG_STATE, "%s~ %s, %s -> %s %s, use %d ms, url: %s",
                        TAG_STATE, reason, StorageInfo.typeToString(move.resource.storageType),
                        StorageInfo.typeToString(move.moveTo.type), StringUtils.formatSize(move.size),
                        end - now, move.resource.url);
            }
            return update;
        } catch (IOException e) {
            final long end = SystemClock.elapsedRealtime();
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.warnFull(TAG_STATE, e, "%s~ %s failed, %s -> %s %s, use %d ms, url: %s",
                        TAG_STATE, reason, StorageInfo.typeToString(move.resource.storageType),
                        StorageInfo.typeToString(move.moveTo.type), StringUtils.formatSize(move.resource.size),
                        end - now, move.resource.url);
            }
        }
        return null;
    }


    /**
     * 更新使用中资源的大小
     * @param ri
     * @param newSize
     * @return
     */
    boolean updateUsingSize(ResourceInfo ri, long newSize) {
        // Returns false when the storage type isn't installed. Example: totalSize 100 MB with 30
        // MB already written reserves 70 MB, lowering getFreeSize by that amount.
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(ri.storageType);
        if (map == null) {
            return false;
        }
        ResourceFile res = map.get(ri.resourceId);
        if (res != null) {
            res.totalSize = newSize;
        } else {
            res = new ResourceFile();
            res.totalSize = newSize;
            res.resourceId = ri.resourceId;
            // A new reservation uses the record's filePath as given; a later call for the same id
            // only updates totalSize.
            res.file = new File(ri.filePath);
            map.put(ri.resourceId, res);
        }
        return true;
    }

    /**
     * 计算未使用大小
     * @param resources
     * @param storage
     * @return
     */
    private long calcUnusedSize(List resources, StorageInfo storage) {
        // Skips reserved records and records without a path; each distinct File counts once, so
        // records sharing one file add its length only once.
        if (resources.isEmpty()) {
            return 0;
        }
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(storage.type);
        long size = 0;
        Set<File> files = new HashSet();

        for (int i = 0, count = resources.size(); i < count; ++i) {
            ResourceInfo res = (ResourceInfo) resources.get(i);
            if (map.get(res.resourceId) != null) {
                continue;
            }
            if (res.filePath == null) {
                continue;
            }
            File file = StorageManager.newFile(res.filePath);
            if (!files.add(file)) {
                continue;
            }
            size += file.length();
        }
        return size;
    }

    /**
     * 获取使用的空间大小
     */
    private long getUsingSize(int storageType) {
        // Sums expected size minus written length over this type's reservations, clamped at 0, so
        // a file already past its expected size reserves nothing.
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(storageType);
        if (map == null || map.size() == 0) {
            return 0;
        }
        int size = map.size();
        long count = 0;
        for (int i = 0; i < size; ++i) {
            ResourceFile rf = map.valueAt(i);
            long diff = rf.totalSize - rf.file.length();
            if (diff < 0) {
                diff = 0;
            }
            count += diff;
        }
        return count;
    }

    List getResources() {
        return resources;
    }

    /**
     * Finds the device whose type equals the argument and returns its free size, 0 when none
     * matches.
     */
    long getResourceSize(int resourceId) {
        StorageInfo info = findResourceById(resourceId);
        return getFreeSize(info);
    }

    /**
     * Bytes the cache may still use on a device; can be negative. Example: 1000 MB left, 200 MB
     * minimum and 100 MB reserved give 700 MB.
     */
    long getFreeSize(StorageInfo info) {
        return info == null ? 0 : info.getLeftSpace() - info.minLeftSpace - getUsingSize(info.type);
    }

    /**
     * Matches the argument against StorageInfo.type and returns the first match in list order.
     */
    StorageInfo findResourceById(int resourceId) {
        for (Iterator it = resources.iterator(); it.hasNext();) {
            StorageInfo info = (StorageInfo) it.next();
            if (info.type == resourceId) {
                return info;
            }
        }
        return null;
    }

    boolean hasResources() {
        return !resources.isEmpty();
    }


    /**
     * Ids of 0 or below never count as in use.
     */
    boolean isUsing(ResourceInfo ri) {
        if (ri == null || ri.resourceId <= 0) {
            return false;
        }
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(ri.storageType);
        return map != null && map.get(ri.resourceId) != null;
    }

    void printUsingResources(int storageType) {
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(storageType);
        if (map == null || map.isEmpty()) {
            Logger2.error(TAG_STATE, "printUsingResources empty");
            return;
        }
        for (int i = 0, size = map.size(); i < size; i++) {
            ResourceFile rf = map.valueAt(i);
            Logger2.error(TAG_STATE, "  " + rf.resourceId + ": " + rf.file);
        }
    }

    /**
     * Dropping the reservation returns its remaining bytes to getFreeSize and makes the record
     * eligible for trimming again.
     */
    void removeUsing(ResourceInfo _resource) {
        if (_resource == null || _resource.resourceId <= 0) {
            return;
        }
        LongSparseMap<ResourceFile> map = (LongSparseMap)usingResources.get(_resource.storageType);
        if (map == null) {
            return;
        }
        map.remove(_resource.resourceId);
    }


    void setListener(ResourceManager.ResourceListener listener) {
        this.listener = listener;
    }


    /**
     * 已有的"存储模块"
     * @param resources
     */
    void setResources(List resources) {
        // The list is refilled in place, so a list previously returned by getResources sees the
        // new devices.
        this.resources.clear();
        if (resources != null) {
            this.resources.addAll(resources);
        }
        // Existing reservation maps are kept for types still installed, new types get empty maps,
        // and types no longer installed lose their reservations.
        SparseArray newUsingResources = new SparseArray();
        for (Iterator it = this.resources.iterator(); it.hasNext();) {
            StorageInfo info = (StorageInfo) it.next();
            LongSparseMap<ResourceFile> map = (LongSparseMap<ResourceFile>) usingResources.get(info.type);
            if (map == null) {
                map = new LongSparseMap();
            }
            newUsingResources.put(info.type, map);

            // Makes sure the offline folder that clearNotRecordFiles scans exists on each device;
            // a failure is only logged.
            File ilyDir = StorageManager.childFile(info.storeDir, "SignageApp/offline");
            if (!ilyDir.exists() && !ilyDir.mkdirs()) {
                Log.e(TAG_STATE, ilyDir + "can't create, info:" + info);
            }
        }
        usingResources = newUsingResources;
        // after set storage resources, run a trim
        lastTrimTime = 0;
        scheduleTrim();
    }


    /**
     * Each device is trimmed at level 5 with needSize 0. The target list shrinks as the loop
     * advances, so a device can move files only to devices after it: with A, B, C, A may move to B
     * and C, B only to C, and C nowhere.
     */
    private void bigTrim(List storages) {
        List<List<ResourceInfo>> trimedResources = new ArrayList<>(storages.size());
        List usingResourcesList = new ArrayList();

        List others = new ArrayList(storages);
        for (Iterator iter = storages.iterator(); iter.hasNext(); ) {
            StorageInfo s = (StorageInfo) iter.next();
            others.remove(s);
            List tryResources = resourceRepo.getResourcesByStorageType(s.type);
            trimWithLog(tryResources, s, 0, 5, others, "bigTrim");
            // Keeps each device's record list, already reduced in place by trimToSize, for the
            // duplicate pass.
            trimedResources.add(tryResources);
            usingResourcesList.add((LongSparseMap)usingResources.get(s.type));
        }

        clearDuplicate(trimedResources, usingResourcesList);

        List all = new ArrayList();
        for (Iterator iter = trimedResources.iterator(); iter.hasNext();) {
            List resources = (List) iter.next();
            all.addAll(resources);
        }
        // The merged remaining records and their set URIs are handed to CacheHelper.
        LongSparseMap setUrls = resourceRepo.getResourceSetUris(all);
        resourceDeleter.updateResources(all, setUrls);
    }

    /**
     * Walks devices in list order with one URL set shared across all of them: the first unheld
     * record of a URL is kept, and later unheld records with that URL on any device are removed.
     * Records with usingCount above 0 or a reservation are never touched.
     */
    private void clearDuplicate(List trimedResources, List usingResourcesList) {
        if (trimedResources.isEmpty()) {
            return;
        }
        List needDeleteList = new ArrayList();
        HashSet urls = new HashSet();

        for (int i = 0; i < trimedResources.size(); ++i) {
            List resources = (List) trimedResources.get(i);
            if (resources == null || resources.isEmpty()) {
                continue;
            }
            LongSparseMap cache = (LongSparseMap) usingResourcesList.get(i);
            needDeleteList.clear();

            for (Iterator it = resources.iterator(); it.hasNext();) {
                final ResourceInfo ri = (ResourceInfo) it.next();
                if (ri.usingCount > 0 || cache.get(ri.resourceId) != null) {
                    continue;
                }
                // Unheld records whose URL matches isKeepResource are removed here too; the ||
                // short-circuits, so their URL is never added to the set.
                if (isKeepResource(ri) || !urls.add(ri.url)) {
                    // The file itself is deleted only when the record has a path and no in-use
                    // record in the same device list has that path.
                    needDeleteList.add(ri);

                    //delete!
                    if (!hasDuplicateFile(resources, ri) && !TextUtils.isEmpty(ri.filePath)) {
                        File f = new File(ri.filePath);
                        boolean ok = f.exists() && f.delete();
                        if (ok) {
                            Logger2.debugFormat(TAG, "%s~ clearDuplicate delete %s", TAG_STATE, ri);
                        } else {
                            Logger2.errorFormat(TAG, "%s~ clearDuplicate can't delete %s", TAG_STATE, ri);
                        }
                    }
                }
            }
            resources.removeAll(needDeleteList);
            resourceRepo.deleteResources(needDeleteList);
        }
    }


    /**
     * 是否为直播回放快照或原生播放模版的缓存地址
     */
    private boolean isKeepResource(ResourceInfo ri) {
        // True only for URLs containing one of the two fixed path fragments; the null and empty
        // checks after TextUtils.isEmpty never change the result.
        if (ri == null || TextUtils.isEmpty(ri.url)) {
            return false;
        }
        final String url = ri.url;
        if (url == null) {
            return false;
        }
        if (url.isEmpty()) {
            return false;
        }
        if (url.contains("store/download_snap/big_snap-custom-")) {
            return true;
        }
        if (url.contains("store/render_native_play/?template_id=")) {
            return true;
        }
        return false;
    }

    /**
     * Whether there is a resource file
     */
    private boolean hasNoFile(ResourceInfo ri) {
        // True for an empty path, or when the repository's isFilePathUnused reports false for the
        // path; callers then drop the record without deleting the file.
        if (TextUtils.isEmpty(ri.filePath)) {
            return true;
        }
        return !resourceRepo.isFilePathUnused(ri.filePath);
    }

    /**
     * 是否有使用中的资源共用同一个缓存文件
     */
    private boolean hasDuplicateFile(List resources, ResourceInfo ri) {
        // An empty list or empty path returns true, which makes the caller skip deletion;
        // otherwise true only when an in-use record in the list has the same path.
        if (resources.isEmpty() || TextUtils.isEmpty(ri.filePath)) {
            return true;
        }
        for (int i = 0, size = resources.size(); i < size; ++i) {
            ResourceInfo r = (ResourceInfo) resources.get(i);
            // Compared as strings, so two spellings of the same file path don't match.
            if (ri.filePath != null && ri.filePath.equals(r.filePath) && r.usingCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缓存无效,使用量为0,直接删除
     * @param ri
     * @return
     */
    boolean clearNonUsableResource(ResourceInfo ri) {
        // Returns false and changes nothing for null, for held records, and for records flagged
        // keep with a tag unless their URL matches isKeepResource. Otherwise returns true,
        // deleting the file unless hasNoFile says not to; a failed delete still returns true. The
        // database record is not touched here.
        if (ri == null) {
            return false;
        }

        LongSparseMap<ResourceFile> cache = (LongSparseMap) usingResources.get(ri.storageType);
        //hold by app
        if (ri.usingCount > 0 || (cache != null && cache.get(ri.resourceId) != null)) {
            return false;
        }
        if (ri.keep && ri.tag != null && !isKeepResource(ri)) {
            return false;
        }
        boolean removed = false;
        if (hasNoFile(ri)) {
            removed = true;
        } else {
            // delete file
            if (!TextUtils.isEmpty(ri.filePath)) {
                File f = new File(ri.filePath);
                boolean ok = f.exists() && f.delete();
                if (ok) {
                    Logger2.debugFormat(TAG, "%s~ clearNonUsableResource delete %s", TAG_STATE, ri);
                } else {
                    Logger2.errorFormat(TAG, "%s~ clearNonUsableResource can't delete %s", TAG_STATE, ri);
                }
            }
            removed = true;
        }
        return removed;
    }

    /**
     * Applies clearNonUsableResource's rules to a list: held and kept records stay in resources,
     * which is rewritten in place, and every other record is appended to removed.
     */
    void clearNonUsableResources(List resources, List removed) {
        if (resources == null || resources.isEmpty()) {
            return;
        }
        // 保留的缓存文件

        List keepedList = new ArrayList();
        for (Iterator it = resources.iterator(); it.hasNext();) {
            ResourceInfo ri = (ResourceInfo) it.next();
            LongSparseMap<ResourceFile> cache = (LongSparseMap) usingResources.get(ri.storageType);
            //hold by app
            if (ri.usingCount > 0 || (cache != null && cache.get(ri.resourceId) != null)) {
                keepedList.add(ri);
                continue;
            }
            if (ri.keep && ri.tag != null && !isKeepResource(ri)) {
                keepedList.add(ri);
                continue;
            }
            boolean remove = false;
            if (hasNoFile(ri)) {
                remove = true;
            } else {
                // delete file
                if (!TextUtils.isEmpty(ri.filePath)) {
                    File f = new File(ri.filePath);
                    boolean ok = f.exists() && f.delete();
                    if (ok) {
                        Logger2.debugFormat(TAG, "%s~ clearNonUsableResources delete %s", TAG_STATE, ri);
                    } else {
                        Logger2.errorFormat(TAG, "%s~ clearNonUsableResources can't delete %s", TAG_STATE, ri);
                    }
                }
                remove = true;
            }
            if (remove) {
                removed.add(ri);
            }
        }
        resources.clear();
        resources.addAll(keepedList);
    }

    /**
     * 删除不可用资源的缓存文件(正在使用的文件除外)，并移除其记录
     */
    public void clearNonUsable(List resources, List nonUsableList, Set usingFiles) {
        // Every entry loses its record; its file is deleted unless an in-use record uses the same
        // file. nonUsableList is emptied afterwards.
        List removed = new ArrayList(nonUsableList.size());
        for (Iterator iter = nonUsableList.iterator(); iter.hasNext();) {
            MoveInfo m = (MoveInfo) iter.next();
            removed.add(m.resource);
            if (usingFiles.contains(m.file)) {
                continue;
            }
            if (m.file.delete()) {
                Logger2.debugFormat(TAG, "%s~ clearNonUsable delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            } else {
                Logger2.errorFormat(TAG, "%s~ clearNonUsable can't delete[%s] %s", TAG_STATE, StringUtils.formatSize(m.size), m.resource);
            }
        }
        nonUsableList.clear();
        resources.removeAll(removed);
        resourceRepo.deleteResources(removed);
        resourceDeleter.releaseResources(removed, "clearNonUsable");
    }


    /**
     * 清除文件但未产生记录的缓存文件(将上次缓存未记录到的文件删除)
     * @param resources
     * @param si
     */
    public void clearNotRecordFiles(List resources, StorageInfo si) {
        if (si == null) {
            return;
        }
        // Only file names are compared: any record whose path ends in the same name protects the
        // file, wherever that path points. With resources null or empty, every entry in the folder
        // is deleted.
        File ilyOfflineDir = StorageManager.childFile(si.storeDir, "SignageApp/offline");
        String[] fileNames = ilyOfflineDir.list();

        // 记录缓存的文件(不存在，则表示已删除)
        Set recordedFiles = new HashSet();
        if (resources != null) {
            for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
                ResourceInfo resource = (ResourceInfo) iterator.next();
                if (resource.filePath == null || resource.filePath.isEmpty()) {
                    continue;
                }
                int index = resource.filePath.lastIndexOf('/');
                if (index < 0) {
                    continue;
                }
                recordedFiles.add(resource.filePath.substring(index + 1));
            }
        }
        // A missing folder or a failed listing gives null, and nothing is deleted.
        if (fileNames == null) {
            return;
        }
        // 未记录到数据库中的文件删除
        for (int i = 0, size = fileNames.length; i < size; ++i) {
            String fileName = fileNames[i];
            if (!recordedFiles.contains(fileName)) {
                //得到文件后的名称的文件绝对路径
                File file = StorageManager.childFile(ilyOfflineDir, fileName);
                // The size is read before deleting so the log can report it.
                long size2 = file.length();
                boolean ok = file.exists() && file.delete();
                if (ok) {
                    Logger2.debugFormat(TAG, "%s~ clearNotRecordFiles delete[%s]: %s", TAG_STATE, StringUtils.formatSize(size2), file);
                } else {
                    Logger2.errorFormat(TAG, "%s~ clearNotRecordFiles can't delete[%s]: %s", TAG_STATE, StringUtils.formatSize(size2), file);
                }
            }
        }
    }

}
