/*
 * Gives no-op bodies to the CacheManager.CacheListener callbacks for resource-list changes,
 * per-resource start, success, failure and progress, and whole-load start, error, progress,
 * success, cancel, state and cache-list changes. A listener can therefore extend it and override
 * only the events it handles.
 */
package app.monitor;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.resource.ResourceInfo;

import java.util.HashSet;
import java.util.List;

/**
 * Abstract although every method declared here has a body, so it is used only through a subclass.
 */
public abstract class LoaderListenerAdapter implements CacheManager.CacheListener {
    @Override
    public void onResourceListChanged(CacheManager2.ResourceSetLoad load, HashSet<String> set) {
    }

    @Override
    public void onResourceLoadStart(CacheManager2.ResourceSetLoad load, String resource) {
    }

    @Override
    public void onResourceLoadSucceed(CacheManager2.ResourceSetLoad load, String resource, ResourceInfo resourceInfo) {
    }

    @Override
    public void onResourceLoadFailed(CacheManager2.ResourceSetLoad load, String resource, int errorCode, Throwable error) {
    }

    @Override
    public void onResourceLoadProgress(CacheManager2.ResourceSetLoad load, String resource, long loaded, long total) {
    }

    @Override
    public void onLoadStart(CacheManager2.ResourceSetLoad load) {
    }

    @Override
    public void onLoadError(CacheManager2.ResourceSetLoad load, CacheManager2.ErrorInfo errorInfo, boolean flag) {
    }

    @Override
    public void onLoadProgress(CacheManager2.ResourceSetLoad load, long loaded, long total) {
    }

    @Override
    public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
    }

    @Override
    public void onLoadCancel(CacheManager2.ResourceSetLoad load, int reason) {
    }

    @Override
    public void onLoadStateChanged(CacheManager2.ResourceSetLoad load, int state) {
    }

    @Override
    public void onCacheListChanged(List<CacheManager2.ResourceSetLoad> list) {
    }
}
