/*
 * Holds two strings plus a set of alias fields derived from them, all fixed in the constructor.
 */
package app.resource;

public abstract class ResourceKey {
    public final String first;
    public final String second;
    public final String key;
    /** The names callers use: the resource set's name (first), its version (second), the key. */
    public final String uri;
    public final String cacheName;
    public final String cacheGroup;
    public final String cacheVersion;
    public final String cacheKey;
    public final String uniqueKey;

    protected ResourceKey(String first, String second) {
        this.first = first;
        this.second = second;
        // For example, first "a" and second "1" give key "a-1", which uniqueKey repeats.
        this.key = first + "-" + second;
        this.uri = first;
        this.cacheName = first;
        this.cacheGroup = first;
        this.cacheVersion = second;
        this.cacheKey = second;
        this.uniqueKey = key;
    }
}
