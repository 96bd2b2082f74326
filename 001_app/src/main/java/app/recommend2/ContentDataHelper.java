/*
 * Keeps one screen's interactive recommendation contents in step with the server and with its
 * download cache. On start, init reads the last saved contents from the screen's history store on
 * the I/O loop and posts them back to the main loop. There onInitFinished registers the screen,
 * dispatch and IM listeners and runs a first fetch check. checkIfNeed starts a request only while
 * the screen is bound, no request is in flight and a recheck is pending, and only when the
 * dispatched version is newer or unknown. Each accepted result is saved, sent to content
 * listeners, turned into cache downloads and passed to the subclass through applyContent, while
 * stop sets released, unregisters everything and cancels any fetch.
 */
package app.recommend2;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;
import app.net.ResultCallback;
import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.cover2.PlayItemCodec;
import app.cover2.Section;
import app.dispatch.DispatchListener;
import app.dispatch.DispatchListenerAdapter;
import app.dispatch.DispatchService;
import app.im.ImClient;
import app.im.MessageListener;
import app.dorsazo.client.HistoryStore;
import app.interactive.InteractiveContents;
import app.interactive2.InteractiveContentRequest;
import app.data.PlayerScreenInfo;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.monitor.LoaderListenerAdapter;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import torralix.content.TorralixContents;
import torralix.content.NormalContentSource;
import torralix.content.RenderData;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply applyContent, the last step for each new contents, and refreshCacheViews,
 * which runs on every cache list change and load-state change.
 */
public abstract class ContentDataHelper extends AppBase {

    /**
     * Shared cache manager; the per-screen owner cache is taken from it with cacheKey.
     */
    private final CacheManager2 cacheManager;
    private final ScreenManager playerController;
    private final ScreenManager.ScreenInfoListener playerStateListener;
    private final DispatchService dispatchManager;
    private final DispatchListener dispatchListener;
    private final MessageListener imListener;
    /**
     * Holds ContentListener entries with no duplicate check; they are told of content updates here
     * and of load-state changes through cacheListener.
     */
    private final List contentListeners;
    /**
     * The no-arg constructor passes 0; checkIfNeed then uses the screen manager's current id when
     * it builds the request.
     */
    private final long playerId;
    /**
     * Per-screen history store; contents are saved under "recommend_contents" through cacheWriter,
     * the same key and converter that init reads with.
     */
    private final HistoryStore contentCache;
    /**
     * The global reporter for the main screen, otherwise the screen's own cacheReporter subsystem.
     */
    private final CacheReporter cacheReporter;
    /**
     * "recommend_interaction" for the main screen, otherwise with "_" and the id appended, so each
     * screen owns a separate cache; for example screen 7 uses "recommend_interaction_7".
     */
    private final String cacheKey;
    private CacheManager.CacheListener cacheListener;
    private CacheManager cacheLoader;

    private boolean initialized;
    /**
     * Set by stop; an init load that returns after it registers no listeners.
     */
    private boolean released;
    /**
     * Pending-fetch flag: checkIfNeed clears it once a request is built, and version changes, IM
     * commands and cancellation on unbind set it again.
     */
    private boolean needRecheckApi;
    /**
     * The request in flight, or null when none; onApiResult, unbinding and stop clear it, which
     * allows the next check to start another request.
     */
    private Task apiTask;
    /**
     * The contents last passed to onContentChanged; its version is compared with the dispatched
     * version to decide whether to fetch.
     */
    private InteractiveContents currentContent;

    /**
     * Set only by the no-arg constructor, so it refers to the last helper built that way.
     */
    private static ContentDataHelper instance;

