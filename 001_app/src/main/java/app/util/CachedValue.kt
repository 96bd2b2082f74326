package app.util

/**
 * One value loaded on demand and kept until cleared. getOrLoad loads it once when absent; loads
 * never run twice at the same time for one value.
 */
class CachedValue<T> {
    @Volatile
    private var value: T? = null
    private val loadLock = Any()

    fun get(): T? = value

    fun set(value: T?) {
        this.value = value
    }

    fun clear() {
        value = null
    }

    /** The cached value, else the loader's result (kept); the loader's exceptions pass through. */
    fun getOrLoad(timeout: Long, loader: () -> T?): T? {
        value?.let { return it }
        synchronized(loadLock) {
            value?.let { return it }
            val loaded = loader()
            if (loaded != null) {
                value = loaded
            }
            return loaded
        }
    }
}
