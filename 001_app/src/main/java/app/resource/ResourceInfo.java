package app.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

/**
 * One cached resource, a row of the cache database's resource table: where its bytes are (storage
 * type and file), what the server sent with it (tag, mime type, encoding, headers) and its state
 * (size, hash, how many resource sets use it, whether the file is complete). Immutable: changes
 * go through CacheResourceBuilder.
 */
public class ResourceInfo implements Parcelable {
    public final long id;
    public final String url;
    /** The server's version of the file: "etag-" + ETag or "last-" + Last-Modified. */
    public final String tag;
    public final String path;
    public final int storageType;
    public final long size;
    public final long hitTime;
    public final String hash;
    public final String mimeType;
    public final String encoding;
    /** How many resource sets link the resource (kept by the database triggers). */
    public final int usingCount;
    /** The file holds all of the resource. */
    public final boolean saveFinished;
    public final long modifiedTime;
    public final String md5;
    /** The response headers as a JSON object; an inline body for a resource without a file. */
    public final String headers;

    // The same values under the names other callers know them by.
    public final long resourceId, kind;
    public final String uri, key, name, detail;
    public final String filePath, localPath;
    public final int type;
    public final long fileSize;
    public final String contentType;
    public final String payload, extraInfo;
    public final boolean loaded, completed, enabled, valid, keep;

    public ResourceInfo(long id, String url, String tag, String path, int storageType, long size,
            long hitTime, String hash, String mimeType, String encoding, int usingCount,
            boolean saveFinished, long modifiedTime, String md5, String headers) {
        this.id = this.resourceId = this.kind = id;
        this.url = this.uri = this.name = this.detail = url;
        this.tag = this.key = tag;
        this.path = this.filePath = this.localPath = path;
        this.storageType = this.type = storageType;
        this.size = this.fileSize = size;
        this.hitTime = hitTime;
        this.hash = hash;
        this.mimeType = this.contentType = mimeType;
        this.encoding = encoding;
        this.usingCount = usingCount;
        this.saveFinished = this.loaded = this.completed = this.enabled = this.valid = this.keep = saveFinished;
        this.modifiedTime = modifiedTime;
        this.md5 = md5;
        this.headers = this.payload = this.extraInfo = headers;
    }

    /** A row of the resource table. */
    public ResourceInfo(Cursor c) {
        this(c.getLong(c.getColumnIndexOrThrow("_id")),
                c.getString(c.getColumnIndexOrThrow("url")),
                c.getString(c.getColumnIndexOrThrow("etag_modifytime")),
                c.getString(c.getColumnIndexOrThrow("file_path")),
                c.getInt(c.getColumnIndexOrThrow("storage_type")),
                c.getLong(c.getColumnIndexOrThrow("data_size")),
                c.getLong(c.getColumnIndexOrThrow("data_time")),
                c.getString(c.getColumnIndexOrThrow("data_hash")),
                c.getString(c.getColumnIndexOrThrow("mime_type")),
                c.getString(c.getColumnIndexOrThrow("encoding")),
                c.getInt(c.getColumnIndexOrThrow("ref_count")),
                c.getInt(c.getColumnIndexOrThrow("save_finish")) != 0,
                c.getLong(c.getColumnIndexOrThrow("ttl")),
                c.getString(c.getColumnIndexOrThrow("md5")),
                c.getString(c.getColumnIndexOrThrow("raw_headers")));
    }

