/*
 * Caches LoadPath values keyed by three classes, with the same pooled-key lookup as the decode
 * path cache. A null path is stored as a shared sentinel, so callers can tell a cached miss from a
 * missing entry: get returns null when nothing is cached, and isEmptyResult recognizes the
 * sentinel.
 */
package app.cache;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {
    /**
     * Sentinel holding one DecodePath with no decoders; put substitutes it for a null path.
     */
    private static final LoadPath emptyLoadPath = new LoadPath(Object.class, Object.class, Object.class,
            Collections.singletonList(
                    new DecodePath(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new UnitTranscoder(), null)), null);

    private final ArrayMap cache = new ArrayMap();
    private final AtomicReference<MultiClassKey> keyPool = new AtomicReference<>();

    private MultiClassKey getKey(Class<?> accaCls, Class<?> dataCls, Class<?> resCls) {
        MultiClassKey key = keyPool.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(accaCls, dataCls, resCls);
        return key;
    }

    public LoadPath get(Class<?> accaCls, Class<?> dataCls, Class<?> resCls) {
        MultiClassKey key = getKey(accaCls, dataCls, resCls);
        LoadPath result;
        synchronized (cache) {
            result = (LoadPath) cache.get(key);
        }
        // The key goes back to the pool only after the lookup under the lock has finished.
        keyPool.set(key);
        return result;
    }

    public boolean isEmptyResult(LoadPath result) {
        // Matches the sentinel that put stores for a null path.
        return emptyLoadPath.equals(result);
    }

    public void put(Class<?> accaCls, Class<?> dataCls, Class<?> resCls, LoadPath path) {
        synchronized (cache) {
            cache.put(new MultiClassKey(accaCls, dataCls, resCls), path != null ? path : emptyLoadPath);
        }
    }
}