    /**
     * Converts InteractiveContents to and from a JSON object with the keys singleContents,
     * vsContents, vs_scene_widget_config and version.
     */
    private static final JsonConverter contentConverter = new JsonConverter() {

        @Override
        public JSONObject toJson(Object resObject) {
            return encode((InteractiveContents) resObject);
        }

        @Override
        public InteractiveContents fromJson(JSONObject json) {
            // Single contents go through itemConverter; the other two lists use the converters of
            // their own element types.
            List singleContents = JsonUtils.fromJsonArray(json.optJSONArray("singleContents"), getItemConverter());
            List vsContents = JsonUtils.fromJsonArray(json.optJSONArray("vsContents"), RenderData.contentConverter);
            List sceneLottieContents = JsonUtils.fromJsonArray(json.optJSONArray("vs_scene_widget_config"), InteractiveContentRequest.ralsaVelConverter);

            // optLong gives 0 when "version" is absent, so such restored contents count as older
            // than any positive dispatched version.
            return new InteractiveContents(singleContents, vsContents, sceneLottieContents,
                    json.optLong("version"));
        }

        // Returns null after printing the stack trace when the JSON cannot be built, so toJson can
        // return null.
        public JSONObject encode(InteractiveContents resource) {
            try {
                JSONArray vsList = JsonUtils.listToJsonArray(resource.vsContents, RenderData.contentConverter);
                JSONArray itemsList = JsonUtils.listToJsonArray(resource.singleContents, getItemConverter());
                JSONArray bubbleList = JsonUtils.listToJsonArray(resource.sceneLottieContents, InteractiveContentRequest.ralsaVelConverter);
                return new JSONObject().put("singleContents", itemsList)
                        .put("vsContents", vsList)
                        .put("vs_scene_widget_config", bubbleList)
                        .put("version", resource.version);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }
    };

    /**
     * Maps one SingleContent to flat fields plus three nested objects, each written and read with
     * its own codec; absent numbers read back as 0 and absent strings as "" through the opt
     * getters.
     */
    private static final JsonConverter itemConverter =  new JsonConverter() {
        @Override
        public JSONObject toJson(Object resObject) {
            return encode((InteractiveContents.SingleContent)resObject);
        }

        @Override
        public InteractiveContents.SingleContent fromJson(JSONObject json) {
            return new InteractiveContents.SingleContent(
                    json.optInt("type"),
                    json.optLong("sectionId"),
                    json.optString("sectionType"),
                    json.optInt("duration"),
                    json.optString("etag"),
                    (InteractiveContents.AlphaVideoData) JsonUtils.fromJsonObject(json.optJSONObject("alphaVideoData"), TaskDataHelper.alphaVideoCodec),
                    (Section) JsonUtils.fromJsonObject(json.optJSONObject("section"), PlayItemCodec.playItemSerializer),
                    (InteractiveContents.ProData) JsonUtils.fromJsonObject(json.optJSONObject("proData"), TaskDataHelper.proDataCodec),
                    json.optString("playForm")
            );
        }

        // As in contentConverter, a JSONException yields null instead of a partial object.
        public JSONObject encode(InteractiveContents.SingleContent resource) {
            try {
                return new JSONObject().put("type", resource.type)
                        .put("sectionId", resource.sectionId)
                        .put("sectionType", resource.sectionType)
                        .put("duration", resource.duration)
                        .put("etag", resource.etag)
                        .put("alphaVideoData", JsonUtils.toJsonObject(resource.alphaVideoData, TaskDataHelper.alphaVideoCodec))
                        .put("section", JsonUtils.toJsonObject(resource.section, PlayItemCodec.playItemSerializer))
                        .put("proData",  JsonUtils.toJsonObject(resource.proData, TaskDataHelper.proDataCodec))
                        .put("playForm",  resource.playForm);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Lets the history store save and load InteractiveContents through contentConverter; init and
     * onApiResult both use it, so what is written can be read back.
     */
    private static HistoryStore.CacheKey cacheWriter = new HistoryStore.ConverterCacheKey(contentConverter);
    /**
     * When the main loop runs it, arg1 is unpacked as the restored contents and arg2 as the load
     * error, and both are forwarded to onInitFinished.
     */
    private static final AsyncCallback initTaskField = new AsyncCallback(ContentDataHelper.class, "didGotInitTask") {
        @Override
        public Object call(Object vt, EventArgs e) {
            return this.onFinished((ContentDataHelper)vt, (ErrorArgs)e);
        }

        public Void onFinished(ContentDataHelper vt, ErrorArgs e) {
            ContentDataHelper.forwardInitFinished(vt, (InteractiveContents)e.arg1, (Throwable)e.arg2);
            return null;
        }
    };


    /**
     * Builds a helper for player id 0 and records it in the static instance field.
     */
    public ContentDataHelper() {
        this(0);
        instance = this;
    }

    /**
     * Any screen info change re-runs checkIfNeed, which starts a pending fetch after binding and
     * cancels a fetch after unbinding.
     */
    private void onPlayerStateChanged(PlayerScreenInfo stateInfo) {
        checkIfNeed();
    }

    /**
     * For each item with a section, swaps in PlayItemCodec.reuseCachedItem's result when it is a
     * different object, rebuilding the SingleContent with all other fields unchanged. The list is
     * changed in place, so it must be mutable; null or empty contents are left as they are.
     */
    private void resolveSectionItems(InteractiveContents content) {
        if (content != null && content.singleContents != null && !content.singleContents.isEmpty()) {
            int count = content.singleContents.size();
            for (int i = 0; i < count; ++i) {
                InteractiveContents.SingleContent item = content.singleContents.get(i);
                Section section = item.section;
                if (section != null) {
                    Section newSection = PlayItemCodec.reuseCachedItem(section);
                    if (newSection != section) {
                        content.singleContents.set(i, new InteractiveContents.SingleContent(item.type, item.sectionId, item.sectionType,item.duration, item.etag, item.alphaVideoData, newSection, item.proData, item.playForm));
                    }
                }
            }
        }
    }


    private void checkIfNeed() {
        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mApiTask:%s , mNeedRecheckApi : %s", new Object[]{"ContentDataHelper", this.playerId, this.apiTask, this.needRecheckApi});
        PlayerScreenInfo pei = this.playerController.getScreenInfo();
        // Only a bound screen with a positive server id may fetch; any other state goes to the
        // cancel branch.
        if (pei != null && pei.serverInfo.bind && pei.serverInfo.id > 0L) {
            // Allows at most one request at a time, and only while a recheck is pending.
            if (this.apiTask == null && this.needRecheckApi) {
                DispatchVersion dispatchVersion;
                // The main screen reads the main dispatch version; a sub screen reads its own sub
                // version.
                if (ScreenSubsystemRegistry.isMainScreen(this.playerId)) {
                    dispatchVersion = this.dispatchManager.getVersion();
                } else {
                    dispatchVersion = this.dispatchManager.getSubVersion(this.playerId);
                }

                // With no dispatch info nothing is started and needRecheckApi stays set, so a
                // later version or state change retries.
                if (dispatchVersion == null) {
                    return;
                }


                DispatchVersion.Version  version = dispatchVersion.get("get_interactive_content_by_assist");
                Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed version:%s", "ContentDataHelper", this.playerId, version);

                if(this.currentContent != null){
                    Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mPlayTask.version :  "+ this.currentContent.version, "ContentDataHelper", this.playerId);
                }else{
                    Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mPlayTask is null  ", "ContentDataHelper", this.playerId);
                }



                // Fetches when no contents are held, the API has no version, the version is 0 or
                // the held version is lower. For example, held 5 against dispatched 7 fetches,
                // while held 7 against 7 does not and leaves the flag set.
                if (this.currentContent == null || version == null || version.version == 0L || this.currentContent.version < version.version) {

                    // The result is delivered to onApiResult, which clears apiTask before using
                    // it.
                    ResultCallback cb = (result, e) -> {
                        ContentDataHelper.this.onApiResult((InteractiveContents)result, (NetCoreException)e);
                    };
                    Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed  end : %s", "ContentDataHelper", this.playerId, "end");

                    // This local shadows the field so that a 0 id can be replaced without changing
                    // the helper's own id.
                    long playerId = this.playerId;
                    if (playerId == 0L) {
                        playerId = this.playerController.getScreenId();
                    }

                    this.apiTask = (new InteractiveContentRequest(playerId)).makeRequest(cb);
                    this.needRecheckApi = false;
                }
            }
        } else {
            // When unbound, a running fetch is cancelled and marked pending so that binding again
            // restarts it.
            if (this.apiTask != null) {
                this.apiTask.cancel();
                this.needRecheckApi = true;
            }

            // A cancelled fetch sets needRecheckApi again, so binding again resumes the pending check.
            this.apiTask = null;
        }

    }

    /**
     * Builds one cache edit from the given contents: each listed resource that is already complete
     * is marked to keep, and each one that is not is queued with download params and reported as
     * pending.
     */
    private void cacheContent(InteractiveContents content) {
        Log.e("ddd", "cacheContent: " + content);

        CacheManager.CacheEdit cacheEdit = this.cacheLoader.edit();
        // The reporter's "recommend_interaction" state is cleared first, so afterwards it only
        // holds entries from these contents.
        this.cacheReporter.clearState("recommend_interaction");
        // Null contents, or contents whose single and vs lists are both null, commit an edit that
        // keeps nothing, even if the scene list is set.
        if(content == null || content.singleContents == null && content.vsContents == null) {
            cacheEdit.deleteUnused().commit();
            return;
        }

        List itemsList = content.singleContents;
        List vsList = content.vsContents;
        List scenelist = content.sceneLottieContents;
        // Gathers one uri/version line per item for a single debug log.
        StringBuilder sb = new StringBuilder();
        if(itemsList != null && !itemsList.isEmpty()) {
            for(InteractiveContents.SingleContent item : (List<InteractiveContents.SingleContent>) itemsList) {
                if(item == null) {
                    continue;
                }
                sb.append("uri =");
                sb.append(item.uri);
                sb.append("  version =");
                sb.append(item.cacheVersion);
                sb.append('\n');
                Section section = item.section;
                // Items whose section is present but not delayed-cache are skipped; items with no
                // section or with a delayed-cache section go on.
                if(section != null && !section.isDelayedCache()) {
                    continue;
                }
                // Complete items are kept as they are and get no reporter entry in this loop.
                if(cacheEdit.isCacheComplete(item.uri, item.cacheVersion)) {
                    cacheEdit.markKeep(item.uri, item.cacheVersion);
                    continue;
                }
                // Pending items are queued with the params from getSingleParams and reported with
                // state 1.
                cacheEdit.addParam(getSingleParams(item), 2);
                cacheReporter.addOrUpdateEntry("recommend_interaction", item.uri, item.cacheVersion, 0L, item.sectionId, item.sectionType, 1);
            }
        }

        if(vsList != null && !vsList.isEmpty()) {
            for(TorralixContents.TorralixContent item : (List<TorralixContents.TorralixContent>) vsList) {
                sb.append("uri =");
                sb.append(item.uri);
                sb.append("  version =");
                sb.append(item.cacheVersion);
                sb.append('\n');
                Section section = item.section;
                if(section != null && !section.isDelayedCache()) {
                    continue;
                }
                // Unlike the single-content loop, complete vs items are also reported, with state
                // 2 instead of 1.
                if(cacheEdit.isCacheComplete(item.uri, item.cacheVersion)) {
                    cacheEdit.markKeep(item.uri, item.cacheVersion);
                    cacheReporter.addOrUpdateEntry("recommend_interaction", item.uri, item.cacheVersion, 0L, item.sectionId, item.sectionType, 2);
                } else {
                    cacheEdit.addParam(NormalContentSource.toRequest(item), 2);
                    cacheReporter.addOrUpdateEntry("recommend_interaction", item.uri, item.cacheVersion, 0L, item.sectionId, item.sectionType, 1);
                }
            }
        }

        // Scene items have no section check: each one is either kept or queued, and it is reported
        // with section id 0 and its type as the section type.
        if(scenelist != null && !scenelist.isEmpty()) {
            for(InteractiveContents.SceneLottieContent item : (List<InteractiveContents.SceneLottieContent>) scenelist) {
                sb.append("uri =");
                sb.append(item.uri);
                sb.append("  version =");
                sb.append(item.cacheVersion);
                sb.append('\n');
                if(cacheEdit.isCacheComplete(item.uri, item.cacheVersion)) {
                    cacheEdit.markKeep(item.uri, item.cacheVersion);
                    continue;
                }
                cacheEdit.addParam(NormalContentSource.toCacheEntry(item.resLottie), 2);
                cacheReporter.addOrUpdateEntry("recommend_interaction", item.uri, item.cacheVersion, 0L, 0L, item.type, 1);
            }
        }

        Logger2.debugFormat("recommend", "%s~ doDetailContentsCache  list=%s ", "ContentDataHelper", sb.toString());
        cacheEdit.deleteUnused().commit();
    }

    /**
     * Order: record the contents, notify listeners, update the cache, then apply, so listeners see
     * new contents before the cache edit runs.
     */
    private void onContentChanged(InteractiveContents content) {
        this.currentContent = content;
        Logger2.debugFormat("recommend", "%s[%d]~ contentChanged:%s", new Object[]{"ContentDataHelper", this.playerId, content});
        this.notifyContentListeners(content);
        this.cacheContent(content);
        this.applyContent(content);
    }

    /**
     * On the main loop, a load error from init is rethrown wrapped in a RuntimeException. On
     * success the listeners are registered, the restored contents (possibly null) are applied, and
     * a fetch check is forced before markInited. The released guard keeps a stop that comes before
     * this from being followed by registration.
     */
    private void onInitFinished(InteractiveContents result, Throwable e) {
        if (!this.initialized && !this.released) {
            if (e != null) {
                throw new RuntimeException(e);
            } else {
                this.playerController.addScreenInfoListener(this.playerStateListener);
                this.dispatchManager.addListener(this.dispatchListener);
                ImClient.getInstance().addListener(this.imListener);
                Logger2.debugFormat("recommend", "%s[%d]~ init finish", new Object[]{"ContentDataHelper", this.playerId});
                this.resolveSectionItems(result);
                this.onContentChanged(result);
                // Forces a first check after the restore, whatever the flag held before.
                this.needRecheckApi = true;
                this.checkIfNeed();
                this.markInited();
            }
        }
    }

    /**
     * A positive version sets the recheck flag only when it is newer than the held contents; for
     * example held 5 and new 6 fetches, held 6 and new 6 does nothing. A missing or zero version
     * only re-runs checkIfNeed, which can only resume a recheck that is already pending.
     */
    private void onVersionChanged(DispatchVersion version) {
        Logger2.debugFormat("recommend", "%s[%d]~ DispatchListener onVersionChanged() version :  %s", new Object[]{"ContentDataHelper", this.playerId, version});
        if (version != null) {
            DispatchVersion.Version interactiveVersion = version.get("get_interactive_content_by_assist");
            if (interactiveVersion != null && interactiveVersion.version > 0L) {
                if (this.currentContent == null || this.currentContent.version < interactiveVersion.version) {
                    this.needRecheckApi = true;
                    this.checkIfNeed();
                }

            } else {
                this.checkIfNeed();
            }
        }
    }

    /**
     * Returns null for a null resource, for one with neither alpha video nor section, or when no
     * URL was added, as with a section that is not delayed-cache. Otherwise it returns params
     * keyed by uri and etag, holding the alpha video URL and the section's download URLs.
     */
    public static ResourceSetParams getSingleParams(InteractiveContents.SingleContent resource){
        Log.e("dddd", "getSingleParams:"+resource);

        if(resource == null){
            return null;
        }else if(resource.alphaVideoData == null && resource.section == null){
            return null;
        }else {
            ResourceSetParams.Builder builder = new ResourceSetParams.Builder(resource.uri, resource.etag);
            InteractiveContents.AlphaVideoData video = resource.alphaVideoData;
            if (video != null) {
                builder.addResource(video.csUrl);
            }

            Section section = resource.section;
            if(section != null && section.isDelayedCache()){
                PlayItemCodec.collectDownloadUrls(builder, resource.section);
            }

            return builder.isEmpty() ? null : builder.build();
        }
    }

    /**
     * Clears apiTask first so that a further check can start a request. Errors are dropped and the
     * flag stays cleared, so the next fetch waits for a version change, an IM trigger or a rebind.
     */
    private void onApiResult(InteractiveContents result, NetCoreException e) {
        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed callback e:%s , PlayTask : %s ", new Object[]{"ContentDataHelper", this.playerId, e, result});
        this.apiTask = null;
        if (e == null) {
            this.resolveSectionItems(result);
            // Runs before currentContent is replaced, so a recheck requested while the fetch was
            // in flight is compared against the previous contents.
            this.checkIfNeed();
            // A result equal to the held contents is neither saved nor applied again.
            if (this.currentContent == null || !this.currentContent.equals(result)) {
                this.currentContent = result;
                this.contentCache.putObject("recommend_contents", cacheWriter, result, null);
                this.onContentChanged(result);
            }

        }
    }

    /**
     * Listeners must not add or remove listeners during the callback, because the ArrayList
     * iterator fails fast on changes made while it iterates.
     */
    public void notifyContentListeners(InteractiveContents contents) {
        Iterator it = this.contentListeners.iterator();

        while(it.hasNext()) {
            ContentListener listener = (ContentListener)it.next();
            listener.onContentUpdated(contents);
        }

    }

    public void removeContentListener(ContentListener l) {
        this.contentListeners.remove(l);
    }

    /**
     * Applies contents directly, with no version check and no save to the history store.
     */
    public void onOldContentChanged(InteractiveContents content) {
        Logger2.debugFormat("recommend", "%s~Old Content DataChange in", new Object[]{"ContentData"});
        this.onContentChanged(content);
    }

    /**
     * Runs on the I/O loop, and both the result and any thrown error are handed to the main loop
     * through initTaskField. If the version marker is not "new_interactive_contents", the stored
     * contents are blanked and the marker is written before the read, so the read sees the blanked
     * entry.
     */
    @Override
    protected void init() {
        AppContext.ioLoop().postTask(new Task() {
            @Override
            public void run() {
                try {
                    String version = ContentDataHelper.this.getCache(ContentDataHelper.this).getString("player_interactive_content_version");
                    if (!"new_interactive_contents".equals(version)) {
                        Logger2.error("ContentDataHelper", "Player version is too old[the 4k resource not support], clear all normal data");
                        ContentDataHelper.this.getCache(ContentDataHelper.this).putString("recommend_contents", "");
                        ContentDataHelper.this.getCache(ContentDataHelper.this).putString("player_interactive_content_version", "new_interactive_contents");
                    }

                    InteractiveContents content = (InteractiveContents)ContentDataHelper.this.getCache(ContentDataHelper.this).getObject("recommend_contents", ContentDataHelper.getCacheWriter());
                    AppContext.mainLoop().postTask(TaskFactory.create(ContentDataHelper.getInitTaskField(), ContentDataHelper.this, content, null));
                } catch (Throwable e) {
                    AppContext.mainLoop().postTask(TaskFactory.create(ContentDataHelper.getInitTaskField(), ContentDataHelper.this, null, e));
                }

            }
        });
    }

    public void addContentListener(ContentListener l) {
        this.contentListeners.add(l);
    }

    public void start() {
        this.initAfter(ScreenManager.getInstance(), this.cacheReporter, this.cacheManager);
    }

    /**
     * Removes the listeners added in the constructor and in onInitFinished and cancels a fetch in
     * flight.
     */
    public void stop() {
        this.released = true;
        this.playerController.removeScreenInfoListener(this.playerStateListener);
        this.dispatchManager.removeListener(this.dispatchListener);
        ImClient.getInstance().removeListener(this.imListener);
        this.cacheLoader.removeListener(this.cacheListener);
        if (this.apiTask != null) {
            this.apiTask.cancel();
        }

        this.apiTask = null;
    }

    /**
     * Called on every cache list change and every load-state change.
     */
    protected abstract void refreshCacheViews();

    /**
     * The last step of onContentChanged; the contents may be null.
     */
    protected abstract void applyContent(InteractiveContents content);

    public CacheManager getCacheLoader() {
        return this.cacheLoader;
    }

    public InteractiveContents getCurrentContent() {
        return this.currentContent;
    }



    /**
     * onContentUpdated fires on every content change, including null contents; onCacheChanged
     * fires on load-state changes but not on cache list changes.
     */
    public interface ContentListener {
        void onContentUpdated(InteractiveContents contents);

        void onCacheChanged();
    }

    /**
     * Builds all listeners as fields, but only cacheListener is registered here; the others are
     * registered in onInitFinished, and stop removes all four.
     */
    public ContentDataHelper(long playerId) {
        this.cacheManager = CacheManager2.getInstance();
        this.playerController = ScreenManager.getInstance();
        this.playerStateListener = (sr) -> {
            this.onPlayerStateChanged(sr);
        };
        this.dispatchManager = DispatchService.getInstance();
        this.dispatchListener = new DispatchListenerAdapter() {
            @Override
            public void onSubVersionChanged(long subPlayerId, DispatchVersion version) {
                // Sub-version events are forwarded only for this helper's own player id.
                if (ContentDataHelper.getPlayerId(ContentDataHelper.this) == subPlayerId) {
                    ContentDataHelper.forwardVersionChanged(ContentDataHelper.this, version);
                }
            }

            @Override
            public void onVersionChanged(DispatchVersion version) {
                // Main-version events are forwarded only when this helper's screen is the main
                // screen.
                if (ScreenSubsystemRegistry.isMainScreen(ContentDataHelper.getPlayerId(ContentDataHelper.this))) {
                    ContentDataHelper.forwardVersionChanged(ContentDataHelper.this, version);
                }
            }
        };
        this.imListener = new MessageListener() {
            @Override
            public void onNewMsg(String to, String msg) {
                JSONObject json = ImClient.parseControlMsg(msg);
                if (json != null) {
                    // The "change_interactive_task" control command forces a recheck.
                    if ("change_interactive_task".equals(json.optString("cmd"))) {
                        Logger2.debugFormat("recommend", "%s~ newImMessage task update", new Object[]{"ContentDataHelper"});
                        ContentDataHelper.setNeedRecheck(ContentDataHelper.this, true);
                        ContentDataHelper.recheckApi(ContentDataHelper.this);
                    }
                }
            }

            @Override
            public void onStateChanged(int newState) {
                // State 5 forces a recheck, the same as the control command.
                if (newState == 5) {
                    ContentDataHelper.setNeedRecheck(ContentDataHelper.this, true);
                    ContentDataHelper.recheckApi(ContentDataHelper.this);
                }
            }
        };
        this.cacheListener = new LoaderListenerAdapter() {
            @Override
            public void onCacheListChanged(List cacheList) {
                ContentDataHelper.this.refreshCacheViews();
            }

            @Override
            public void onLoadStateChanged(CacheManager2.ResourceSetLoad resourceSet, int newState) {
                ContentDataHelper.this.refreshCacheViews();
                // Updates the reporter entry for the resource's uri with the delete policy derived
                // from the new state, then tells each content listener.
                ContentDataHelper.getReporter(ContentDataHelper.this).setCacheState("recommend_interaction", resourceSet.request.uri, CacheManager.toDeletePolicy(newState));
                Iterator it = ContentDataHelper.getContentListeners(ContentDataHelper.this).iterator();

                while(it.hasNext()) {
                    ContentListener listener = (ContentListener)it.next();
                    listener.onCacheChanged();
                }

            }
        };
        this.contentListeners = new ArrayList();
        this.playerId = playerId;
        this.contentCache = ScreenSubsystemRegistry.getInstance().getScreenCache(playerId);
        if (ScreenSubsystemRegistry.isMainScreen(playerId)) {
            this.cacheReporter = CacheReporter.getInstance();
            this.cacheKey = "recommend_interaction";
        } else {
            this.cacheReporter = (CacheReporter)ScreenSubsystemRegistry.getInstance().getSubSystem(playerId, ScreenSubsystemRegistry.SubSystem.cacheReporter);
            this.cacheKey = "recommend_interaction_" + playerId;
        }

        // Gets this screen's owner cache; cacheContent edits it and stop removes the listener
        // added here.
        this.cacheLoader = this.cacheManager.getOwnerCache(this.cacheKey);
        this.cacheLoader.addListener(this.cacheListener);
    }

    /**
     * These static accessors let the anonymous listener and callback classes reach the helper's
     * private state and methods.
     */
    static CacheReporter getReporter(ContentDataHelper h) {
        return h.cacheReporter;
    }

    static HistoryStore getCache(ContentDataHelper h) {
        return h.contentCache;
    }

    static List getContentListeners(ContentDataHelper h) {
        return h.contentListeners;
    }

    static long getPlayerId(ContentDataHelper h) {
        return h.playerId;
    }

    static void setNeedRecheck(ContentDataHelper h, boolean value) {
        h.needRecheckApi = value;
    }

    static void recheckApi(ContentDataHelper h) {
        h.checkIfNeed();
    }

    static void forwardInitFinished(ContentDataHelper h, InteractiveContents result, Throwable e) {
        h.onInitFinished(result, e);
    }

    static void forwardVersionChanged(ContentDataHelper h, DispatchVersion version) {
        h.onVersionChanged(version);
    }

    static HistoryStore.CacheKey getCacheWriter() {
        return cacheWriter;
    }

    static JsonConverter getItemConverter() {
        return itemConverter;
    }

    static AsyncCallback getInitTaskField() {
        return initTaskField;
    }
}