    protected ResourceInfo(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt() != 0, in.readLong(), in.readString(), in.readString());
    }

    public long getId() {
        return id;
    }

    /**
     * The columns to write; the id is the row's key and ref_count belongs to the link triggers,
     * so neither is written.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("etag_modifytime", tag);
        values.put("file_path", path);
        values.put("storage_type", storageType);
        values.put("data_size", size);
        values.put("data_time", hitTime);
        values.put("data_hash", hash);
        values.put("mime_type", mimeType);
        values.put("encoding", encoding);
        values.put("save_finish", saveFinished ? 1 : 0);
        values.put("ttl", modifiedTime);
        values.put("md5", md5);
        values.put("raw_headers", headers);
        return values;
    }

    /** The same resource in the same state. */
    public boolean isSameAs(ResourceInfo other) {
        return other != null && id == other.id && storageType == other.storageType
                && size == other.size && hitTime == other.hitTime
                && usingCount == other.usingCount && saveFinished == other.saveFinished
                && modifiedTime == other.modifiedTime && Objects.equals(url, other.url)
                && Objects.equals(tag, other.tag) && Objects.equals(path, other.path)
                && Objects.equals(hash, other.hash) && Objects.equals(mimeType, other.mimeType)
                && Objects.equals(encoding, other.encoding) && Objects.equals(md5, other.md5)
                && Objects.equals(headers, other.headers);
    }

    public CacheResourceBuilder builder() {
        return new CacheResourceBuilder(this);
    }

    public CacheResourceBuilder toBuilder() {
        return new CacheResourceBuilder(this);
    }

    /** Headers as stored: a JSON object of names to values; null for none. */
    public static String headersOf(HashMap<String, String> headers) {
        if (headers == null) return null;
        return new JSONObject(headers).toString();
    }

    public static String decodeHeaders(HashMap<String, String> headers) {
        return headersOf(headers);
    }

    /** The stored headers back as a map; null for none or for text that isn't a JSON object. */
    public static HashMap<String, String> parseHeaders(String headers) {
        if (TextUtils.isEmpty(headers)) return null;
        try {
            JSONObject json = new JSONObject(headers);
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                map.put(name, json.optString(name));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static HashMap<String, String> toHashMap(String headers) {
        return parseHeaders(headers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(tag);
        dest.writeString(path);
        dest.writeInt(storageType);
        dest.writeLong(size);
        dest.writeLong(hitTime);
        dest.writeString(hash);
        dest.writeString(mimeType);
        dest.writeString(encoding);
        dest.writeInt(usingCount);
        dest.writeInt(saveFinished ? 1 : 0);
        dest.writeLong(modifiedTime);
        dest.writeString(md5);
        dest.writeString(headers);
    }

    public static final Creator<ResourceInfo> CREATOR = new Creator<ResourceInfo>() {
        @Override
        public ResourceInfo createFromParcel(Parcel in) {
            return new ResourceInfo(in);
        }

        @Override
        public ResourceInfo[] newArray(int size) {
            return new ResourceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ResourceInfo{id=" + id + ", url=" + url + ", tag=" + tag + ", path=" + path
                + ", storageType=" + storageType + ", size=" + size + ", hash=" + hash
                + ", mimeType=" + mimeType + ", usingCount=" + usingCount
                + ", saveFinished=" + saveFinished + "}";
    }

    /** A copy of a resource with some fields changed; the setters have two names each. */
    public static class CacheResourceBuilder {
        private long id;
        private String url;
        private String tag;
        private String path;
        private int storageType;
        private long size;
        private long hitTime;
        private String hash;
        private String mimeType;
        private String encoding;
        private int usingCount;
        private boolean saveFinished;
        private long modifiedTime;
        private String md5;
        private String headers;

        public CacheResourceBuilder(ResourceInfo from) {
            id = from.id;
            url = from.url;
            tag = from.tag;
            path = from.path;
            storageType = from.storageType;
            size = from.size;
            hitTime = from.hitTime;
            hash = from.hash;
            mimeType = from.mimeType;
            encoding = from.encoding;
            usingCount = from.usingCount;
            saveFinished = from.saveFinished;
            modifiedTime = from.modifiedTime;
            md5 = from.md5;
            headers = from.headers;
        }

        public CacheResourceBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public CacheResourceBuilder setRefCount(int usingCount) {
            this.usingCount = usingCount;
            return this;
        }

        public CacheResourceBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public CacheResourceBuilder filePath(String path) {
            return setPath(path);
        }

        public CacheResourceBuilder storageType(int storageType) {
            this.storageType = storageType;
            return this;
        }

        public CacheResourceBuilder size(long size) {
            this.size = size;
            return this;
        }

        public CacheResourceBuilder setHash(String hash) {
            this.hash = hash;
            return this;
        }

        public CacheResourceBuilder hash(String hash) {
            return setHash(hash);
        }

        public CacheResourceBuilder setLoaded(boolean saveFinished) {
            this.saveFinished = saveFinished;
            return this;
        }

        public CacheResourceBuilder saveFinished(boolean saveFinished) {
            return setLoaded(saveFinished);
        }

        public ResourceInfo build() {
            return new ResourceInfo(id, url, tag, path, storageType, size, hitTime, hash, mimeType,
                    encoding, usingCount, saveFinished, modifiedTime, md5, headers);
        }
    }
}
