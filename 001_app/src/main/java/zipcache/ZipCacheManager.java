package zipcache;

import java.io.File;

import app.cache.zip.PlayerCacheManager;
import app.cache.zip.ZipImportJob;
import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

/**
 * Imports offline packages (zip files of schedules and their resources) into the resource cache,
 * one at a time, through ZipImportJob. Its sets are kept under the cache owner "offline", and
 * listeners hear each change of an import's state and progress. Runs on the main loop.
 */
public class ZipCacheManager extends AppBase {
    private static ZipCacheManager instance;

    public interface ImportListener {
        void onImportChanged(PlayerCacheManager status);
    }

    private final ObserverList<ImportListener> listeners = new ObserverList<>();
    private CacheManager cacheManager;
    private ZipImportJob activeJob;
    private int nextJobId;

    public static synchronized ZipCacheManager getInstance() {
        if (instance == null) {
            instance = new ZipCacheManager();
        }
        return instance;
    }

    @Override
    public void start() {
        initAfter(CacheManager2.getInstance());
    }

    @Override
    protected void init() {
        cacheManager = CacheManager2.getInstance().getOwnerCache("offline");
        markInited();
    }

    /**
     * Starts importing the package for the current screen. Returns its state, or null while
     * another import is still running.
     */
    public PlayerCacheManager importZip(File zipFile) {
        StringUtils.assertMainThread();
        throwIfNotInit();
        if (activeJob != null && !activeJob.isFinished()) {
            Logger2.warn("cache", "ZipCacheManager~ import busy, drop " + zipFile);
            return null;
        }
        PlayerCacheManager status = new PlayerCacheManager(zipFile);
        activeJob = new ZipImportJob(status, ScreenManager.getInstance().getScreenInfo(), ++nextJobId);
        activeJob.start();
        return status;
    }

    public void addListener(ImportListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ImportListener listener) {
        listeners.remove(listener);
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** A job's progress changed or it ended. */
    public void notifyChanged(ZipImportJob job) {
        if (job == activeJob && job.isFinished()) {
            activeJob = null;
        }
        notifyStateChanged(job);
    }

    public void notifyStateChanged(ZipImportJob job) {
        for (ImportListener listener : listeners) {
            listener.onImportChanged(job.status);
        }
    }
}
