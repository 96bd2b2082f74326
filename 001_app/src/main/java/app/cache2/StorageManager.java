/*
 * Finds the storage locations the app may use: the app's internal files directory, the primary
 * external storage, SD-card and USB directories under roots found at class load, and writable
 * mount points read from /proc/mounts. The scan is posted to a task executor with a delay, and it
 * is rescheduled whenever a media mount or removal broadcast arrives. The result, filtered to
 * enabled entries, is handed back through a callback. That callback replaces the cached list,
 * notifies change listeners only when the list differs, and marks the module initialised. Callers
 * read the cached list through getStorageList, which always reads it on the main thread.
 */
package app.cache2;

import android.util.Log;
import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;
import device.DeviceCheck;
import app.monitor.CommonUtils;
import app.resource.StorageInfo;
import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.GrantPermissionModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理器用于提供可用的存储（决策）
 */
public class StorageManager extends AppBase {

    /**
     * Computed once when the class loads, so roots that appear later are not seen by
     * listStorageDirs.
     */
    private static final File[] usbRoots = DeviceCheck.findUsbRoots();

    private static final File[] sdRoots = DeviceCheck.findSdCardRoots();

    // U盘 mount的根目录
    private static final String[] mountPrefixes = new String[]{"/mnt", "/storage"};

