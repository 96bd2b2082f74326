package app.resource;

public abstract class ResourceKey {
    public final String first;
    public final String second;
    public final String key;

    /**
     * key joins both parts with '-', e.g. ("a","b") gives "a-b". A null part appears as "null".
     */
    protected ResourceKey(String first, String second) {
        this.first = first;
        this.second = second;
        this.key = first + "-" + second;
    }
}
