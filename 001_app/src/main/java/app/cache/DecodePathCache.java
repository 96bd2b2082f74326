package app.cache;

import T1.j_2;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DecodePathCache {
    private final AtomicReference<j_2> keyPool = new AtomicReference<>();
    private final l.a_2 cache = new l.a_2();

    public List get(Class<?> dataCls, Class<?> decodeCls, Class<?> resCls) {
        // Same key pooling as LoadPathCache: the key is taken exclusively, refilled, and returned
        // after the lookup.
        j_2 key = keyPool.getAndSet(null);
        if (key == null) {
            key = new j_2(dataCls, decodeCls, resCls);
        } else {
            key.a(dataCls, decodeCls, resCls);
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
            // A fresh key is stored, because the pooled key is overwritten on the next get.
            cache.put(new j_2(dataCls, decodeCls, resCls), decodePaths);
        }
    }

}
