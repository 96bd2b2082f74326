package app.cache;

import A1.i_2;
import A1.t_2;

import M1.g_2;

import T1.j_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches one load path per class triple. A null path is stored as the shared emptyLoadPath, so a
 * cached "no path" differs from a miss, which returns null.
 */
public class LoadPathCache {
    private static final t_2 emptyLoadPath = new t_2(Object.class, Object.class, Object.class,
            Collections.singletonList(
                    new i_2(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new g_2(), null)), null);

    private final l.a_2 cache = new l.a_2();
    private final AtomicReference<j_2> keyPool = new AtomicReference<>();

    private j_2 getKey(Class<?> accaCls, Class<?> dataCls, Class<?> resCls) {
        // getAndSet(null) takes the pooled key for this thread alone, so two threads never mutate
        // one key. A concurrent caller just allocates a new key.
        j_2 key = keyPool.getAndSet(null);
        if (key == null) {
            key = new j_2();
        }
        key.a(accaCls, dataCls, resCls);
        return key;
    }

    public t_2 get(Class<?> accaCls, Class<?> dataCls, Class<?> resCls) {
        j_2 key = getKey(accaCls, dataCls, resCls);
        t_2 result;
        synchronized (cache) {
            result = (t_2) cache.get(key);
        }
        // The lookup key goes back to the pool. put uses a fresh key because a stored key must
        // never be mutated later.
        keyPool.set(key);
        return result;
    }

    public boolean isEmptyResult(t_2 result) {
        return emptyLoadPath.equals(result);
    }

    public void put(Class<?> accaCls, Class<?> dataCls, Class<?> resCls, t_2 path) {
        synchronized (cache) {
            cache.put(new j_2(accaCls, dataCls, resCls), path != null ? path : emptyLoadPath);
        }
    }
}
