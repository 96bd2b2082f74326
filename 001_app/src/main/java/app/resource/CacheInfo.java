package app.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * One cached resource set and the resources linked to it. revision moves on every change, so a
 * holder can tell whether what it checked is still current; a deleted set has revision -1.
 */
public class CacheInfo {
    public ResourceSet set;
    public final List<ResourceInfo> resources;
    public long revision;

    public CacheInfo(ResourceSet set, List<ResourceInfo> resources) {
        this.set = set;
        this.resources = resources;
    }

    public ResourceInfo findResource(String url) {
        for (ResourceInfo resource : resources) {
            if (url.equals(resource.url)) return resource;
        }
        return null;
    }

    /**
     * Replaces (or with delete removes) the linked resource with the same id. Returns false when
     * this set does not hold it.
     */
    public boolean updateResource(ResourceInfo resource, boolean delete) {
        for (int i = 0, size = resources.size(); i < size; i++) {
            if (resources.get(i).id != resource.id) continue;
            if (delete) {
                resources.remove(i);
            } else {
                resources.set(i, resource);
            }
            revision++;
            return true;
        }
        return false;
    }

    /**
     * Links (or with link false unlinks) a resource to this set, as the resource manager reports
     * a link added or removed.
     */
    public void linkResource(ResourceInfo resource, boolean link) {
        updateResource(resource, true);
        if (link) {
            resources.add(resource);
        }
        revision++;
    }

    /** A copy that later changes to this set do not touch. */
    public CacheInfo snapshot() {
        CacheInfo copy = new CacheInfo(set, new ArrayList<>(resources));
        copy.revision = revision;
        return copy;
    }

    public void updateSet(ResourceSet set) {
        this.set = set;
        revision++;
    }
}
