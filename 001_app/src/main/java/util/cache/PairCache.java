/*
 * Process-wide least-recently-used cache of CacheValue objects by string key, shared through
 * getInstance.
 */
package util.cache;

import android.util.LruCache;
import model.CacheValue;

public class PairCache {

    private final LruCache<String, CacheValue> cache;

    private final static PairCache instance = new PairCache();

    PairCache() {
        // Holds at most 20 entries and evicts the least recently used one when full.
        cache = new LruCache<>(20);
    }

    public static PairCache getInstance() {
        return instance;
    }

    public CacheValue get(String key) {
        // Null keys are skipped here because LruCache throws on them; a missing key reads as null.
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }

    public void put(String key, CacheValue value) {
        if (key == null) {
            return;
        }
        cache.put(key, value);
    }

}
