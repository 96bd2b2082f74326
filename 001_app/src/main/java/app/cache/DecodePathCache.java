/*
 * Caches lists keyed by a triple of classes; lookups and inserts both lock on the map, and lookups
 * reuse one pooled MultiClassKey.
 */
package app.cache;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DecodePathCache {
    private final AtomicReference<MultiClassKey> keyPool = new AtomicReference<>();
    private final ArrayMap cache = new ArrayMap();

    public List get(Class<?> dataCls, Class<?> decodeCls, Class<?> resCls) {
        // Takes the pooled key so two concurrent gets never change the same instance; a second
        // caller finds null and allocates its own.
        MultiClassKey key = keyPool.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(dataCls, decodeCls, resCls);
        } else {
            key.set(dataCls, decodeCls, resCls);
        }
        List result;
        synchronized (cache) {
            result = (List) cache.get(key);
        }
        keyPool.set(key);
        return result;
    }

    public void put(Class<?> dataCls, Class<?> decodeCls, Class<?> resCls, List decodePaths) {
        synchronized (cache) {
            // A new key is stored because the pooled one is changed by later gets.
            cache.put(new MultiClassKey(dataCls, decodeCls, resCls), decodePaths);
        }
    }

}
