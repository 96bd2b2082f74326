/*
 * Holds one stored resource set: its uri, version, comma-joined owner list, cache state code and
 * resource URLs. Rows are turned into objects by the cursor constructor and back into database
 * values by toContentValues. Owners and URLs are stored as single comma-separated strings. For
 * that reason no owner name or URL can itself contain a comma without being split apart when read
 * back. Two pieces of derived state, the owner set and the download request, are built on first
 * use and cached.
 */
package app.resource;

import app.cache2.ResourceSetParams;
import app.download.ReadOnlySet;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ResourceSet {
    public final long id;
    public final String uri;
    public final String version;
    public final String owners;
    public final int cacheState;
    public final String[] resUrls;

    /**
     * Cached by getRequest and left out of equals and hashCode.
     */
    private ResourceSetParams request;

    /**
     * Parsed lazily from owners by getOwnerSet and left out of equals and hashCode.
     */
    private ReadOnlySet ownerSet;

    public ResourceSet(long id,
                       String uri,
                       String version,
                       String owners,
                       int cacheState,
                       String[] resUrls) {
        this.id = id;
        this.uri = uri;
        this.version = version;
        this.owners = owners;
        this.cacheState = cacheState;
        this.resUrls = resUrls;
    }

    public static String joinUrls(String[] urls) {
        // A null or empty array gives null, not an empty string, so the data column is stored as
        // null.
        if (null == urls || urls.length == 0) {
            return null;
        }
        StringBuilder joiner = new StringBuilder();
        int c = urls.length;
        for (int i = 0; i < c; i++) {
            String url = urls[i];
            joiner.append(url);

            // The loop returns on its last element, so any non-empty array ends here. For example,
            // {"a","b"} gives "a,b", with no trailing comma.
            if (i == (c - 1)) {
                return joiner.toString();
            }
            joiner.append(',');
        }
        throw new Error("Never be here!");
    }

    public static String cacheStateToString(int cacheState) {
        switch (cacheState) {
            case 1:
                return "cached";
            case 2:
                return "miss-resource";
            case 0:
                return "not-cache";
        }
        // Codes other than 0, 1 and 2 still print; for example, 7 gives "unknow-7".
        return "unknow-" + cacheState;
    }

    public static String joinOwners(HashSet<String> owners) {
        StringBuilder joiner = new StringBuilder();

        // HashSet order is not fixed, so the same owners can join in a different order. The owners
        // strings then differ and equals reports the sets as unequal.
        for (String owner : owners) {
            joiner.append(owner).append(",");
        }

        // An empty set gives "", unlike joinStrings and joinUrls, which give null.
        if (joiner.length() > 0) {
            // remove last ','
            joiner.deleteCharAt(joiner.length() - 1);
        }
        return joiner.toString();
    }

    public static String joinStrings(Set<String> ss) {
        if (null == ss || ss.isEmpty()) {
            return null;
        }
        StringBuilder joiner = new StringBuilder();
        for (String s : ss) {
            joiner.append(s);
            joiner.append(',');
        }
        // Safe only because the empty case returned above; it removes the single trailing comma.
        joiner.deleteCharAt(joiner.length() - 1);
        return joiner.toString();
    }

    /**
     * Leaves this object unchanged and returns the union as a new joined string for the caller to
     * store.
     */
    public String mergeOwners(Collection<String> newOwners) {
        HashSet<String> allOwners = new HashSet<>(getOwnerSet());
        allOwners.addAll(newOwners);
        return joinOwners(allOwners);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("owners", owners);
        values.put("version", version);
        values.put("cache_state", cacheState);
        // data_type is always written as -1, and data holds the comma-joined URLs or null.
        values.put("data_type", -1);
        values.put("data", joinUrls(resUrls));
        return values;
    }

    /**
     * Uses only the argument, not this set's owners field.
     */
    public ContentValues ownersContentValues(HashSet<String> owners) {
        ContentValues values = new ContentValues();
        values.put("owners", joinOwners(owners));
        return values;
    }

    public ResourceSetParams getRequest() {
        // The request is built once and then reused, since the fields it reads never change.
        if (this.request != null) {
            return this.request;
        }

        ResourceSetParams.Builder builder = new ResourceSetParams.Builder(this.uri, this.version);
        // A null URL array yields a request with no resources, not an error.
        for (String res : this.resUrls != null ? this.resUrls : new String[0]) {
            builder.addResource(res);
        }
        return this.request = builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ResourceSet.class != o.getClass()) return false;

        ResourceSet that = (ResourceSet) o;

        if (this.id != that.id) {
            return false;
        }
        if (this.cacheState != that.cacheState) {
            return false;
        }
        if (!Objects.equals(this.uri, that.uri)) {
            return false;
        }
        if (!Objects.equals(this.version, that.version)) {
            return false;
        }
        if (!Objects.equals(this.owners, that.owners)) {
            return false;
        }
        // Compares URL arrays element by element, which matches Arrays.hashCode in hashCode.
        return Arrays.equals(this.resUrls, that.resUrls);
    }

    public ReadOnlySet getOwnerSet() {
        if (null == this.ownerSet) {
            if (!TextUtils.isEmpty(this.owners)) {
                // For example, "a,b" becomes {a, b}. String.split drops trailing empty pieces, so
                // "a,b," gives the same set.
                String[] owners = this.owners.split(",");
                this.ownerSet = new ReadOnlySet(Arrays.asList(owners));
            } else {
                // A null or empty owners string yields an empty set, not null.
                this.ownerSet = new ReadOnlySet();
            }
        }
        return this.ownerSet;
    }

    public String getOwners() {
        return owners;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, in the same
        // way as Long.hashCode.
        long tempId = this.id;
        int result = (int) (tempId ^ (tempId >>> 32));
        result = 31 * result + (this.uri != null ? this.uri.hashCode() : 0);
        result = 31 * result + (this.version != null ? this.version.hashCode() : 0);
        result = 31 * result + (this.owners != null ? this.owners.hashCode() : 0);
        result = 31 * result + this.cacheState;
        result = 31 * result + Arrays.hashCode(this.resUrls);
        return result;
    }

    public boolean containsAllOwners(Collection<String> owners) {
        return getOwnerSet().containsAll(owners);
    }

    public boolean containsOwner(String owner) {
        return getOwnerSet().contains(owner);
    }

    @Override
    public String toString() {
        return "ResourceSet{" +
                "id=" + this.id +
                ", uri='" + this.uri + '\'' +
                ", version='" + this.version + '\'' +
                ", owners='" + this.owners + '\'' +
                ", cacheState=" + cacheStateToString(this.cacheState) +
                ", resUrls=" + Arrays.toString(this.resUrls) +
                '}';
    }

    public ResourceSet(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.uri = cursor.getString(1);
        this.version = cursor.getString(2);
        this.owners = cursor.getString(3);

        // Builds and caches the owner set while reading the row; it reads only owners, which is
        // already assigned.
        getOwnerSet();

        // Column 5 is never read; the URLs come from column 6.
        this.cacheState = cursor.getInt(4);

        String ress = cursor.getString(6);
        // An empty or null data column leaves resUrls null, which joinUrls writes back as null.
        if (!TextUtils.isEmpty(ress)) {
            this.resUrls = ress.split(",");
        } else {
            this.resUrls = null;
        }
    }
}
