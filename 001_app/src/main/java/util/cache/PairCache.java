package util.cache;

import l.h_2;
import model.CacheValue;

public class PairCache {

    private final h_2 cache;

    private final static PairCache instance = new PairCache();

    PairCache() {
        cache = new h_2(20);
    }

    public static PairCache getInstance() {
        return instance;
    }

    public CacheValue get(String key) {
        // A null key reads as null and is never looked up. On put it is ignored.
        if (key == null) {
            return null;
        }
        return (CacheValue)cache.c(key);
    }

    public void put(String key, CacheValue value) {
        if (key == null) {
            return;
        }
        cache.d(key, value);
    }

}
