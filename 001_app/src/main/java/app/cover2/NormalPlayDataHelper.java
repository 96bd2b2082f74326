/*
 * Each schedule is loaded, patched, persisted and applied. init reads the stored schedule on the
 * main queue. onInitComplete then registers the screen, dispatch-version and IM listeners, applies
 * that schedule and forces a server check. Any of those listeners may set needRecheck and call
 * checkIfNeed, which issues at most one schedule request at a time; the result is patched, stored
 * and passed to applyPlayTask. applyPlayTask rebuilds the owner cache edit, reports item cache
 * states, starts info-file loads and calls dispatchSchedule, which calls onPlayTaskChanged at once
 * or defers it until a pending resource caches or a timeout fires.
 */
package app.cover2;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;
import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;
import app.data.PlayerScreenInfo;
import app.dispatch.DispatchListener;
import app.dispatch.DispatchListenerAdapter;
import app.dispatch.DispatchService;
import app.im.ImClient;
import app.im.MessageListener;
import app.dorsazo.client.HistoryStore;
import app.monitor.LoaderListenerAdapter;
import app.resource.ResourceInfo;
import app.schedule.DsScheduleRequest;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.Task;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Loads the play schedule for one player, persists it, prepares the resource caches it needs and
 * hands each new schedule to onPlayTaskChanged. All state is touched from the main queue, where
 * the screen and dispatch listeners run; init reads storage there too and info files are read on
 * the IO queue.
 */
public abstract class NormalPlayDataHelper extends AppBase {
    /**
     * Serializer entry used for every read and write of the "player_play_task" key in
     * dispatchSource.
     */
    private final HistoryStore.Entry<PlaySection> infoLoader = new HistoryStore.Entry(PlayItemCodec.scheduleListSerializer);
    /**
     * InfoListener instances notified by notifyInfoListeners whenever a template's info JSON
     * arrives.
     */
    private final ObserverList infoListeners = new ObserverList();
    private final long playerId;
    /**
     * Timeout task posted by dispatchSchedule while a schedule is deferred; cancelled on each new
     * dispatch, when the deferral resolves, and in stop.
     */
    private Task pendingCancel;
    /**
     * Unique URIs of resources that must reach STATE_CACHED before onPlayTaskChanged runs; an
     * empty set means nothing is deferred.
     */
    private final Set pendingApiIds;

    /**
     * Receives per-item cache states under dsKey: the shared reporter for the main screen, a
     * sub-screen subsystem otherwise.
     */
    private final CacheReporter cacheManager;
    /**
     * Per-screen key-value store holding the persisted schedule and its format marker.
     */
    private final HistoryStore dispatchSource;
    private final DispatchService imHelper = DispatchService.getInstance();
    private final ScreenManager playerManager = ScreenManager.getInstance();
    private final CacheManager2 taskManager = CacheManager2.getInstance();
    /**
     * Owner key used for both the cache reporter and the owner cache.
     */
    private final String dsKey;
    /**
     * True when the server may hold a newer schedule; checkIfNeed only requests while it is set
     * and clears it once a request is made.
     */
    private boolean needRecheck;
    /**
     * In-flight schedule request; while non-null, checkIfNeed starts no new one.
     */
    private Task apiTask;
    private PlaySection playTask;
    /**
     * Owner cache obtained in onInitComplete; applyPlayTask and updatePlayTask need it, so they
     * must not run before init completes.
     */
    private CacheManager stateLoader;
    private final ScreenManager.ScreenInfoListener scheduleListener = this::onScreenChanged;
    private final CacheManager.CacheListener loadStateListener;
    private final DispatchListener versionListener;
    private final MessageListener imMessageListener;

