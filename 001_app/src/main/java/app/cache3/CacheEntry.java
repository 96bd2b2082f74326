/*
 * Holds one cached resource's identity, file location, size, MD5, grouping data and optional tag
 * list in final fields, built from a ResourceInfo or by copying another entry with a new name or
 * tag list. equals and hashCode cover all ten fields, so two entries that differ only in tags are
 * unequal, which is how callers detect a tag change. describe renders a one-line summary from the
 * file's current length on disk, and matchesTags decides whether the entry satisfies a tag query.
 */
package app.cache3;

import app.monitor.CommonUtils;
import app.resource.ResourceInfo;
import app.resource.StorageInfo;
import app.core.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CacheEntry {
    public final long id;
    public final String name;
    public final String owner;
    public final String filePath;
    public final long fileSize;
    public final String md5;

    public final String group;
    public final String extra;
    /**
     * Raw list of tag strings; null and empty both mean untagged, and every constructor stores the
     * list reference it is given.
     */
    public final List tags;
    public final int type;

    /**
     * Measures the file on disk rather than using the stored fileSize, so a null path or missing
     * file shows as 0; the local variable shadows the field.
     */
    public String describe() {

        String typeText = StorageInfo.typeToString(type);
        long fileSize = 0;
        if (filePath != null)
            fileSize = new File(filePath).length();
        return String.format(Locale.CHINA, "%s(%10s)[%6s]: %s", CommonUtils.lastChars(name), StringUtils.formatSize(fileSize), typeText, tags);
    }


    /**
     * An absent or empty query matches any entry, and an untagged entry fails any non-empty query;
     * otherwise one shared tag is enough, e.g. query [a, b] against entry tags [b, c] returns true
     * at b.
     */
    public boolean matchesTags(List<String> tags) {
        if (tags == null || tags.isEmpty())
            return true;
        if (this.tags == null || this.tags.isEmpty())
            return false;
        for (String s : tags) {
            if (this.tags.contains(s))
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheEntry that = (CacheEntry) o;
        return id == that.id &&
                fileSize == that.fileSize &&
                type == that.type &&
                Objects.equals(name, that.name) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(filePath, that.filePath) &&
                Objects.equals(md5, that.md5) &&
                Objects.equals(group, that.group) &&
                Objects.equals(extra, that.extra) &&
                Objects.equals(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, owner, filePath, fileSize, md5, group, extra, tags, type);
    }

    /**
     * Copies every field except name.
     */
    public CacheEntry(CacheEntry copy, String name) {
        this.id = copy.id;
        this.name = name;
        this.owner = copy.owner;
        this.filePath = copy.filePath;
        this.fileSize = copy.fileSize;
        this.md5 = copy.md5;
        this.group = copy.group;
        this.extra = copy.extra;
        this.tags = copy.tags;
        this.type = copy.type;
    }

    /**
     * Copies every field except tags, so the result differs from copy only in its tag list.
     */
    public CacheEntry(CacheEntry copy, List tags) {
        this.id = copy.id;
        this.name = copy.name;
        this.owner = copy.owner;
        this.filePath = copy.filePath;
        this.fileSize = copy.fileSize;
        this.md5 = copy.md5;
        this.group = copy.group;
        this.extra = copy.extra;
        this.tags = tags;
        this.type = copy.type;
    }

    /**
     * Takes owner from the resource's tag, group from its MIME type with null turned into an empty
     * string, and extra from its encoding, and leaves tags null.
     */
    public CacheEntry(ResourceInfo resource) {
        id = resource.getId();
        name = resource.name;
        owner = resource.tag;
        filePath = resource.filePath;
        fileSize = resource.fileSize;
        md5 = resource.md5;
        group = Objects.toString(resource.mimeType, "");
        extra = resource.encoding;
        tags = null;
        type = resource.type;
    }

    /**
     * Same mapping as the single-argument constructor, but stores the given tag list.
     */
    public CacheEntry(ResourceInfo resource, List tags) {
        id = resource.getId();
        name = resource.name;
        owner = resource.tag;
        filePath = resource.filePath;
        fileSize = resource.fileSize;
        md5 = resource.md5;
        group = Objects.toString(resource.mimeType, "");
        extra = resource.encoding;
        this.tags = tags;
        type = resource.type;
    }

    public CacheEntry(long id, String name, String owner, String filePath, long fileSize, String md5, String group, String extra, List tags, int type) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.group = group;
        this.extra = extra;
        this.tags = tags;
        this.type = type;
    }
}
