/*
 * For one screen, turns the torralix source's sections into page contents and keeps that screen's
 * owner cache in line with them. init, handed to initAfter by start, reads the current contents,
 * applies and saves them, then subscribes, so each later content change repeats the apply-and-save
 * step. Applying edits the cache to keep complete entries and request missing ones, mirrors each
 * entry's state in the cache reporter, then calls onContentsChanged. Cache list and load-state
 * changes go to onCacheChanged. The main screen uses the default source and reporter with key
 * "page-normal"; others use registry subsystems and a key suffixed with the screen id.
 */
package app.page2;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.monitor.LoaderListenerAdapter;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torralix.content.TorralixContentSource;
import torralix.content.TorralixContents;
import torralix.content.NormalContentSource;
import torralix.content.RenderData;

/**
 * Keeps a screen's page contents in step with its torralix source: it keeps or requests their
 * cache entries, reports cache state, saves contents to history and notifies subclasses.
 */
public abstract class PageContentsProvider extends AppBase {

    /**
     * Writes page contents to history as a JSON object whose "contents" array is built with the
     * content converter; encode returns null if building the JSON fails.
     */
    private static final JsonConverter PAGE_CONTENTS_JSON = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((PageContents) data);
        }

        @Override
        public PageContents fromJson(JSONObject json) {
            return new PageContents(JsonUtils.fromJsonArray(
                    json.optJSONArray("contents"), RenderData.contentConverter));
        }

        public JSONObject encode(PageContents contents) {
            try {
                final JSONObject json = new JSONObject();
                final JSONArray data = JsonUtils.listToJsonArray(contents.contents, RenderData.contentConverter);
                json.put("contents", data);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Pairs the converter with the saved value so the history store can encode and decode page
     * contents.
     */
    private static final HistoryStore.Key PAGE_CONTENTS_KEY = new HistoryStore.Key(PAGE_CONTENTS_JSON);

    private final CacheManager2 cacheService = CacheManager2.getInstance();
    private final CacheReporter cacheReporter;

    private final CacheManager cacheHandle;
    private final TorralixContentSource torraLixContent;
    private final String pageKey;
    private final HistoryStore dataStore;

    private PageContents contents;

    public PageContentsProvider(long screenId) {
        this.dataStore = ScreenSubsystemRegistry.getInstance().getScreenCache(screenId);


        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            torraLixContent = TorralixContentSource.getDefault();
            cacheReporter = CacheReporter.getInstance();
            pageKey = "page-normal";
        } else {
            ScreenSubsystemRegistry registry = ScreenSubsystemRegistry.getInstance();
            torraLixContent = (TorralixContentSource) registry.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixContent);
            cacheReporter = (CacheReporter) registry.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.cacheReporter);
            // The suffix keeps each screen's owner cache and reporter entries apart, e.g. screen 7
            // uses "page-normal_7".
            pageKey = "page-normal_" + screenId;
        }
        // One owner cache per page key, fetched once and kept for the provider's life.
        cacheHandle = cacheService.getOwnerCache(pageKey);
    }


    private CacheManager.CacheListener cacheListener = new LoaderListenerAdapter() {
        @Override
        public void onCacheListChanged(List caches) {
            onCacheChanged();
        }

        @Override
        public void onLoadStateChanged(CacheManager2.ResourceSetLoad rset, int state) {
            onCacheChanged();
            // Reports the resource set's uri with the delete policy CacheManager derives from the
            // new load state.
            cacheReporter.setCacheState(pageKey,
                    rset.request.uri, CacheManager.toDeletePolicy(state)
            );
        }
    };

    private TorralixContentSource.ContentListener loadListener = new TorralixContentSource.ContentListener() {
        @Override
        public void onContentChanged(TorralixContents torralix) {
            final PageContents contents = createContents(torralix);
            // Stored before applying, so a getContents call inside onContentsChanged already sees
            // the new value.
            PageContentsProvider.this.contents = contents;
            applyPageContents(contents);
            // Saved after applying, even when the contents are null.
            dataStore.save("torralix_page_contents", PAGE_CONTENTS_KEY, PageContentsProvider.this.contents, null);
        }
    };

    private void applyPageContents(PageContents contents) {
        final CacheManager.CacheEdit edit = cacheHandle.edit();
        // Reporter state for this key is cleared first, so only the entries reported below remain.
        cacheReporter.clearState(pageKey);

        if (contents == null || contents.contents == null || contents.contents.isEmpty()) {
            // With null or empty contents nothing is kept, and the edit only deletes unused
            // entries.
            edit.deleteUnused().commit();
        } else {
            for (Object obj : contents.contents) {
                final TorralixContents.TorralixContent content = (TorralixContents.TorralixContent) obj;
                // Null entries are skipped, and only entries with no section or a delayed-cache
                // section are handled here.
                if (content != null && ((content.section == null) || content.section.isDelayedCache())) {
                    final ResourceSetParams request;
                    // A complete entry is kept and reported with 2; a missing one becomes a
                    // request added to the edit and is reported with 1; an entry with no request
                    // is neither added nor reported.
                    if (edit.isCacheComplete(content.uri, content.cacheVersion)) {
                        edit.markKeep(content.uri, content.cacheVersion);
                        cacheReporter.addOrUpdateEntry(pageKey, content.uri, content.cacheVersion,
                                content.vscfId, content.vscsId, "wddzp", 2);
                    } else if ((request = NormalContentSource.toRequest(content)) != null) {
                        edit.addParam(request, 2);
                        cacheReporter.addOrUpdateEntry(pageKey, content.uri, content.cacheVersion,
                                content.vscfId, content.vscsId, "wddzp", 1);
                    }
                }
            }
            edit.deleteUnused().commit();
        }

        // Called on every apply, including the null case, after the cache edit is committed.
        onContentsChanged(contents);
    }

    private PageContents createContents(TorralixContents torralix) {
        // A null torralix yields null contents, which applyPageContents treats as empty.
        return torralix == null ? null : new PageContents(NormalContentSource.mergeList(torralix.sections));
    }

    @Override
    protected void init() {
        PageContents contents = createContents(torraLixContent.getContents());
        cacheHandle.addListener(cacheListener);
        this.contents = contents;
        applyPageContents(this.contents);
        dataStore.save("torralix_page_contents", PAGE_CONTENTS_KEY, this.contents, null);
        // Subscribing after the first apply and save means every later source change applies and
        // saves again.
        torraLixContent.addListener(loadListener);
        markInited();
    }

    public void start() {
        // Passes the cache service, reporter and content source to initAfter as the dependencies
        // of init.
        initAfter(CacheManager2.getInstance(), cacheReporter, torraLixContent);
    }

    /**
     * The owner cache outlives this provider, so its listener is removed here.
     */
    public void stop() {
        cacheHandle.removeListener(cacheListener);
    }

    /**
     * Called on each cache list change and each load-state change of the owner cache.
     */
    protected abstract void onCacheChanged();

    /**
     * Receives null when the source had no contents.
     */
    protected abstract void onContentsChanged(PageContents contents);

    public CacheManager getCache() {
        return cacheHandle;
    }

    /**
     * Null until init runs, or when the source had no contents.
     */
    public PageContents getContents() {
        return this.contents;
    }
}
