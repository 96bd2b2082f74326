package app.util4;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Per-thread state of this package: the cache of TypeParameterMatcher.get, so lookups need no
 * locking.
 */
final class ThreadLocalState {
    private static final ThreadLocal<ThreadLocalState> STATE = ThreadLocal.withInitial(ThreadLocalState::new);

    private Map<Class<?>, TypeParameterMatcher> typeParameterMatcherGetCache;

    private ThreadLocalState() {
    }

    static ThreadLocalState get() {
        return STATE.get();
    }

    Map<Class<?>, TypeParameterMatcher> typeParameterMatcherGetCache() {
        if (typeParameterMatcherGetCache == null) {
            typeParameterMatcherGetCache = new IdentityHashMap<>();
        }
        return typeParameterMatcherGetCache;
    }
}
