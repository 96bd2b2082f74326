/*
 * Base for one named layer's play schedule. It keeps, for every screen, a map from media id to
 * cache state, and asks the shared TorralixPlayer to start or stop playback for a cache key.
 * Subclasses are driven through callbacks: onPlayStart after a screen's cache list is reloaded,
 * onReadyChanged when the ready flag flips, plus optional ticks and layer changes. startPlay only
 * goes through while ready, and the accepted key is kept so that stopPlay can cancel it once.
 */
package rensavel;

import collection.LongSparseMap;
import app.core.Logger2;
import app.rensavel.ChannelManager;

import java.util.Iterator;
import java.util.List;

public abstract class TorralixPlayScheduler {
    private final TorralixPlayManager.TorralixPlayer playScheduler;
    private final LongSparseMap layerCache; // < screenId, CacheList >
    private boolean ready;
    /**
     * Key the player accepted, or -1 when nothing is pending.
     */
    private long pendingPlayUs = -1;
    public final int layerIndex;
    public final String name;

    public TorralixPlayScheduler(String name, int layerIndex) {
        this.name = name;
        this.layerIndex = layerIndex;
        layerCache = new LongSparseMap();
        playScheduler = TorralixPlayManager.getInstance().getPlayer();
    }

    /**
     * Replaces one known screen's cache states, keyed by mediaId; an unknown screen is ignored and
     * does not trigger onPlayStart.
     */
    final void loadCache(long layerCacheKey, List items) {
        LongSparseMap cacheList = (LongSparseMap) layerCache.get(layerCacheKey);
        if (cacheList == null) {
            return;
        }
        cacheList.clear();
        if (items != null) {
            for (Object item : items) {
                TorralixPlayManager.CacheState cacheState = (TorralixPlayManager.CacheState) item;
                cacheList.put(cacheState.mediaId, cacheState);
            }
        }
        onPlayStart();
    }

    /**
     * Rebuilds the map with one empty cache list per client screen, dropping every loaded state.
     */
    final void resetCache(List layers) {
        layerCache.clear();
        if (layers != null) {
            Iterator iter = layers.iterator();
            while (iter.hasNext()) {
                ChannelManager.ClientInfo2 client = (ChannelManager.ClientInfo2) iter.next();
                layerCache.put(client.screenId, new LongSparseMap());
            }
        }
    }

    /**
     * Cache: screenId => ScreenCache
     */
    public LongSparseMap getCache() {
        return layerCache;
    }

    /**
     * 所有屏幕的指定缓冲是否都已就绪。
     *
     * @param cacheListKey 缓冲的key
     */
    protected final boolean isCacheReady(long cacheListKey) {
        // Every screen must hold the key with state 1; with no screens the loop never runs and the
        // result is true.
        int size = layerCache.size();
        for (int i = 0; i < size; i++) {
            LongSparseMap cacheList = (LongSparseMap) layerCache.valueAt(i);
            if (cacheList == null) {
                return false;
            }
            TorralixPlayManager.CacheState cacheState = (TorralixPlayManager.CacheState) cacheList.get(cacheListKey);
            if (cacheState == null || cacheState.state != 1) {
                Logger2.debugFormat("torralix", "%s[%s]~ screen[%d] cache[%d] not ready", "TorralixPlayScheduler", name, layerCache.keyAt(i), cacheListKey);
                return false;
            }
        }
        return true;
    }

    protected abstract void onPlayStart();

    protected void onTick(long nowUs) {
    }

    protected void onLayerChanged(TorralixPlayScheduler schedule, int oldLayerCount) {}

    /**
     * 播放状态
     */
    protected final boolean isReady() {
        return ready;
    }

    /**
     * The callback fires only on a real change.
     */
    final void setReady(boolean ready) {
        if (this.ready == ready) {
            return;
        }
        this.ready = ready;
        onReadyChanged(ready);
    }

    /**
     * 准备状态改变
     */
    protected abstract void onReadyChanged(boolean ready);

    protected abstract void onPlayLayer(long cacheListKey, int layerId);

    protected final void startPlay(long cacheListKey) {
        if (!ready) {
            Logger2.warnFormat("torralix", "%s[%s]~ start play ignored by not ok to play!", "TorralixPlayScheduler", name);
            return;
        }

        // The key is kept only if the player accepted the start.
        if (playScheduler.startPlay(this, cacheListKey)) {
            pendingPlayUs = cacheListKey;
        }
    }

    protected final void stopPlay() {
        long pendingPlayUs = this.pendingPlayUs;
        if (pendingPlayUs == -1) {
            return;
        }
        // Cleared before calling the player, so a repeated stopPlay does nothing.
        this.pendingPlayUs = -1;
        playScheduler.stopPlay(this, pendingPlayUs);
    }

    /**
     * 播放内容的开始时间
     */
    public abstract long getStartUs();

    @Override
    public String toString() {
        return name + "@" + Integer.toHexString(hashCode());
    }
}