    /**
     * Set by stop so that an init result arriving afterwards registers nothing.
     */
    private boolean stopped;
    /**
     * Template name to parsed info JSON; a null value marks a load in flight, and any present key
     * stops loadItemInfo from loading that template again.
     */
    private HashMap infoCache;
    /**
     * Section unique key to section, so the load-state listener can retry loadItemInfo once that
     * section's resources are cached.
     */
    private HashMap itemCache;
    /**
     * Delivers init's stored schedule, or the error from reading it, to onInitComplete on the main
     * queue.
     */
    private static final AsyncCallback initTaskHandler = new AsyncCallback(app.cover2.NormalPlayDataHelper.class, "didGotInitTask") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return this.handle((app.cover2.NormalPlayDataHelper) target, (ErrorArgs) args);
        }

        public Void handle(app.cover2.NormalPlayDataHelper helper, ErrorArgs args) {
            helper.onInitComplete((PlaySection) args.first, (Throwable) args.second);
            return null;
        }
    };
    /**
     * Posted on the IO queue with the info file's local path and the template name; the file is
     * read and parsed there and the result goes back to the worker queue.
     */
    private static final AsyncCallback loadInfoHandler = new AsyncCallback(app.cover2.NormalPlayDataHelper.class, "loadInfo") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return this.handle((app.cover2.NormalPlayDataHelper) target, (ErrorArgs) args);
        }

        public Void handle(app.cover2.NormalPlayDataHelper helper, ErrorArgs args) {
            helper.parseInfoJson(StringUtils.readFile((String) args.first), (String) args.second);
            return null;
        }
    };
    /**
     * Runs on the main queue with the template name and parsed JSON produced by parseInfoJson.
     */
    private static final AsyncCallback didLoadInfoHandler = new AsyncCallback(app.cover2.NormalPlayDataHelper.class, "didLoadInfo") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return this.handle((app.cover2.NormalPlayDataHelper) target, (ErrorArgs) args);
        }

        public Void handle(app.cover2.NormalPlayDataHelper helper, ErrorArgs args) {
            helper.notifyInfoListeners((String) args.first, (JSONObject) args.second);
            return null;
        }
    };

    /**
     * Called on the main queue with each applied schedule, which may be null when nothing is
     * stored; the call may be deferred by dispatchSchedule.
     */
    protected abstract void onPlayTaskChanged(PlaySection section);

    /**
     * A positive server schedule version newer than the local one, or any positive version while
     * no schedule is loaded, forces a recheck. Otherwise checkIfNeed only acts if a recheck is
     * already pending. Example: local 5, server 7 sets needRecheck; local 7, server 7 changes
     * nothing.
     */
    private void onDispatchVersion(DispatchVersion version) {
        Logger2.debugFormat("player", "%s[%d]~ DispatchListener onVersionChanged() version :  %s", "NormalPlayDataHelper", this.playerId, version);
        if (version == null) {
            return;
        }
        DispatchVersion.Version verObj = version.get("get_ds_player_schedule");
        if (verObj != null && verObj.version > 0L) {
            if (this.playTask == null || this.playTask.version < verObj.version) {
                this.needRecheck = true;
                this.checkIfNeed();
            }
        } else {
            this.checkIfNeed();
        }

    }

    private void onScreenChanged(PlayerScreenInfo info) {
        this.checkIfNeed();
    }

    /**
     * Applies the given schedule without the template patches or cacheResources, clears the
     * reporter state, then persists it.
     */
    public void updatePlayTask(PlaySection value) {
        this.applyPlayTask(value, false);
        this.dispatchSource.put("player_play_task", this.infoLoader, value, (HistoryStore.WriteCallback) null);
    }

    /**
     * Runs on the IO queue. Empty or unparsable text is dropped, leaving the null placeholder in
     * infoCache, so that template is not retried until the next applyPlayTask clears the map.
     */
    private void parseInfoJson(String str, String key) {
        str = StringUtils.normalize(str);
        if (TextUtils.isEmpty(str)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            AppContext.getMainQueue().post(TaskFactory.create(didLoadInfoHandler, this, key, json));
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Applies only after every pending resource has cached or the timeout emptied the set; the
     * timeout task is cancelled so it cannot apply a second time.
     */
    private void tryApplyPlayTask() {
        if (!pendingApiIds.isEmpty()) {
            return;
        }
        Task task = pendingCancel;
        if (task != null) {
            task.cancel();
        }


        pendingCancel = null;

        this.onPlayTaskChanged(this.playTask);
    }

    /**
     * Returns true if any section in the list uses the given HD template name; a null list gives
     * false.
     */
    public static boolean containsHdPlaceholder(List sections) {
        if (sections == null) {
            return false;
        }
        Iterator sectionIter = sections.iterator();

        while (sectionIter.hasNext()) {
            Section section = (Section) sectionIter.next();
            if ("HD_video_tplH_0006621".equals(section.tplName)) {
                return true;
            }
        }

        return false;
    }

    // Replaces the first section of this template with a copy using alpha playback and a fixed duration.
    private void applyAlphaVideoPatch(PlaySection section) {
        if (section == null) {
            return;
        }
        if (section.sections == null) {
            return;
        }
        // Only the schedule's top-level sections are scanned; zone items are left to
        // modifyHdTemplate.
        for (int i = 0; i < section.sections.size(); i++) {
            Section sectionChild = section.sections.get(i);
            Section playTask = sectionChild;
            if( sectionChild == null ){
                continue;
            }
            if (!"HD_video_tpl_0007068".equals(playTask.tplName)) {
                continue;
            }
            // This cast expects that template's playAttrs to be a WebVideoAttr; any other type
            // throws ClassCastException out of onPlayTaskCallback.
            Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) playTask.playAttrs;
            Section.VideoInfo videoInfo = videoAttr.videoInfo;
            // Every video field is copied unchanged except the mode argument, which becomes
            // "alpha_left_right".
            Section.VideoInfo transVideoInfo = new Section.VideoInfo(videoInfo.x,
                    videoInfo.y, videoInfo.width, videoInfo.height, videoInfo.videoUrl,
                    videoInfo.videoThumb, videoInfo.fullscreen, videoInfo.isStream,
                    videoInfo.name, videoInfo.streamHost, videoInfo.streamUser,
                    videoInfo.streamPass, videoInfo.streamDid, "alpha_left_right",
                    videoInfo.streamMip, videoInfo.videoMd5, videoInfo.dmbSoldOutSites);
            Section.WebVideoAttr transVideoAttr = new Section.WebVideoAttr(videoAttr.templateId, videoAttr.productId,
                    videoAttr.playUrl, videoAttr.editUrl, videoAttr.html5CacheUrl,
                    videoAttr.width, videoAttr.height, videoAttr.pic3DFlag,
                    videoAttr.tplOriginPic, transVideoInfo);
            Section transSection = new Section(playTask.playType, transVideoAttr, playTask.scheduleId,
                    playTask.scheduleEtag, playTask.sectionType, playTask.sectionId,
                    playTask.etag, playTask.modifyTime, playTask.bigTplSnap,
                    playTask.thumbUrl, 737338f, playTask.cachePolicy,
                    playTask.adSector, playTask.playOrder, playTask.minPlayCount,
                    playTask.tplName, playTask.shouldCacheThumb, playTask.interactEvent,
                    playTask.intervalTime, playTask.partnerAttrs, playTask.proJsonAttrs,
                    playTask.costdownUrl, playTask.snapOssFlag, playTask.onDisplay,
                    playTask.dualIndex);
            Log.d("NormalPlayDataHelper", "modifyForAcme() " + transSection);
            // Replacing in place needs a mutable sections list.
            section.sections.set(i, transSection);
            break;
        }
        return;
    }

    /**
     * A zone is changed only when its sole item uses the HD template: that item is replaced by a
     * copy with a fixed duration argument. Example: a one-item zone with that template is patched,
     * while a two-item zone containing it is left as is.
     */
    private void modifyHdTemplate(PlaySection section) {
        if (section == null || section.zones == null) {
            return;
        }

        List<Zone> zoneList = section.zones;

        Iterator zoneIterator = zoneList.iterator();

        while (zoneIterator.hasNext()) {
            Zone oneZone = (Zone) zoneIterator.next();

            List sectionList = oneZone.items;
            if (sectionList == null) {
                continue;
            }

            int size = sectionList.size();

            for (int index = 0; index < size; index++) {
                Section oneSection = (Section) sectionList.get(index);
                if ("HD_video_tplH_0006621".equals(oneSection.tplName)
                        && size == 1) {
                    Section newSection = new Section(oneSection.playType, oneSection.playAttrs,
                            oneSection.scheduleId, oneSection.scheduleEtag,
                            oneSection.sectionType, oneSection.sectionId,
                            oneSection.etag, oneSection.modifyTime, oneSection.bigTplSnap,
                            oneSection.thumbUrl, 737328.0f, oneSection.cachePolicy, oneSection.adSector,
                            oneSection.playOrder, oneSection.minPlayCount, oneSection.tplName,
                            oneSection.shouldCacheThumb, oneSection.interactEvent, oneSection.intervalTime,
                            oneSection.partnerAttrs, oneSection.proJsonAttrs, oneSection.costdownUrl,
                            oneSection.snapOssFlag, oneSection.onDisplay, oneSection.dualIndex);

                    sectionList.set(index, newSection);

                    break;
                }
            }
        }

        return;
    }

    /**
     * The info and item caches are cleared, so template info is reloaded for every schedule. For
     * each delayed-cache section in zones and in the top level, an info load is started. An
     * already complete cache is kept and reported with state 2; otherwise a download is queued and
     * state 1 is reported. Widgets are kept or queued but not reported.
     */
    private void applyPlayTask(PlaySection value, boolean isInitTask) {
        this.playTask = value;
        itemCache.clear();
        infoCache.clear();
        Logger2.debugFormat("player", "%s[%d]~ playTaskChanged:%s", "NormalPlayDataHelper", this.playerId, value);
        CacheManager.CacheEdit edit = this.stateLoader.edit();
        // On init the reporter's existing entries survive; for every later schedule they are
        // cleared so only entries re-added below remain.
        if (!isInitTask) {
            this.cacheManager.clearState(this.dsKey);
        }

        if (value != null) {
            if (value.zones != null) {
                Iterator zoneIter = value.zones.iterator();

                while (zoneIter.hasNext()) {
                    Zone zone = (Zone) zoneIter.next();
                    if (zone.items != null) {
                        Iterator itemIter = zone.items.iterator();

                        while (itemIter.hasNext()) {
                            Section item = (Section) itemIter.next();
                            if (item.isDelayedCache()) {
                                this.loadItemInfo(item);
                                if (edit.isCacheComplete(item.cacheName, item.cacheVersion)) {
                                    edit.markKeep(item.cacheName, item.cacheVersion);
                                    this.cacheManager.addOrUpdateEntry(this.dsKey, item.cacheName, item.cacheVersion, item.scheduleId, item.sectionId, item.sectionType, 2);
                                } else {
                                    edit.addParam(PlayItemCodec.toPlayerTask(item), 2);
                                    this.cacheManager.addOrUpdateEntry(this.dsKey, item.cacheName, item.cacheVersion, item.scheduleId, item.sectionId, item.sectionType, 1);
                                }
                            }
                        }
                    }
                }
            }

            if (value.widgets != null) {
                Iterator coverIter = value.widgets.iterator();

                while (coverIter.hasNext()) {
                    CoverWidget cover = (CoverWidget) coverIter.next();
                    if (edit.isCacheComplete(cover.cacheName, cover.cacheVersion)) {
                        edit.markKeep(cover.cacheName, cover.cacheVersion);
                    } else {
                        ResourceSetParams params = PlayItemCodec.toPlayerItem(cover);
                        if (params != null) {
                            edit.addParam(params, 2);
                        }
                    }
                }
            }

            if (value.sections != null) {
                Iterator sectionIter = value.sections.iterator();

                while (sectionIter.hasNext()) {
                    Section item = (Section) sectionIter.next();
                    if (item.isDelayedCache()) {
                        this.loadItemInfo(item);
                        if (edit.isCacheComplete(item.cacheName, item.cacheVersion)) {
                            edit.markKeep(item.cacheName, item.cacheVersion);
                            this.cacheManager.addOrUpdateEntry(this.dsKey, item.cacheName, item.cacheVersion, item.scheduleId, item.sectionId, item.sectionType, 2);
                        } else {
                            edit.addParam(PlayItemCodec.toPlayerTask(item), 2);
                            this.cacheManager.addOrUpdateEntry(this.dsKey, item.cacheName, item.cacheVersion, item.scheduleId, item.sectionId, item.sectionType, 1);
                        }
                    }
                }
            }
        }

        // deleteUnused must come after all markKeep and addParam calls, or caches still in use
        // would be removed; the delete and pending keys read afterwards decide whether dispatch is
        // deferred.
        edit.deleteUnused().commit();
        this.dispatchSchedule(value, edit.getDeleteKeys(), edit.getPendingKeys());
    }

    /**
     * Runs once per template name per schedule. If the section's resource set is already cached,
     * the first resource ending in "infor.txt" is read on the IO queue, with a null placeholder
     * stored meanwhile. If it is not cached yet, nothing is stored under the name, and the
     * load-state listener calls this again later through itemCache.
     */
    private void loadItemInfo(Section section) {
        if (!this.infoCache.containsKey(section.tplName)) {
            this.itemCache.put(section.uniqueKey, section);
            CacheManager2.ResourceSetLoad load = this.stateLoader.getCache(section.cacheName, section.cacheVersion);
            if (load != null && load.getState() == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                Iterator resourceIter = load.getResult().resources.iterator();

                while (resourceIter.hasNext()) {
                    ResourceInfo resource = (ResourceInfo) resourceIter.next();
                    if (resource.name.endsWith("infor.txt")) {
                        this.infoCache.put(section.tplName, (Object) null);
                        AppContext.getIoQueue().post(TaskFactory.create(loadInfoHandler, this, resource.filePath, section.tplName));
                        return;
                    }
                }

            }
        }
    }

    /**
     * Passes the top-level sections and each zone's items to reuseCachedItems; a null schedule is
     * ignored.
     */
    private void cacheResources(PlaySection playTask) {
        if (playTask == null) {
            return;
        }
        PlayItemCodec.reuseCachedItems(playTask.sections);
        if (playTask.zones != null && !playTask.zones.isEmpty()) {
            Iterator zoneIter = playTask.zones.iterator();

            while (zoneIter.hasNext()) {
                Zone zone = (Zone) zoneIter.next();
                PlayItemCodec.reuseCachedItems(zone.items);
            }
        }

    }

    /**
     * A missing or unbound screen, or a server id of 0 or less, cancels any request. Otherwise a
     * request is made only when none is in flight and needRecheck is set, and only if there is no
     * local schedule, no server version entry, a version of 0, or a newer server version. Example:
     * local 3, server 3 sends nothing and leaves needRecheck set.
     */
    private void checkIfNeed() {
        Logger2.debugFormat("player", "%s[%d]~ checkIfNeed mApiTask:%s , mNeedRecheckApi : %s", "NormalPlayDataHelper", this.playerId, this.apiTask, this.needRecheck);
        PlayerScreenInfo screenInfo = this.playerManager.getScreenInfo();
        if (screenInfo == null || !screenInfo.serverInfo.bind || screenInfo.serverInfo.id <= 0L) {
            if (this.apiTask != null) {
                this.apiTask.cancel();
            }

            this.apiTask = null;
        } else if (this.apiTask == null && this.needRecheck) {
            DispatchVersion dispatchVersion;
            if (ScreenSubsystemRegistry.isMainScreen(this.playerId)) {
                dispatchVersion = this.imHelper.getVersion();
            } else {
                dispatchVersion = this.imHelper.getSubVersion(this.playerId);
            }
            // Returning here keeps needRecheck set, so the next version event can still trigger
            // the request.
            if (dispatchVersion == null) {
                return;
            }
            DispatchVersion.Version version = dispatchVersion.get("get_ds_player_schedule");
            Logger2.debugFormat("player", "%s[%d]~ checkIfNeed version:%s", "NormalPlayDataHelper", this.playerId, version);
            if (this.playTask != null) {
                Logger2.debugFormat("player", "%s[%d]~ checkIfNeed mPlayTask.version :  " + this.playTask.version, "NormalPlayDataHelper", this.playerId);
            } else {
                Logger2.debugFormat("player", "%s[%d]~ checkIfNeed mPlayTask is null  ", "NormalPlayDataHelper", this.playerId);
            }
            if (this.playTask == null || version == null || version.version == 0L || this.playTask.version < version.version) {
                Logger2.debugFormat("player", "%s[%d]~ checkIfNeed  end : %s", "NormalPlayDataHelper", this.playerId, "end");
                long screenId = this.playerId;
                // Player id 0 stands for the main screen, so the request uses the screen manager's
                // current id.
                if (screenId == 0L) {
                    screenId = this.playerManager.getScreenId();
                }

                DsScheduleRequest request = new DsScheduleRequest(screenId);
                this.apiTask = request.makeRequest(
                        (result, error) -> {
                            NormalPlayDataHelper.this.onPlayTaskCallback((PlaySection) result, (NetCoreException) error);
                        }
                );
                this.needRecheck = false;
            }

        }
    }

    /**
     * On error the result is dropped and no retry is scheduled until another event sets
     * needRecheck. The patches and cacheResources run before persisting, so the stored copy
     * already carries them.
     */
    private void onPlayTaskCallback(PlaySection result, NetCoreException e) {
        Logger2.debugFormat("player", "%s[%d]~ checkIfNeed callback e:%s , PlayTask : %s ", "NormalPlayDataHelper", this.playerId, e, result);
        this.apiTask = null;
        if (e != null) {
            return;
        }
        this.applyAlphaVideoPatch(result);
        this.modifyHdTemplate(result);
        this.cacheResources(result);
        // apiTask is already null here, so a recheck requested while the request was in flight
        // starts a new request now.
        this.checkIfNeed();
        this.playTask = result;
        this.dispatchSource.put("player_play_task", this.infoLoader, result, (HistoryStore.WriteCallback) null);
        this.applyPlayTask(result, false);
    }

    /**
     * Any earlier deferral is cancelled first. Deferral happens only when the screen token matches
     * one specific value and the edit deleted exactly one cache and queued exactly one; otherwise
     * the schedule is applied at once. Example: one old cache removed and one new cache queued
     * waits for that single resource.
     */
    private void dispatchSchedule(PlaySection value, List deleteList, List pendingUpdateList) {
        Task task = pendingCancel;
        if( task  != null ){
            task.cancel();
        }
        pendingCancel = null;
        pendingApiIds.clear();

        PlayerScreenInfo playerInfo = ScreenManager.getInstance().getScreenInfo();
        if (playerInfo != null
                && playerInfo.token.equals("starbucks")
                && deleteList.size() == 1
                && pendingUpdateList.size() == 1) {
            // Wait for the pending resource to finish caching (at most 30s) before applying.
            pendingApiIds.addAll(pendingUpdateList);
            pendingCancel = AppContext.getMainQueue().postDelayed(new Task() {
                @Override
                public void run() {
                    pendingApiIds.clear();
                    tryApplyPlayTask();
                }
            }, 30000);
        } else {
            onPlayTaskChanged(value);
        }
    }

    /**
     * A storage error is rethrown on the main queue. Listeners are registered only here, after
     * stop has been ruled out, and stateLoader is set before applyPlayTask needs it. needRecheck
     * is forced so the stored schedule is always checked against the server, and markInited comes
     * last.
     */
    private void onInitComplete(PlaySection initTask, Throwable errorArgs) {
        if (this.stopped) {
            return;
        }
        if (errorArgs != null) {
            throw new RuntimeException(errorArgs);
        }
        this.playerManager.addScreenInfoListener(this.scheduleListener);
        this.imHelper.addListener(this.versionListener);
        ImClient.getInstance().addListener(this.imMessageListener);
        Logger2.debugFormat("player", "%s[%d]~ init finish", "NormalPlayDataHelper", this.playerId);
        this.stateLoader = this.taskManager.getOwnerCache(this.dsKey);
        this.stateLoader.addListener(this.loadStateListener);
        this.cacheResources(initTask);
        this.applyPlayTask(initTask, true);
        this.needRecheck = true;
        this.checkIfNeed();
        this.markInited();
    }

    /**
     * A key that is missing from infoCache was cleared by a newer schedule, so that stale result
     * is discarded.
     */
    private void notifyInfoListeners(String key, JSONObject info) {
        if (!this.infoCache.containsKey(key)) {
            return;
        }
        infoCache.put(key, info);
        Iterator listenerIter = this.infoListeners.iterator();

        while (listenerIter.hasNext()) {
            NormalPlayDataHelper.InfoListener listener = (NormalPlayDataHelper.InfoListener) listenerIter.next();
            listener.onInfoChanged(key, info);
        }

    }

    public String getKey() {
        return this.dsKey;
    }

    /**
     * Returns null while the template's info is loading, failed to parse, or was never requested.
     */
    public JSONObject getInfo(String key) {
        return (JSONObject) infoCache.get(key);
    }

    public PlaySection getPlayTask() {
        return this.playTask;
    }

    /**
     * Runs on the main queue. When the stored format marker differs, the stored schedule is
     * blanked and the marker rewritten before the read; the schedule (possibly null) or the thrown
     * error is then posted to initTaskHandler.
     */
    @Override
    protected void init() {

        AppContext.getMainQueue().post(new Task() {
            @Override
            public void run() {
                try {
                    String version = dispatchSource.getString("player_normal_version");
                    if (!"new_4k_resource".equals(version)) {
                        Logger2.error("NormalPlayDataHelper", "Player version is too old[the 4k resource not support], clear all normal data");
                        dispatchSource.putString("player_play_task", "");
                        dispatchSource.putString("player_normal_version", "new_4k_resource");
                    }
                    PlaySection result = dispatchSource.get("player_play_task", infoLoader);
                    AppContext.getMainQueue().post(TaskFactory.create(initTaskHandler, app.cover2.NormalPlayDataHelper.this, result, null));
                } catch (Throwable error) {
                    AppContext.getMainQueue().post(TaskFactory.create(initTaskHandler, app.cover2.NormalPlayDataHelper.this, null, error));
                }

            }
        });
    }

    public void start() {
        this.cacheManager.start();
        this.initAfter(CacheManager2.getInstance(), this.cacheManager, ScreenManager.getInstance());
    }

    /**
     * Repeated calls do nothing. An owner cache edit with nothing marked kept is committed after
     * deleteUnused, and any request or deferral is cancelled.
     */
    public void stop() {
        if (this.stopped) {
            return;
        }
        Logger2.debugFormat("player", "%s[%d]~ stop...", "NormalPlayDataHelper", this.playerId);
        this.stopped = true;
        this.playerManager.removeScreenInfoListener(this.scheduleListener);
        this.imHelper.removeListener(this.versionListener);
        ImClient.getInstance().removeListener(this.imMessageListener);
        if (this.stateLoader != null) {
            this.stateLoader.removeListener(this.loadStateListener);
            this.stateLoader.edit().deleteUnused().commit();
        }

        if (this.apiTask != null) {
            this.apiTask.cancel();
        }
        this.apiTask = null;
        this.needRecheck = false;
        if (this.pendingCancel != null) {
            this.pendingCancel.cancel();
        }
        this.pendingCancel = null;
        this.pendingApiIds.clear();
    }

    /**
     * Returns whatever ObserverList.add reports for this listener.
     */
    public boolean addInfoListener(NormalPlayDataHelper.InfoListener listener) {
        return this.infoListeners.add(listener);
    }

    public NormalPlayDataHelper(final long playerId) {
        // Reports every state change. STATE_CACHED for a pending URI releases the deferred task, and
        // any registered item gets its info load retried.
        this.loadStateListener = new LoaderListenerAdapter() {
            @Override
            public void onLoadStateChanged(CacheManager2.ResourceSetLoad group, int state) {
                // Every state change is forwarded to the reporter, converted by toDeletePolicy.
                NormalPlayDataHelper.this.cacheManager.setCacheState(NormalPlayDataHelper.this.dsKey, group.request.uri, CacheManager.toDeletePolicy(state));

                if (state == CacheManager2.ResourceSetLoad.STATE_CACHED && pendingApiIds.contains(group.request.uniqueUri)) {
                    pendingApiIds.remove(group.request.uniqueUri);
                    tryApplyPlayTask();
                }

                Section item = (Section) NormalPlayDataHelper.this.itemCache.get(group.request.uniqueUri);
                if (item == null) {
                    return;
                }
                NormalPlayDataHelper.this.loadItemInfo(item);
            }
        };
        // A main-screen helper reacts only to the main version, and a sub-screen helper only to
        // sub-versions for its own screen id.
        this.versionListener = new DispatchListenerAdapter() {
            @Override
            public void onVersionChanged(DispatchVersion version) {
                if (!ScreenSubsystemRegistry.isMainScreen(playerId)) {
                    return;
                }
                app.cover2.NormalPlayDataHelper.this.onDispatchVersion(version);
            }

            @Override
            public void onSubVersionChanged(long screenId, DispatchVersion version) {
                if (playerId != screenId) {
                    return;
                }
                app.cover2.NormalPlayDataHelper.this.onDispatchVersion(version);
            }
        };
        this.imMessageListener = new MessageListener() {
            @Override
            public void onStateChanged(int state) {
                // Only IM state 5 forces a schedule recheck.
                if (state == 5) {
                    app.cover2.NormalPlayDataHelper.this.needRecheck = true;
                    app.cover2.NormalPlayDataHelper.this.checkIfNeed();
                }

            }

            @Override
            public void onNewMsg(String topic, String msg) {
                JSONObject object = ImClient.parseControlMsg(msg);
                if (object == null) {
                    return;
                }
                String cmd = object.optString("cmd");
                if ("widget_updated".equals(cmd)) {
                    Logger2.debugFormat("player", "%s[%d]~ newImMessage widget_updated update", "NormalPlayDataHelper", playerId);
                    app.cover2.NormalPlayDataHelper.this.needRecheck = true;
                    app.cover2.NormalPlayDataHelper.this.checkIfNeed();
                } else if ("content_updated".equals(cmd)) {
                    Logger2.debugFormat("player", "%s[%d]~ newImMessage content_updated update", "NormalPlayDataHelper", playerId);
                    // Content updates recheck only when sche_type is empty or "g_cf".
                    String scheType = object.optString("sche_type");
                    if (!TextUtils.isEmpty(scheType) && !"g_cf".equals(scheType)) {
                        return;
                    }
                    app.cover2.NormalPlayDataHelper.this.needRecheck = true;
                    app.cover2.NormalPlayDataHelper.this.checkIfNeed();
                }

            }
        };
        this.pendingCancel = null;
        this.pendingApiIds = new HashSet<>();
        this.infoCache = new HashMap();
        this.itemCache = new HashMap();
        this.playerId = playerId;
        // Player id 127001 shares the main screen's store and cache reporter.
        if (playerId == 127001L) {
            this.dispatchSource = ScreenSubsystemRegistry.getInstance().getScreenCache(0L);
        } else {
            this.dispatchSource = ScreenSubsystemRegistry.getInstance().getScreenCache(playerId);
        }
        // Only the main screen and player 127001 use "ds_player"; any other screen gets its own
        // key, e.g. player 3 gives "ds_player_3".
        if (ScreenSubsystemRegistry.isMainScreen(playerId) || playerId == 127001L) {
            this.cacheManager = CacheReporter.getInstance();
            this.dsKey = "ds_player";
        } else {
            this.cacheManager = (CacheReporter) ScreenSubsystemRegistry.getInstance().getSubSystem(playerId, ScreenSubsystemRegistry.SubSystem.cacheReporter);
            this.dsKey = "ds_player_" + playerId;
        }
    }

    /**
     * Player id 0 is the main screen; checkIfNeed resolves it to the screen manager's id when it
     * requests.
     */
    public NormalPlayDataHelper() {
        this(0);
    }

    /**
     * Called on the main queue with a template name and that template's parsed info JSON.
     */
    public interface InfoListener {
        void onInfoChanged(String key, JSONObject info);
    }
}
