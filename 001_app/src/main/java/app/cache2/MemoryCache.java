/*
 * Keeps the in-memory index of cached resource sets and tells the owning CacheManager2 when one
 * changes. Each CacheInfo is reachable by set id in cacheSets and by set uri in cacheByUri, where
 * one uri can hold several versions. The update methods keep both indexes in step. init must run
 * first, since each set an update touches is passed to owner.drainPending.
 */
package app.cache2;

import android.util.Log;
import collection.LongSparseMap;
import app.core.Logger2;
import app.core.StringUtils;
import app.monitor.CommonUtils;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.resource.ResourceSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class MemoryCache {

    private CacheManager2 owner;

    private LongSparseMap cacheSets = new LongSparseMap();
    private HashMap cacheByUri = new HashMap();

    /**
     * Returns the live map itself, so changes made by callers alter this index.
     */
    HashMap<String, List<CacheInfo>> getCacheByUri() {
        return cacheByUri;
    }

    LongSparseMap getCacheSets() {
        return cacheSets;
    }

    /**
     * Returns the first set under uri whose version equals the given one. Returns null when the
     * uri is unknown, its list is empty or no version matches.
     */
    CacheInfo findSet(String uri,String version) {
        StringUtils.checkInit();
        List sets = (List) cacheByUri.get(uri);
        if (sets == null || sets.isEmpty()) {
            return null;
        }

        for (Iterator it = sets.iterator();it.hasNext();) {
            CacheInfo info = (CacheInfo)it.next();
            if (StringUtils.equals(info.set.version, version)) {
                return info;
            }
        }

        return null;
    }

    /**
     * True when any set under uri has cacheState 1.
     */
    boolean hasLoadedSet(String uri) {
        StringUtils.checkInit();
        List sets = (List)cacheByUri.get(uri);
        if (sets == null || sets.isEmpty()) {
            return false;
        }

        for (Iterator it = sets.iterator();it.hasNext();) {
            CacheInfo info = (CacheInfo)it.next();
            ResourceSet info2 = info.set;
            if (info2.cacheState == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * A second call throws once owner is set, even if the first got no sets. Every set is indexed
     * before any drainPending call, so the owner sees the full index.
     */
    public void init(List sets,CacheManager2 owner) {
        if (this.owner != null) {
            throw new IllegalAccessError("Cache already inited!");
        }

        this.owner = owner;

        if (sets == null || sets.isEmpty()) {
            return;
        }

        for (Iterator it = sets.iterator();it.hasNext();) {
            CacheInfo set = (CacheInfo)it.next();
            cacheSets.put(set.set.id, set);

            List cacheSetsForUri = (List)cacheByUri.get(set.set.uri);
            if (cacheSetsForUri == null) {
                cacheSetsForUri = new ArrayList();
                cacheByUri.put(set.set.uri, cacheSetsForUri);
            }

            cacheSetsForUri.add(set);
        }

        for (Iterator it = sets.iterator();it.hasNext();) {
            CacheInfo set = (CacheInfo)it.next();
            owner.drainPending(set);
        }
    }

    /**
     * Applies a link or unlink of one resource to the set with this id; an unknown id is only
     * logged, and nothing is drained.
     */
    void linkUpdate(ResourceSet set, ResourceInfo resource, boolean delete) {
        CacheInfo ds = (CacheInfo)cacheSets.get(set.id);
        if (ds == null) {
            Logger2.errorFormat("cache","%s~ linkUpdate, can't find set:%s, resource:%s",
                    "MemoryCache",
                    set,
                    resource);
            return;
        }

        ds.linkResource(resource,delete);
        if (Logger2.isLoggable("cache",Log.DEBUG)) {
            if (delete) {
                Logger2.debugFormat("cache","%s~ linkUpdate-link:[%d]%s-%s <-- [%d]%s",
                        "MemoryCache",
                        set.id,
                        set.uri,
                        set.version,
                        resource.id,
                        CommonUtils.lastChars(resource.uri));
            } else {
                Logger2.debugFormat("cache","%s~ linkUpdate-unlink:[%d]%s-%s <-- [%d]%s",
                        "MemoryCache",
                        set.id,
                        set.uri,
                        set.version,
                        resource.id,
                        CommonUtils.lastChars(resource.uri));
            }
        }

        owner.drainPending(ds);
    }

    /**
     * Offers the resource change to every cached set; only sets whose updateResource returns true
     * are drained.
     */
    void resourceUpdate(ResourceInfo resource, boolean delete) {
        LongSparseMap infos = cacheSets;
        CacheManager2 mgr = owner;

        for (int i = 0,len = infos.size();i < len;i++) {
            CacheInfo it = (CacheInfo)infos.valueAt(i);
            if (it.updateResource(resource, delete)) {
                mgr.drainPending(it);
            }
        }
    }

    /**
     * Delete marks the CacheInfo with revision -1 and removes it from both indexes, but leaves the
     * uri list in place even when empty. An add creates a CacheInfo with an empty resource list;
     * an existing id is updated in place.
     */
    void setUpdate(ResourceSet set, boolean delete) {
        CacheInfo ds = (CacheInfo)cacheSets.get(set.id);
        if (delete) {
            if (ds == null) {
                Logger2.errorFormat("cache","%s~ setUpdate, can't find delete set:%s",
                        "MemoryCache",
                        set);
                return;
            }

            ds.revision = -1L;

            cacheSets.remove(set.id);

            List cacheSetsForUri = (List)cacheByUri.get(set.uri);
            if (cacheSetsForUri == null) {
                // A set found by id must also be listed under its uri.
                throw new IllegalStateException("mCacheByUri not match mCacheById!");
            }
            cacheSetsForUri.remove(ds);

            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~ setUpdate-delete:%s",
                        "MemoryCache",
                        set);
            }
        } else {
            if (ds == null) {
                ds = new CacheInfo(set, new ArrayList());
                cacheSets.put(set.id, ds);

                List cacheSetsForUri = (List)cacheByUri.get(set.uri);
                if (cacheSetsForUri == null) {
                    cacheSetsForUri = new ArrayList();
                    cacheByUri.put(set.uri, cacheSetsForUri);
                }
                cacheSetsForUri.add(ds);

                if (Logger2.isLoggable("cache", Log.DEBUG)) {
                    Logger2.debugFormat("cache", "%s~ setUpdate-add:%s",
                            "MemoryCache",
                            set);
                }
            } else {
                ds.updateSet(set);

                if (Logger2.isLoggable("cache", Log.DEBUG)) {
                    Logger2.debugFormat("cache", "%s~ setUpdate-update:%s",
                            "MemoryCache",
                            set);
                }
            }
        }

        // Runs for deletes too, so the owner is also told about a removed set.
        owner.drainPending(ds);
    }

    /**
     * Each set goes through setUpdate; an unknown one is logged and skipped.
     */
    void deleteSets(List sets) {
        for (Iterator it = sets.iterator();it.hasNext();) {
            ResourceSet resourceSet = (ResourceSet)it.next();
            setUpdate(resourceSet, true);
        }
    }
}
