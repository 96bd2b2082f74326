/*
 * Carries one resource-set request: set uri and version, an ordered list of resource urls, and
 * force and needsUpdate flags, all gathered through Builder. Entries prefixed with "web:" are web
 * resources, which the builder places at the front of the list. equals and hashCode use only the
 * list and uniqueUri, and the hash is cached after the first computation.
 */
package app.cache2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ResourceSetParams {
    public final String uri;
    public final String version;
    public final List resourceList;
    public final String uniqueUri;
    public final boolean needsUpdate;
    public final boolean isForce;
    private int cachedHash = -1;

    /**
     * Assumes the prefix is present and removes the first four characters, e.g. "web:a/b" becomes
     * "a/b".
     */
    public static String stripWebPrefix(String resUrl) {
        return resUrl.substring("web:".length());
    }

    static boolean isWebResource(String resUrl) {
        return !TextUtils.isEmpty(resUrl) && resUrl.startsWith("web:");
    }

    /**
     * Gives the same "uri-version" form the constructor uses for uniqueUri.
     */
    public static String joinUri(String resSetUri, String resSetVersion) {
        return resSetUri + "-" + resSetVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceSetParams that = (ResourceSetParams) o;
        if (!Objects.equals(resourceList, that.resourceList)) return false;
        return uniqueUri.equals(that.uniqueUri);
    }

    @Override
    public int hashCode() {
        // -1 is the "not computed" sentinel, so a real hash of -1 is recomputed on every call.
        if (cachedHash != -1) {
            return cachedHash;
        }
        int result = (resourceList != null ? resourceList.hashCode() : 0);
        result = 31 * result + uniqueUri.hashCode();
        return cachedHash = result;
    }

    @Override
    public String toString() {
        return "SetParams{" +
                "uri='" + uri + '\'' +
                ", version='" + version + '\'' +
                ", resourceList=" + resourceList +
                ", uniqueUri='" + uniqueUri + '\'' +
                '}';
    }

    private ResourceSetParams(String uri, String version, List resourceList, boolean isForce, boolean needsUpdate) {
        this.uri = uri;
        this.version = version;
        this.resourceList = resourceList;
        this.isForce = isForce;
        this.uniqueUri = uri + "-" + version;
        this.needsUpdate = needsUpdate;
    }

    public static class Builder {
        private String uri;
        private String version;
        private List resourceList;
        private boolean force;
        private boolean needsUpdate;

        /**
         * An empty uri is rejected; the version is not checked.
         */
        public Builder(String uri, String version) {
            this.resourceList = new ArrayList(3);
            this.force = false;
            this.needsUpdate = false;
            if (TextUtils.isEmpty(uri)) {
                throw new IllegalArgumentException("Resource set uri must not be null!");
            } else {
                this.uri = uri;
                this.version = version;
            }
        }

        /**
         * Empty and exactly duplicated strings are dropped. Each web entry goes to index 0, so
         * adding "a", "web:x" and then "web:y" gives ["web:y", "web:x", "a"].
         */
        public Builder addResource(String resUrl) {
            if (TextUtils.isEmpty(resUrl)) {
                return this;
            } else {
                boolean isWebResource = ResourceSetParams.isWebResource(resUrl);
                if (this.resourceList.contains(resUrl)) {
                    return this;
                } else if (isWebResource) {
                    this.resourceList.add(0, resUrl);
                    return this;
                } else {
                    this.resourceList.add(resUrl);
                    return this;
                }
            }
        }

        public Builder addResources(List resUrls) {
            if (resUrls != null && !resUrls.isEmpty()) {
                for (String resUrl : (List<String>) resUrls) {
                    this.addResource(resUrl);
                }
            }

            return this;
        }

        public Builder addWebResource(String resUrl) {
            // Adds the "web:" prefix, so the same url given plainly and as a web resource gives
            // two distinct entries.
            return TextUtils.isEmpty(resUrl) ? this : this.addResource("web:" + resUrl);
        }

        public ResourceSetParams build() {
            return new ResourceSetParams(this.uri, this.version, this.resourceList, this.force, this.needsUpdate);
        }

        public ResourceSetParams.Builder markNeedsUpdate() {
            this.needsUpdate = true;
            return this;
        }

        public ResourceSetParams.Builder markForce() {
            this.force = true;
            return this;
        }

        public boolean isEmpty() {
            return this.resourceList.isEmpty();
        }
    }
}
