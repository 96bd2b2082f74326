/*
 * Holds one process-wide map from a ResourceKey's key string to the ResourceKey last stored under
 * it, with the instance created on the first getInstance call. putEntry replaces any entry with
 * the same key, getEntry returns the stored object rather than its argument, and getEntry and
 * removeEntry ignore null.
 */
package app.monitor;

import app.resource.ResourceKey;

import java.util.HashMap;

public class ResourceCache {
    private static ResourceCache instance;
    private HashMap entries = new HashMap();

    private ResourceCache() {
    }

    public static ResourceCache getInstance() {
        ResourceCache resourceCache = instance;
        if (resourceCache != null) {
            return resourceCache;
        }
        ResourceCache resourceCache2 = new ResourceCache();
        instance = resourceCache2;
        return resourceCache2;
    }

    public ResourceKey getEntry(ResourceKey resourceKey) {
        if (resourceKey == null) {
            return null;
        }
        return (ResourceKey) this.entries.get(resourceKey.key);
    }

    public void putEntry(ResourceKey resourceKey) {
        this.entries.put(resourceKey.key, resourceKey);
    }

    public void removeEntry(String key) {
        if (key == null) {
            return;
        }
        this.entries.remove(key);
    }
}
