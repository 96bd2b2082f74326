package app.resource;

/**
 * Rewrites the stored data of a resource set (by its data type) into the list of resource urls it
 * holds. CacheDatabase runs every old set through it when the database is upgraded.
 */
public interface DataConverter {
    String[] convert(int type, String content);
}