    /**
     * Result callback for a scan: it unpacks the ErrorArgs result and error and passes both to
     * onStoragesFound.
     */
    private static final AsyncCallback storageChangedTask = new AsyncCallback(StorageManager.class, "storageChanged") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return handle((StorageManager) target, (ErrorArgs) args);
        }

        public Void handle(StorageManager _this, ErrorArgs args) {
            StorageManager.notifyFound(_this, (List<StorageInfo>) args.result, (RuntimeException) args.error);
            return null;
        }
    };
    /**
     * Work half of the scan task: it runs findStorages on the instance passed as target and
     * returns the enabled storages.
     */
    private static final ActionKey findStoragesTask = new ActionKey(StorageManager.class, "findoutAvailableStorages") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return handle((StorageManager) target, (EmptyEventArgs) args);
        }

        public List handle(StorageManager _this, EmptyEventArgs args) {
            return StorageManager.scanStorages(_this);
        }
    };
    /**
     * Volatile so that the unsynchronised first check in getInstance sees a fully built instance.
     */
    private static volatile StorageManager instance;
    private final DiskChangeReceiver diskChangeReceiver;
    private final Context appContext;
    private final TaskExecutor taskExecutor;
    /**
     * The pending scan, kept so that scheduleScan can cancel it. It is cleared when a scan
     * completes without error.
     */
    private MethodTask scanTask;
    private List<ScanListener> scanListeners;
    private List<StorageInfo> storages;
    /**
     * Notified in onStoragesFound only when the scanned list differs from the cached one.
     */
    private ObserverList changeListeners;

    private StorageManager(Context context) {
        this.scanListeners = new CopyOnWriteArrayList<>();
        this.storages = new ArrayList();
        this.changeListeners = new ObserverList();
        this.diskChangeReceiver = new DiskChangeReceiver();

        StringUtils.checkThread();

        appContext = context.getApplicationContext();
        taskExecutor = AppContext.getLoop(2);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, and an IntentFilter without a data scheme would not
        // match intents that have data, so none of these actions would arrive.
        filter.addDataScheme("file");
        // From Android 13 registerReceiver takes an export flag, and the receiver is registered as
        // not exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(diskChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(diskChangeReceiver, filter);
        }
    }

    public static File newFile(String filename) {
        // identity returns its argument unchanged, so this is just new File(filename).
        return identity(new File(filename));
    }

    public static File identity(File file) {
        return file;
    }

    /**
     * Static accessors like this one let the anonymous task objects and the inner task reach
     * private state and methods.
     */
    static List getStorages(StorageManager _this) {
        return _this.storages;
    }

    static List scanStorages(StorageManager _this) {
        return _this.findStorages();
    }

    static void rescheduleScan(StorageManager _this, long time) {
        _this.scheduleScan(time);
    }

    static void notifyFound(StorageManager _this, List<StorageInfo> storages, RuntimeException e) {
        _this.onStoragesFound(storages, e);
    }

    /**
     * 处理扫描结果：1. 更新本地存储数据（如果变化则通知观察者）2. 标记初始化完成
     */
    private void onStoragesFound(List<StorageInfo> storages, RuntimeException exception) {
        // On a failed scan the cached list, scanTask and the initialised state are all left
        // untouched.
        if (exception != null) {
            exception.printStackTrace();
            return;
        }
        this.scanTask = null;
        //更新本地文件信息(如果变化且通知观察者)，如果没有变化，就不必要通知。
        if (this.storages.equals(storages)) {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~findoutAvailableStorages, same storages:%s", "StorageManager", storages);
            }
        } else {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~findoutAvailableStorages, storage changed from \n %s \n to \n %s", "StorageManager", this.storages, storages);
            }
            // The field's list object is kept and refilled, and listeners receive the scan's own
            // list rather than the field.
            this.storages.clear();
            this.storages.addAll(storages);
            if (!this.changeListeners.isEmpty()) {
                for (StorageChangeListener listener : (Iterable<StorageChangeListener>) this.changeListeners) {
                    listener.onStorageChanged(storages);
                }
            }
        }
        markInited();
    }

    /**
     * Depth-first: children are removed before the directory itself. A failed delete is logged and
     * the walk continues, so the final dir.delete() fails if anything was left behind.
     */
    private void deleteRecursively(File dir) {
        File[] subs = dir.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                if (sub.isFile()) {
                    if (!sub.delete()) {
                        Logger2.error("StorageManager", "Can't delete: " + sub);
                    }
                } else if (sub.isDirectory()) {
                    deleteRecursively(sub);
                }
            }
        }
        if (!dir.delete()) {
            Logger2.error("StorageManager", "Can't delete: " + dir);
        }
    }

    /**
     * @param firstRoots 根据Root目录，找到可读写的子目录
     */
    private List listStorageDirs(File... firstRoots) {
        // Returns null only for a null roots array. A root that cannot be listed is skipped, so an
        // empty list is the normal "nothing found" result.
        if (firstRoots == null) {
            return null;
        }
        // The primary external storage path is excluded here because externalStorage reports it
        // separately.
        File sdFile = Environment.getExternalStorageDirectory();
        String sdPath = sdFile == null ? "" : sdFile.getAbsolutePath();
        ArrayList storageDirs = new ArrayList(2);
        for (File root : firstRoots) {
            File[] dirs = root.listFiles();
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                //只查找根目录的子目录，过滤掉sdcard目录和外部存储目录
                if (dir.canRead() && dir.canWrite() && !dir.getName().equals("sdcard") && !dir.getAbsolutePath().equals(sdPath)) {
                    storageDirs.add(dir);
                }
            }
        }
        return storageDirs;
    }

    /**
     * Sources are probed in a fixed order: external, SD card, USB roots, then /proc/mounts. Each
     * is checked against what is already collected, so an earlier source wins a match by space.
     */
    private List findStorages() {
        List<StorageInfo> storages;
        long time = SystemClock.uptimeMillis();
        storages = new ArrayList();
        try {
            //优先添加外部存储
            StorageInfo info = externalStorage(storages);
            if (info != null) {
                storages.add(info);
            }
            List<StorageInfo> sdCardPaths = sdCardStorages(storages);
            if (sdCardPaths != null && !sdCardPaths.isEmpty()) {
                storages.addAll(sdCardPaths);
            }
            List<StorageInfo> usbPaths = usbStorages(storages);
            if (usbPaths != null && !usbPaths.isEmpty()) {
                storages.addAll(usbPaths);
            }

            List<StorageInfo> systemUsbPaths = mountedUsbStorages(storages);
            if (systemUsbPaths != null && !systemUsbPaths.isEmpty()) {
                storages.addAll(systemUsbPaths);
            }

            //内部存储始终启用，移除与其重复的存储后放到最前面
            StorageInfo getInternaStorage = internalStorage();
            getInternaStorage.enabled = true;
            StorageInfo duplicate = findDuplicate(getInternaStorage, storages);
            if (duplicate != null) {
                storages.remove(duplicate);
            }
            storages.add(0, getInternaStorage);
            // cleanDeviceCache can drop the external entry, and removeDuplicates then runs over
            // the final ordered list.
            cleanDeviceCache(storages);
            removeDuplicates(storages);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Scan listeners see every entry, including disabled read-only ones. The returned list
        // keeps only enabled entries.
        for (ScanListener listener : this.scanListeners) {
            listener.onStoragesScanned(storages);
        }
        List<StorageInfo> result = new ArrayList<>();
        for (StorageInfo info2 : storages) {
            if (info2.enabled) {
                result.add(info2);
            }
        }
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.debugFormat("cache", "%s~findoutAvailableStorages use time %d ms", "StorageManager", SystemClock.uptimeMillis() - time);
        }
        return result;
    }

    /**
     * Disabled entries are skipped without resetting preInfo. Example: [type 0, type 2 enabled,
     * type 2 disabled, type 2 enabled] loses the last entry, because its nearest enabled
     * predecessor is also type 2.
     */
    private void removeDuplicates(List<StorageInfo> storages) {
        //相邻的同类型已启用存储只保留第一个
        StorageInfo preInfo = null;
        Iterator<StorageInfo> iter = storages.iterator();
        for (; iter.hasNext(); ) {
            StorageInfo info = iter.next();
            if (!info.enabled) {
                continue;
            } else if (null != preInfo && preInfo.type == info.type) {
                iter.remove();
            }
            preInfo = info;
        }
    }

    //删除Hi3751V551/Hi3751V560设备上的外部存储的缓存目录
    private void cleanDeviceCache(List<StorageInfo> storages) {
        String device = Build.DEVICE;
        // Runs only on the two device models named in the check. It removes the first type 1 entry
        // (the one externalStorage builds) and deletes its SignageApp directory. Returning right
        // after remove avoids iterating a modified list.
        if ("Hi3751V551".equals(device) || "Hi3751V560".equals(device)) {
            for (StorageInfo info : storages) {
                if (info.type == 1) {
                    storages.remove(info);
                    File dir = new File(info.storeDir, "SignageApp");
                    deleteRecursively(dir);
                    return;
                }
            }
        }
    }

    /**
     * Two storages are treated as the same device when their total space is equal and their free
     * space differs by less than 10485760 bytes (10 MiB). Example: two 32 GB volumes with 3 MB and
     * 8 MB free match, and the first match in list order is returned.
     */
    private StorageInfo findDuplicate(StorageInfo info, List<StorageInfo> storages) {
        if (!storages.isEmpty() && info != null) {
            for (StorageInfo sd : storages) {
                if (sd.totalSpace == info.totalSpace && Math.abs(info.getLeftSpace() - sd.getLeftSpace()) < 10485760) {
                    if (Logger2.isLoggable("cache", Log.WARN)) {
                        Logger2.warnFormat("cache", "%s~Storage %s may be use same device as %s", "StorageManager", info, sd);
                    }
                    return sd;
                }
            }
        }
        return null;
    }

    private List<StorageInfo> sdCardStorages(List<StorageInfo> storages) throws IOException {
        //查找外部sd卡路径
        List<File> sdCardPaths = listStorageDirs(sdRoots);
        if (sdCardPaths != null) {
            List<StorageInfo> storageInfos = new ArrayList(2);
            for (File path : sdCardPaths) {
                // checkReadWrite gives null for a missing or unreadable path, which is skipped. A
                // read-only path still yields an entry, but a disabled one.
                Boolean rw = checkReadWrite(path);
                if (rw == null) {
                    continue;
                }
                File canonical = canonicalFile(path);
                if (canonical == null) {
                    continue;
                }
                StorageInfo info = new StorageInfo(2, canonical, 1024 * 1024 * 100, "外部SD卡 (" + path.getName() + ')');
                info.enabled = rw.booleanValue();
                // 跟已有存储空间高度匹配的则排除
                StorageInfo duplicate = findDuplicate(info, storages);
                if (duplicate == null) {
                    storageInfos.add(info);
                }
            }
            return storageInfos;
        }
        return null;
    }

    /**
     * Mirrors sdCardStorages but over the USB roots with type 3. Duplicates are checked only
     * against storages collected from earlier sources, not among the USB entries themselves.
     */
    private List<StorageInfo> usbStorages(List<StorageInfo> storages) throws IOException {
        //找到U盘子目录
        List<File> paths = listStorageDirs(usbRoots);
        if (paths != null) {
            List<StorageInfo> storageInfos = new ArrayList(2);
            for (File path : paths) {
                Boolean rw = checkReadWrite(path);
                if (rw == null) {
                    continue;
                }
                File canonical = canonicalFile(path);
                if (canonical == null) {
                    continue;
                }
                StorageInfo info = new StorageInfo(3, canonical, 1024 * 1024 * 100, "U盘 (" + path.getName() + ')');
                info.enabled = rw.booleanValue();
                StorageInfo duplicate = findDuplicate(info, storages);
                if (duplicate != null) {
                    continue;
                }
                storageInfos.add(info);
            }
            return storageInfos;
        }
        return null;
    }

    private StorageInfo externalStorage(List<StorageInfo> storages) throws IOException {
        // Returns null when the path is missing, unreadable, has no canonical form, or matches an
        // already listed storage by space.
        File storagePath = identity(Environment.getExternalStorageDirectory());
        if (storagePath == null || !storagePath.exists()) {
            return null;
        }
        Boolean rw = checkReadWrite(storagePath);
        if (rw == null) {
            return null;
        }
        File canonical = canonicalFile(storagePath);
        if (canonical == null) {
            return null;
        }
        StorageInfo info = new StorageInfo(1, canonical, 1024 * 1024 * 100, "SD卡");
        info.enabled = rw.booleanValue();
        if (findDuplicate(info, storages) != null) {
            return null;
        }
        return info;
    }

    /**
     * Size in MiB, converted to bytes on return. For the manufacturer named in the check it is a
     * flat 200. Otherwise it is 200 plus the larger of 5% of total space and 500. Example: 64 GiB
     * total gives 65536*5/100 = 3276, so 3476 MiB; 8 GiB gives 409, so 700 MiB.
     */
    private StorageInfo internalStorage() throws IOException {
        File filesDir = this.appContext.getFilesDir().getCanonicalFile();
        long size;
        if ("xiaomi".equals(Build.MANUFACTURER)) {
            size = 200L;
        } else {
            size = 200L + Math.max((filesDir.getTotalSpace() * 5) / 100 / (1024 * 1024), 500L);
        }
        return new StorageInfo(0, filesDir, size * 1048576, "内部存储");
    }

    private boolean isMountPrefix(String mountPoint) {
        if (TextUtils.isEmpty(mountPoint)) {
            return false;
        }
        for (String prefix : mountPrefixes) {
            // Plain prefix test, so a path such as /mntx also passes.
            if (mountPoint.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * /proc/mounts has one mount per line with space-separated fields, the second being the mount
     * point. Any mount under /mnt or /storage becomes a type 3 candidate, including ones already
     * found another way, unless findDuplicate matches it by space.
     */
    private List<StorageInfo> mountedUsbStorages(List<StorageInfo> storages) throws IOException {
        // 系统已经将U盘mount的情况，补充到可用存储中
        String mountsInfo = CommonUtils.readFile("/proc/mounts");
        if (TextUtils.isEmpty(mountsInfo)) {
            return null;
        }
        String[] lines = mountsInfo.split("\n");
        if (lines.length == 0) {
            return null;
        }
        List<StorageInfo> result = new ArrayList(2);
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                continue;
            }
            String mountPoint = parts[1];
            //只处理/mnt或/storage下的挂载点
            if (isMountPrefix(mountPoint)) {
                File storagePath = new File(mountPoint);
                Boolean rw = checkReadWrite(storagePath);
                if (rw == null) {
                    continue;
                }
                File canonical = canonicalFile(storagePath);
                if (canonical == null) {
                    continue;
                }
                StorageInfo info = new StorageInfo(3, canonical, 1024 * 1024 * 100, "U盘 E(" + storagePath.getName() + ')');
                info.enabled = rw.booleanValue();
                StorageInfo duplicate = findDuplicate(info, storages);
                if (duplicate != null) {
                    continue;
                }
                result.add(info);
            }
        }
        return result;
    }

    public List<StorageInfo> getStorageList() {
        // On the main thread the list is copied directly. Blocking there would wait for a task
        // queued behind the current one.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return new ArrayList(this.storages);
        }

        final ArrayList result = new ArrayList();
        ConditionVariable opened = new ConditionVariable(false);
        AppContext.getMainLoop().post(new Task() {
            @Override
            public void run() {
                synchronized (result) {
                    result.addAll(StorageManager.getStorages(StorageManager.this));
                }
                opened.open();
            }
        });

        // Waits up to 5000 ms. If the main loop has not run the task by then, whatever result
        // holds is returned, possibly an empty list.
        opened.block(5000);
        synchronized (result) {
            return new ArrayList(result);
        }
    }

    // A path whose canonical form can't be read is left out rather than ending the whole scan.
    private static File canonicalFile(File path) {
        try {
            return path.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //判断这个目录是否可以写入读取
    public static Boolean checkReadWrite(File path) {
        // Tri-state result: null when the path is missing or unreadable, FALSE when it is readable
        // but a write probe is refused or fails, and TRUE only when a probe file could be created.
        if (path == null || !path.exists() || !path.canRead()) {
            if (Logger2.isLoggable("cache", Log.WARN)) {
                Logger2.warnFormat("cache", "%s~%s can't read & write", "StorageManager", path);
            }
            return null;
        } else if (!path.canWrite()) {
            if (Logger2.isLoggable("cache", Log.WARN)) {
                Logger2.warnFormat("cache", "%s~%s only readable", "StorageManager", path);
            }
            return Boolean.FALSE;
        } else {
            File testFile = childFile(path, "testRW");
            // A leftover probe file that cannot be deleted counts as not writable, since
            // createNewFile would then report false anyway.
            if (testFile.exists() && !testFile.delete()) {
                if (Logger2.isLoggable("cache", Log.WARN)) {
                    Logger2.warnFormat("cache", "%s~%s only readable by %s can't delete", "StorageManager", path, testFile);
                }
                return Boolean.FALSE;
            }
            try {
                if (testFile.createNewFile() && testFile.exists()) {
                    return Boolean.TRUE;
                }
                if (Logger2.isLoggable("cache", Log.WARN)) {
                    Logger2.warnFormat("cache", "%s~%s only readable by %s can't delete", "StorageManager", path, testFile);
                }
                return Boolean.FALSE;
            } catch (IOException ex) {
                if (Logger2.isLoggable("cache", Log.WARN)) {
                    Logger2.warnFormat("cache", "%s~%s only readable by error:%s", "StorageManager", path, ex);
                }
                return Boolean.FALSE;
            } finally {
                // The probe file is removed on every path out of the try, including success.
                testFile.delete();
            }
        }
    }

    /**
     * Splits md5 at length/2, so for an odd length the second half gets the extra character, and
     * each half is hashed separately. The last path segment is the absolute value of
     * url.hashCode(), or "non-" plus elapsed time for a null or empty url, so empty urls give a
     * different directory on each call.
     */
    public static File offlineDir(File storageDir, String md5, String url) {
        if (url == null) {
            url = "";
        }
        String startMd5 = CommonUtils.hash(md5.substring(0, md5.length() / 2));
        String endMd5 = CommonUtils.hash(md5.substring(md5.length() / 2));
        String md5Url = TextUtils.isEmpty(url) ? "non-" + SystemClock.elapsedRealtime() : String.valueOf(Math.abs(url.hashCode()));
        return new File(storageDir, String.format(Locale.CHINA, "%s/%s-%s-%s", "SignageApp/offline", startMd5, endMd5, md5Url));
    }

    public void addChangeListener(StorageChangeListener changeListener) {
        // The same thread check guards both listener registration methods.
        StringUtils.checkThread();
        this.changeListeners.add(changeListener);
    }

    @Override
    protected void init() {
        Logger2.debugFormat("cache", "%s~ init...", "StorageManager");
        // First scan is posted with no delay. Later scans come from broadcasts through
        // rescheduleScan.
        scheduleScan(0);
    }

    public void addScanListener(ScanListener scanListener) {
        StringUtils.checkThread();
        this.scanListeners.add(scanListener);
    }

    public static File childFile(File root, String name) {
        return identity(new File(root, name));
    }

    /**
     * Double-checked locking. The instance is bound to the Application context, so its receiver
     * registration lives as long as the process.
     */
    public static StorageManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (StorageManager.class) {
            if (instance == null) {
                instance = new StorageManager(AppContext.getApplication());
            }
        }
        return instance;
    }

    /**
     * Copies to target plus "_tmp", renames that over target, then deletes source. It returns
     * false at the first failing step, so source is removed only once target is in place.
     */
    public static boolean replaceFile(File source, File target) throws IOException {
        File temp = new File(target.getPath() + "_tmp");
        if (!CommonUtils.copyFile(source, temp)) {
            return false;
        }
        if (!temp.renameTo(target)) {
            return false;
        }
        if (!source.delete()) {
            return false;
        }
        return true;
    }

    public interface StorageChangeListener {
        void onStorageChanged(List<StorageInfo> list);
    }

    public interface ScanListener {
        void onStoragesScanned(List<StorageInfo> list);
    }

    /**
     * 扫描可用存储
     */
    private void scheduleScan(long delayed) {
        // Cancelling the pending task collapses a burst of broadcasts into one scan, run after the
        // delay that follows the last one.
        if (scanTask != null) {
            scanTask.cancel();
        }
        // The work runs findStorages through findStoragesTask, and the callback hands its result
        // or error to onStoragesFound.
        scanTask = new MethodTask(
                TaskFactory.task(findStoragesTask, this),
                TaskFactory.callback(storageChangedTask, this)
        );
        taskExecutor.postDelayed(scanTask, delayed);
    }

    public void start() {
        // Passes the permission module to initAfter. init is what triggers the first scan.
        initAfter(GrantPermissionModule.getInstance());
    }

    private class DiskChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~disk change receiver action:%s, data:%s", "StorageManager", intent.getAction(), intent.getDataString());
            }
            // Every mount, unmount, eject or removal action schedules a rescan 500 ms out,
            // replacing any scan still pending.
            StorageManager.rescheduleScan(StorageManager.this, 500);
        }
    }

}
