/*
 * Turns one screen's torralix contents into a cache plan and keeps that plan in step with later
 * changes. init reads the source's current contents, binds to the owner cache named for the
 * screen, applies them and stores them under torralix_normal_contents, and only then listens to
 * the source. Each apply opens a cache edit, keeps complete items, queues the rest, rebuilds the
 * reporter entries and commits with deleteUnused. The static helpers build resource-set requests
 * and reconcile items against the shared ResourceCache.
 */
package torralix.content;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;
import app.core.Logger2;
import ashy.earl.player_normal.data.LottieTask;
import app.cover2.PlayItemCodec;
import app.cover2.Section;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.monitor.LoaderListenerAdapter;
import app.monitor.ResourceCache;
import app.resource.ResourceKey;

import android.text.TextUtils;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors a TorralixContentSource into its own cache owner. It keeps resources that are already
 * complete, queues the missing ones, and reports their state. Subclasses react through
 * onContentsChanged and onCacheChanged.
 */
public abstract class NormalContentSource extends AppBase {
    /**
     * Writes NormalContents as an object whose contents array holds each item converted by
     * RenderData.contentConverter, and reads that shape back; a JSONException while writing is
     * printed and yields null.
     */
    public static final JsonConverter serializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return toContentsJson((NormalContents) o);
        }

        @Override
        public NormalContents fromJson(JSONObject json) {
            return new NormalContents(JsonUtils.fromJsonArray(json.optJSONArray("contents"), RenderData.contentConverter));
        }

        public JSONObject toContentsJson(NormalContents obj) {
            try {
                JSONArray contents = JsonUtils.listToJsonArray(obj.items, RenderData.contentConverter);
                return new JSONObject().put("contents", contents);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    private static final HistoryStore.JsonCodec typeKey = new HistoryStore.JsonCodec(NormalContentSource.serializer);

    private final HistoryStore store;
    private final CacheManager2 cacheManager;
    private final CacheReporter reporter;
    private final TorralixContentSource source;
    private final String cacheName;
    /**
     * Last contents applied; null when the source had none, and replaced only by a list that
     * differs under NormalContents.equals.
     */
    private NormalContents contents;
    private CacheManager requestManager;
    /**
     * Runs only on a real change: an equal list skips the cache edit, the subclass callback and
     * the store write.
     */
    private final TorralixContentSource.ContentListener itemListener = new TorralixContentSource.ContentListener() {
        @Override
        public void onContentChanged(TorralixContents newContent) {
            NormalContents newNcontents = toContents(newContent);
            if (contents == null || !contents.equals(newNcontents)) {
                contents = newNcontents;
                applyContents(contents);
                store.putObject("torralix_normal_contents", typeKey, newNcontents, null);
            }
        }
    };

    /**
     * Every cache list change or load state change reaches the subclass; load changes also report
     * a state for that request's uri, derived from the queue count.
     */
    private final CacheManager.CacheListener cacheListener= new LoaderListenerAdapter() {
        @Override
        public void onCacheListChanged(List list) {
            onCacheChanged();
        }

        @Override
        public void onLoadStateChanged(CacheManager2.ResourceSetLoad load, int inQueue) {
            onCacheChanged();

            reporter.setCacheState(cacheName, load.request.uri, CacheManager.toDeletePolicy(inQueue));
        }
    };

    /**
     * Called at the end of every applyContents, after the edit is committed; the argument may be
     * null.
     */
    protected abstract void onContentsChanged(NormalContents newNcontents);

    protected abstract void onCacheChanged();

    public NormalContentSource(long sourceId) {
        this.store = ScreenSubsystemRegistry.getInstance().getScreenCache(sourceId);
        this.cacheManager = CacheManager2.getInstance();
        // The main screen uses the default source, the global reporter and the cache "torralix".
        // Sub screen 7 uses its own registered source and reporter and the cache "torralix_7".
        if (ScreenSubsystemRegistry.isMainScreen(sourceId)) {
            this.source = TorralixContentSource.getDefault();
            this.reporter = CacheReporter.getInstance();
            this.cacheName = "torralix";
        } else {
            ScreenSubsystemRegistry screensReg = ScreenSubsystemRegistry.getInstance();
            this.source = (TorralixContentSource) screensReg.getSubSystem(sourceId, ScreenSubsystemRegistry.SubSystem.torralixContent);
            this.reporter = (CacheReporter) screensReg.getSubSystem(sourceId, ScreenSubsystemRegistry.SubSystem.cacheReporter);
            this.cacheName = "torralix_" + sourceId;
        }
    }

    private void applyContents(NormalContents contents) {
        CacheManager.CacheEdit cache;
        cache = requestManager.edit();
        // Reporter state for this cache is wiped before the loop, so entries come only from the
        // items applied now.
        reporter.clearState(cacheName);
        if (contents != null && contents.items != null && !contents.items.isEmpty()) {
            for (TorralixContents.TorralixContent b : (List<TorralixContents.TorralixContent>) contents.items) {
                if (b == null) continue;
                // A complete set is kept and reported with state 2; an incomplete one is queued
                // with priority 2 and reported with state 1.
                if (cache.isCacheComplete(b.first, b.second)) {
                    cache.markKeep(b.first, b.second);
                    // 如果存在新的字段就做新字段内容的上报，否则还是做老的字段的上报
                    if (b.vscfId != 0 && b.vscsId != 0) {
                        reporter.addOrUpdateEntry(cacheName, b.first, b.second, b.vscfId, b.vscsId, "wddzp", 2);
                    } else {
                        reporter.addOrUpdateEntry(cacheName, b.first, b.second, b.taskId, b.sectionId, "vs", 2);
                    }
                } else {
                    ResourceSetParams request = toRequest(b);
                    // Items with neither csData nor a section give no request and are skipped
                    // without being queued, kept or reported.
                    if (request == null) continue;
                    cache.addParam(request, 2);
                    // 如果存在新的字段就做新字段内容的上报，否则还是做老的字段的上报
                    if (b.vscfId != 0 && b.vscsId != 0) {
                        reporter.addOrUpdateEntry(cacheName, b.first, b.second, b.vscfId, b.vscsId, "wddzp", 1);
                    } else {
                        reporter.addOrUpdateEntry(cacheName, b.first, b.second, b.taskId, b.sectionId, "vs", 1);
                    }
                }
            }
            // Both branches commit with deleteUnused, so a null or empty list still commits an
            // edit with nothing kept.
            cache.deleteUnused().commit();
        } else {
            cache.deleteUnused().commit();
        }
        onContentsChanged(contents);
    }

    /**
     * Reconciles an item with ResourceCache's entry for it. With no entry, the item's section, or
     * else the item, is stored and the item returned. Otherwise download data is compared, and an
     * unchanged item is returned without touching the cache; a changed one is logged and answered
     * with the stored item, a rebuild around the stored Section, or null for any other stored
     * type.
     */
    private static TorralixContents.TorralixContent mergeItem(TorralixContents.TorralixContent b) {
        boolean dataChanged;
        ResourceKey oldB;
        ResourceCache resCache = ResourceCache.getInstance();
        oldB = resCache.getEntry(b);
        if (oldB == null) {
            if (b.section != null) {
                resCache.putEntry(b.section);
            } else {
                resCache.putEntry(b);
            }
            return b;
        } else {
            if (oldB instanceof Section && b.section != null) {
                dataChanged = PlayItemCodec.isDataChanged(b.section, (Section) oldB);
            } else if (oldB instanceof TorralixContents.TorralixContent) {
                dataChanged = !Objects.equals(b.csData, ((TorralixContents.TorralixContent) oldB).csData);
                if (!Objects.equals(b.videoThumb, ((TorralixContents.TorralixContent) oldB).videoThumb)) {
                    dataChanged = true;
                }
                if (b.section != null && PlayItemCodec.isDataChanged(b.section, ((TorralixContents.TorralixContent) oldB).section)) {
                    dataChanged = true;
                }
            } else {
                dataChanged = true;
            }
        }
        if (dataChanged) {
            Logger2.errorFormat("app", "dataChangedUnexpected, same etag[%s]", b.etag);
            Logger2.errorFormat("app", "---------------------, old:%s", oldB);
            Logger2.errorFormat("app", "---------------------, new:%s", b);
            if (oldB instanceof TorralixContents.TorralixContent) {
                return (TorralixContents.TorralixContent) oldB;
            }
            if (oldB instanceof Section) {
                Section section = (Section) oldB;
                // Keeps the new item's identity fields but takes the cached Section; duration is
                // cast because the constructor takes a float.
                return new TorralixContents.TorralixContent(b.type, b.taskId, b.sectionId, b.sectionType, (float) b.duration, b.etag, b.csData, section,
                        b.videoThumb, b.vscfId, b.vscsId);
            }
            return null;
        }
        return b;
    }

    /**
     * Keeps only the item list, so taskId, sections, extras, version and name do not affect
     * NormalContents equality; null gives null.
     */
    private NormalContents toContents(TorralixContents newContent) {
        if (newContent == null) {
            return null;
        }
        return new NormalContents(newContent.contents);
    }

    /**
     * Keys the set by the lottie uri and version and adds the main url first, then each image url
     * in order; imgUrls must not be null.
     */
    public static ResourceSetParams toCacheEntry(LottieTask.LottieContent content) {
        ResourceSetParams.Builder builder = new ResourceSetParams.Builder(content.uri, content.version).addResource(content.url);
        if (!content.imgUrls.isEmpty()) {
            for (String url : content.imgUrls) {
                builder.addResource(url);
            }
        }
        return builder.build();
    }

    /**
     * Returns null for a null item or one with no csData entries and no section.
     */
    public static ResourceSetParams toRequest(TorralixContents.TorralixContent b) {
        if (b == null) {
            return null;
        }
        if ((b.csData == null || b.csData.isEmpty()) && b.section == null) {
            return null;
        }
        ResourceSetParams.Builder builder = new ResourceSetParams.Builder(b.first, b.etag);
        if (b.csData != null) {
            for (TorralixContents.TorralixContent.CsData csData : (ArrayList<TorralixContents.TorralixContent.CsData>) b.csData) {
                // The http prefix also admits https; an item whose only url is non-http and has no
                // section still yields a request with no resources.
                if (!TextUtils.isEmpty(csData.csUrl) && csData.csUrl.startsWith("http")) {
                    builder.addResource(csData.csUrl);
                }
            }
        }
        if (b.videoThumb != null && b.videoThumb.startsWith("http")) {
            builder.addResource(b.videoThumb);
        }
        if (b.section != null) {
            PlayItemCodec.collectDownloadUrls(builder, b.section);
        }
        return builder.build();
    }

    public CacheManager getRequestManager() {
        return requestManager;
    }

    /**
     * Runs mergeItem over every non-null item, so [a, null, b] becomes [mergeItem(a),
     * mergeItem(b)]; a null from mergeItem is still added. A null or empty list is returned
     * unchanged.
     */
    public static List mergeList(List in) {
        if (in != null && !in.isEmpty()) {
            TorralixContents.TorralixContent res;
            List out = new ArrayList();
            int l = in.size();
            for (int i = 0; i < l; i++) {
                res = (TorralixContents.TorralixContent) in.get(i);
                if (res != null) {
                    out.add(mergeItem(res));
                }
            }
            return out;
        }
        return in;
    }

    @Override
    protected void init() {
        // Contents are read before the source listener is added, and the listener is added only
        // after the first apply and store write.
        NormalContents old = toContents(source.getContents());
        // The owner cache and its listener are set up before applyContents, which opens its edit
        // on requestManager.
        requestManager = cacheManager.getOwnerCache(cacheName);
        requestManager.addListener(cacheListener);
        contents = old;
        applyContents(contents);
        store.putObject("torralix_normal_contents", typeKey, contents, null);
        source.addListener(itemListener);
        markInited();
    }

    public NormalContents getContents() {
        return contents;
    }

    public void start() {
        initAfter(CacheManager2.getInstance(), reporter, source);
    }

    public void stop() {
        // requestManager is set only by init, so the owner cache is looked up again.
        cacheManager.getOwnerCache(cacheName).removeListener(cacheListener);
    }

    public CacheManager2.ResourceSetLoad getEntry(String key, String etag) {
        return requestManager.getCache(key, etag);
    }
}
