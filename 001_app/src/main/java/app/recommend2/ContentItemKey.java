/*
 * Pairs an id array, stored as passed, with a version number.
 */
package app.recommend2;

public class ContentItemKey {
    public final String[] ids;
    public final long version;

    public ContentItemKey(String[] ids, long version) {
        this.ids = ids;
        this.version = version;
    }
}
