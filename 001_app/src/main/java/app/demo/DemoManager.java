/*
 * Runs demo and remote-control playback for this screen as a singleton. On a background task
 * executor it reads per-screen demo data from storage and passes the resulting playlist and tasks
 * to a DemoTorralixPlayer. It handles IM control commands by validating them and either playing
 * locally or broadcasting a JSON command over TorralixChannel. Receivers handle that command in
 * onRawMessage, which caches a lottie or plays a web page. The demoStore cache and the lottie
 * scheduler's init data are shared between these paths. The constructor registers the cache and
 * channel listeners, and init() starts the storage scan, IM listening and wheel button tracking.
 */
package app.demo;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.MethodTask;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import ashy.earl.lottie.LottieCacheItem;
import ashy.earl.lottie.LottieItem;
import ashy.earl.lottie.LxjManager;
import ashy.earl.lottie.LottieJson;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.items.MediaItem;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.StorageManager;

import app.rensavel.ChannelManager;
import app.rensavel.ChannelManager.ClientInfo2;

import collection.LongSparseMap;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import app.core.Logger2;
import app.core.StringUtils;

import app.util3.SystemUtils;

import app.im.ImClient;
import app.im.MessageListener;
import app.im.MessageListenerAdapter;

import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;
import app.interactive.InteractiveTask.Content;
import app.interactive.InteractiveTask.NewActionData;
import app.interactive.InteractiveTask.ResourceIndex;

import app.json.JsonConverter;
import app.json.JsonUtils;

import torralix.TorralixGroupInfo;
import torralix.TorralixChannel;
import torralix.TorralixPlayList.PlayPage;
import torralix.TorralixPlayList.PlayTile;
import torralix.TorralixPlayList.SectionInfo;
import torralix.TorralixPlayList.TaskData;

import app.monitor.LoaderListenerAdapter;

import app.page.PageImageItem;
import app.page.PageVideoItem;

import torralix.content.TorralixContents.TorralixContent;

import ipc.aidl.PlayTaskManager;

import app.recommend.RecommendController;

import app.recommend2.RecommendTasks;

import ashy.earl.player_normal.data.LottieTask.LottieContent;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Section.PlayAttr;
import app.cover2.Section.VideoInfo;
import app.cover2.Section.WebVideoAttr;

import app.resource.ResourceKey;
import app.resource.StorageInfo;

import schedule.timerange.TimeRangeParser;

import app.wheel.WheelListener;
import app.wheel.WheelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoManager extends AppBase {
    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed instance, as
     * double-checked locking requires.
     */
    private static volatile DemoManager instance;
    private static List pendingList = new ArrayList();

    /**
     * Runs on the task executor. arg1 is the storage list and arg2 the screen id, bound in
     * onPageListChanged and init. The returned DemoInfo becomes the input of
     * didDetectDemoInfoCall.
     */
    private final static AsyncCallback detectDemoInfoCall = new AsyncCallback(DemoManager.class, "detectDemoInfo") {
        @Override
        public Object call(Object arg, EventArgs args) {
            return detect((DemoManager) arg, (ErrorArgs) args);
        }

        public DemoInfo detect(DemoManager arg, ErrorArgs args) {
            return arg.buildDemoInfo((List) args.arg1, EventUtils.toLong((Long) args.arg2));
        }
    };

    /**
     * Reply half of the detection pair: arg1 carries the DemoInfo and arg2 any RuntimeException,
     * both handed to applyDemoInfo.
     */
    private final static AsyncCallback didDetectDemoInfoCall = new AsyncCallback(DemoManager.class, "didDetectDemoInfo") {
        @Override
        public Object call(Object arg, EventArgs args) {
            return detect((DemoManager) arg, (ErrorArgs) args);
        }

        public Void detect(DemoManager arg, ErrorArgs args) {
            arg.applyDemoInfo((DemoInfo) args.arg1, (RuntimeException) args.arg2);
            return null;
        }
    };

    /**
     * Immutable result of one storage scan. Both lists are null when no storage held data for this
     * screen.
     */
    private static class DemoInfo {
        public final List tasks;
        public final List contents;

        @Override
        public String toString() {
            return "DemoInfo{" + "torralixTasks=" + tasks + ", torralixContents=" + contents + '}';
        }

        private DemoInfo(List torralixTasks, List contents) {
            this.tasks = torralixTasks;
            this.contents = contents;
        }
    }

    private final static JsonConverter taskConverter = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return taskToJson((TaskData) obj);
        }

        @Override
        public TaskData fromJson(JSONObject obj) {
            // Offset and duration arrive as fractional seconds and are stored as milliseconds,
            // e.g. offset 1.5 becomes 1500. A missing duration becomes 0.
            return new TaskData(obj.optLong("id"), (long) (obj.optDouble("offset") * 1000), (long) (obj.optDouble("duration", 0.00) * 1000), null, 0);
        }

        public JSONObject taskToJson(TaskData obj) {
            return null;
        }
    };

    private ScreenManager appConfig = ScreenManager.getInstance();
    private final TaskExecutor taskExecutor = AppContext.getTaskExecutor();
    private StorageManager storageManager;
    /**
     * Two separate owner caches: "ds_player" backs section playback, and "demo" backs the lottie
     * content and its listener.
     */
    private final CacheManager dsPlayerStore = CacheManager2.getInstance().getOwnerCache("ds_player");
    private final CacheManager demoStore = CacheManager2.getInstance().getOwnerCache("demo");

    /**
     * Remembers the last media item insertPlayer prepared, so wheel button events have a view to
     * target.
     */
    private final ItemTracker itemTracker = new ItemTracker();
    private final PageScheduler pageScheduler = new PageScheduler();
    private final LottiePageScheduler lottieScheduler = new LottiePageScheduler(demoStore);
    /**
     * Plays inserted sections and also reports every item state change to itemTracker after the
     * base handling.
     */
    private final CachePlayer insertPlayer = new CachePlayer("Demo-Insert") {
        @Override
        protected void onItemStateChanged(PlayItem item, int state, Object arg) {
            super.onItemStateChanged(item, state, arg);
            itemTracker.onItemStateChanged(item, state);
        }
    };
    /**
     * Builds AlphaPlayItem for every section, so top-layer items stay invisible until they
     * actually start.
     */
    private final CachePlayer alphaPlayer = new CachePlayer("Demo-Alpha") {
        @Override
        protected PlayItem buildPlayItem(ResourceKey req, long screenId) {
            // Casts the key to Section and delegates to the Section overload, so only Section keys
            // are expected here.
            return buildPlayItem((Section) req, screenId);
        }

        @Override
        protected PlayItem buildPlayItem(Section info, long screenId) {
            return new AlphaPlayItem(info, dsPlayerStore);
        }
    };

    /**
     * Any change to demoStore's cache list or load state makes the lottie scheduler re-check its
     * content, because lottie items can only be created from cached content.
     */
    private LoaderListenerAdapter cacheListener = new LoaderListenerAdapter() {
        @Override
        public void onCacheListChanged(List list) {
            lottieScheduler.clientCacheChanged();
        }
        @Override
        public void onLoadStateChanged(CacheManager2.ResourceSetLoad load, int state) {
            lottieScheduler.clientCacheChanged();
        }
    };

    /**
     * Each storage scan result reruns demo detection through onPageListChanged.
     */
    private StorageManager.ScanListener pageListener = this::onPageListChanged;

    private DemoTorralixPlayer demoDataHolder;
    /**
     * Maps requested resource names to Sections of the current play task, keyed by
     * ResourceKey.first. Result order follows the request and unknown names are skipped. For
     * example, with used [a, c] and sections a and b, the result is [section a]. Returns null when
     * there is no current task or it has no sections.
     */
    private List resolveContents(List used) {
        PlaySection info = PlayTaskManager.getInstance().getCurrentTask();
        if (info != null && info.sections != null) {
            // If two sections share the same first value, the later one wins.
            Map<String, ResourceKey> tmpMap = new HashMap<>();
            for (Object item : info.sections) {
                ResourceKey content = (Section) item;
                tmpMap.put(content.first, content);
            }
            List<Section> contents = new ArrayList<>();
            for (Object resNameObj : used) {
                String resName = (String) resNameObj;
                Section section = (Section) tmpMap.get(resName);
                if (section == null) {
                    continue;
                }
                contents.add(section);
            }
            return contents;
        } else {
            return null;
        }
    }
    /**
     * Parsing touches files, so it runs on the executor, and the result returns through the bound
     * reply to applyDemoInfo.
     */
    private void onPageListChanged(List pageList) {
        taskExecutor.postTask(new MethodTask(TaskFactory.bindTask(detectDemoInfoCall, this, pageList, appConfig.getScreenId()),
                TaskFactory.bindReply(didDetectDemoInfoCall, this)));
    }

    /**
     * Handler for raw channel messages. The taskId string carries the JSON command sent by
     * playLottiePage or handleVsWebPlay. Payloads that are not JSON, and unknown cmd values, are
     * dropped.
     */
    private void onRawMessage(long now, String taskId, long task) {
        JSONObject tmpObj;
        try {
            tmpObj = new JSONObject(taskId);
            String cmd = tmpObj.optString("cmd");
            if ("lottie_cache".equals(cmd)) {
                cacheLottieContent(tmpObj);
            } else if ("vs_web_play".equals(cmd)) {
                playWebUrl(tmpObj);
            }
        } catch (JSONException e) {
            // not a JSON command, ignore
        }
    }

    /**
     * Only a device in server mode may start this. Otherwise, or when res is missing, the
     * requesting client gets a text reply. The lottie url and replacement image urls are broadcast
     * as a lottie_cache command so receivers cache them, then the local lottie scheduler plays
     * with the text and image replacements.
     */
    private void playLottiePage(JSONObject obj, String clientId) {
        final ChannelManager linkManager = ChannelManager.getInstance();
        if (!linkManager.isServerMode()) {
            ImClient.getInstance().sendMsg(clientId, "Must trigger by master");
            return;
        }
        String lottieUrl = obj.optString("res");
        if (TextUtils.isEmpty(lottieUrl)) {
            ImClient.getInstance().sendMsg(clientId, "Need res!");
            return;
        }
        // Duration is given in seconds, defaults to 15 and is clamped to 10 to 120 seconds. For
        // example, 5 becomes 10000 ms and 300 becomes 120000 ms.
        long duration = obj.optLong("duration", 15) * 1000L;
        if (duration < 10 * 1000L) {
            duration = 10 * 1000L;
        } else if (duration > 120 * 1000L) {
            duration = 120 * 1000L;
        }
        // Only the image urls (map values) are broadcast. The keys stay local and become init data
        // in playDemoLottie.
        Map<String, String> imgMap = jsonToStringMap(obj.optJSONObject("replace_imgs"));
        List imgUrls = new ArrayList<>();
        if (imgMap != null) {
            imgUrls.addAll(imgMap.values());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "lottie_cache").put("url", lottieUrl)
                    .put("imgUrls", JsonUtils.stringsToJsonArray(imgUrls));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TorralixChannel manager = TorralixChannel.getInstance();
        manager.sendMsg(jsonObject.toString(), 0);
        JSONObject txtsObj = obj.optJSONObject("replace_txts");
        Map<String, String> txtMap = jsonToStringMap(txtsObj);
        lottieScheduler.playDemoLottie(duration, txtMap, imgMap);
    }

    /**
     * Turns each object in the data array into a TorralixContent whose id doubles as both id
     * arguments. File paths are resolved against the demo root and made absolute. Entries that are
     * not objects and empty paths are skipped. A missing files array leaves the content's data
     * list null, and a null array returns null.
     */
    private List parseDataItems(JSONArray array, File root) {
        if (array == null) {
            return null;
        }
        int cnt = array.length();
        List torralixContents = new ArrayList(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject one = array.optJSONObject(i);
            if (one == null) {
                continue;
            }
            int type = TorralixContent.parseType(one.optString("type"));
            long id = one.optLong("id");
            List fileList = JsonUtils.toStringList(one.optJSONArray("files"));
            List csDataList = null;
            if (fileList != null) {
                csDataList = new ArrayList(fileList.size());
                for (Object path : fileList) {
                    String padPath = (String) path;
                    if (TextUtils.isEmpty(padPath)) {
                        continue;
                    }
                    csDataList.add(new TorralixContent.CsData(null, new File(root, padPath).getAbsolutePath()));
                }
            }
            torralixContents.add(new TorralixContent(type, id, id, "demo",
                    0f, null, csDataList, null, null, 0, 0));
        }
        return torralixContents;
    }

    /**
     * top selects alphaPlayer (transparent until start) instead of insertPlayer. cs_ids name the
     * sections of the current play task to play, and the request is dropped with an error log when
     * it is absent or empty.
     */
    private void playPrecachedSections(JSONObject command) {
        boolean top = command.optBoolean("top");
        int count = command.optInt("playCount", 1);
        List used = JsonUtils.toStringList(command.optJSONArray("cs_ids"));
        if (used == null || used.isEmpty()) {
            Logger2.error("DemoManager", "Need cs_ids");
            return;
        }
        List contents = resolveContents(used);
        // playCount defaults to 1. Zero or a negative value becomes Integer.MAX_VALUE, which in
        // practice repeats without end.
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        if (top) {
            alphaPlayer.playSections(contents, count, 0, 2, 0L, dsPlayerStore, "im");
        } else {
            insertPlayer.playSections(contents, count, 0, 2, 0L, dsPlayerStore, "im");
            insertPlayer.stopPlayNow("");
        }
    }

    /**
     * Copies a flat JSON object into a String map, with values read through optString. A null
     * object gives null and an empty object gives an empty map.
     */
    private Map<String, String> jsonToStringMap(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, obj.optString(key));
        }
        return map;
    }

    /**
     * Master-only relay of a signed web-play request. ins_sid must be non-empty, dynamic_url must
     * be http or https, verify_expired (seconds) must not be in the past, and verify must match
     * the digest. When all checks pass, the request is broadcast as vs_web_play for receivers to
     * run through playWebUrl.
     */
    private void handleVsWebPlay(JSONObject obj, final String clientId) {
        ChannelManager linkManager = ChannelManager.getInstance();
        if (!linkManager.isServerMode()) {
            ImClient.getInstance().sendMsg(clientId, "Must trigger by master");
            return;
        }
        String url = obj.optString("dynamic_url");
        float duration = (float) obj.optDouble("duration");
        float expired = (float) obj.optDouble("verify_expired");
        final String insSid = obj.optString("ins_sid");
        if (insSid.isEmpty()) {
            ImClient.getInstance().sendMsg(clientId, "Wrong id: " + insSid);
            return;
        }
        if (!url.isEmpty() && (url.startsWith("http://") || url.startsWith("https://"))) {
        } else {
            ImClient.getInstance().sendMsg(clientId, "Wrong url: " + url);
            return;
        }
        // Seconds to milliseconds. A missing verify_expired reads as NaN, converts to 0 and is
        // therefore rejected as expired.
        long expiredTime = (long) (expired * 1000);
        if (expiredTime < System.currentTimeMillis()) {
            ImClient.getInstance().sendMsg(clientId, "expired: " + expiredTime + " vs " + System.currentTimeMillis());
            return;
        }
        // signature over sid, url and expiry plus a shared salt
        String value = insSid + url + obj.optString("verify_expired") + "SIGNATURE_SALT_PLACEHOLDER";
        String openId = StringUtils.digest(value);
        String realOpenId = obj.optString("verify");
        if (!openId.equals(realOpenId)) {
            Logger2.error("DemoManager", "Wrong signature: " + openId + " vs " + realOpenId);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "vs_web_play");
            jsonObject.put("url", url);
            // JSONObject.put rejects NaN, so a request without a duration ends in the
            // RuntimeException below.
            jsonObject.put("duration", duration);
            jsonObject.put("expired", expired);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        TorralixChannel manager = TorralixChannel.getInstance();
        manager.sendMsgFromServer(jsonObject.toString(), 0);
    }

    /**
     * Depth-first search of the recommend play tasks through newAction contents, page resources
     * and their pages. It returns the first page whose id matches, or null when nothing matches or
     * there are no tasks.
     */
    private PlayPage findPage(long pageId) {
        RecommendController controller = RecommendController.getInstance();
        RecommendTasks recommendTasks = controller.getContentFetcher().getPlayTask();
        if (recommendTasks != null && recommendTasks.tasks != null) {
            for (Iterator taskIt = recommendTasks.tasks.iterator(); taskIt.hasNext(); ) {
                InteractiveTask task = (InteractiveTask) taskIt.next();
                NewActionData newAction = task.newAction;
                if (newAction != null && newAction.contents != null) {
                    for (Iterator contentIt = newAction.contents.iterator(); contentIt.hasNext(); ) {
                        Content content = (Content) contentIt.next();
                        if (content.pageResources != null) {
                            for (Iterator resourceIt = content.pageResources.iterator(); resourceIt
                                    .hasNext(); ) {
                                ResourceIndex resourceIndex = (ResourceIndex) resourceIt.next();
                                if (resourceIndex.pages != null) {
                                    for (Iterator pageIt = resourceIndex.pages.iterator(); pageIt
                                            .hasNext(); ) {
                                        PlayPage page = (PlayPage) pageIt.next();
                                        if (page.id == pageId) {
                                            return page;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hands the cached interactive contents to pageScheduler so alpha_page_play can create items
     * for them. Does nothing while no content is cached yet.
     */
    private void maybeInitContent() {
        RecommendController controller = RecommendController.getInstance();
        InteractiveContents contents = controller.getContentCache().getCurrentContent();
        if (contents == null) {
            return;
        }
        pageScheduler.setContents(contents.vsContents);
        Logger2.error("DemoManager", "contents:" + contents.vsContents);
    }

    /**
     * The caller passes the command's url as lottieJson. The version string joins the hash of that
     * value and of the image list, so identical requests map to the same cache version and reuse a
     * completed download.
     */
    private void playLottieContent(String lottieJson, List imgUrls) {
        LottieContent lottieContent = new LottieContent("demo", 0, lottieJson.hashCode() + "/" + imgUrls.hashCode(),
                lottieJson, imgUrls);
        CacheManager.CacheEdit edit = demoStore.edit();
        // Completed content is marked to keep. Otherwise its asset is added for download, and
        // either way the edit is committed with deleteUnused.
        if (edit.isCacheComplete(lottieContent.first, lottieContent.version)) {
            edit.markKeep(lottieContent.first, lottieContent.version);
        } else {
            edit.addParam(LottieJson.toAsset(lottieContent), 2);
        }
        edit.deleteUnused().commit();

        List contentList = new ArrayList(1);
        contentList.add(lottieContent);
        // Replaces the scheduler's content list with just this item, which onCreateItem later
        // looks up by key.
        lottieScheduler.setContents(contentList);
    }

    private void cacheLottieContent(JSONObject obj) {
        String lottieJson = obj.optString("url");
        List imgUrls = JsonUtils.toStringList(obj.optJSONArray("imgUrls"));
        // A missing imgUrls array becomes an empty list, so hashing and LottieContent never see
        // null.
        if (imgUrls == null) {
            imgUrls = Collections.emptyList();
        }
        playLottieContent(lottieJson, imgUrls);
    }

    /**
     * Plays a web page once on insertPlayer. Requests come from web_play while the wheel manager
     * is enabled, or from a relayed vs_web_play.
     */
    private void playWebUrl(JSONObject obj) {
        String webUrl = obj.optString("url");
        if (webUrl.isEmpty()) {
            Logger2.error("DemoManager", "webPlay, wrong url: " + webUrl);
            return;
        }
        // Duration in seconds must give 1 s to 24 h in milliseconds. For example, 0.5 becomes 500
        // ms and is rejected, and a missing value gives NaN, then 0, and is rejected.
        long durationMs = (long) (obj.optDouble("duration") * 1000);
        if (durationMs < 1000 || durationMs > 24 * 3600 * 1000L) {
            Logger2.error("DemoManager", "webPlay, wrong duration: " + durationMs);
            return;
        }
        // The labeled loop runs once and acts as a block that can be left early. An expired value
        // of zero or below, including a missing one, means there is no expiry.
        extra:while (true) {
            long expireMs = (long) (obj.optDouble("expired") * 1000);
            if (expireMs <= 0) {
                break extra;
            }
            if (expireMs < System.currentTimeMillis()) {
                Logger2.error("DemoManager", "webPlay, expired request: " + TimeRangeParser.formatTime(expireMs));
                return;
            }
            break extra;
        }
        // Fixed 1920x1080 web layout. The Section duration goes back to seconds, e.g. 30000 ms
        // becomes 30.0.
        Section.WebAttr webAttr = new Section.WebAttr(0, 0, webUrl, null, null, 1920, 1080, 0, null);
        Section section = new Section(1, webAttr, 0, "demo",
                "demo", 0, "demo", 0,
                null, null, durationMs / 1000F, 0, null,
                0, 0, null, false, 0,
                0, null, null, null);

        List contents = new ArrayList(1);
        contents.add(section);
        // One play and no cache store, since the page is loaded live.
        insertPlayer.playSections(contents, 1, 0, 2, 0L, null, "demo");
    }

    /**
     * Runs on the executor. It scans storage entries of type 3 in list order. The first whose
     * player-demo-data/torralix-demo.json has an object under this screen id as a string key (e.g.
     * "12345" for screen 12345) supplies the tasks and data, and the loop stops. Missing files,
     * empty files, unparsable JSON or a missing screen key move on to the next storage entry.
     */
    private DemoInfo buildDemoInfo(List storageList, long screenId) {
        if (storageList == null || storageList.isEmpty()) {
            return new DemoInfo(null, null);
        }
        JSONObject screenObj = null;
        File json = null;
        List torralixTasks = null;
        List torralixContents = null;
        for (Iterator it = storageList.iterator(); it.hasNext(); ) {
            StorageInfo info = (StorageInfo) it.next();
            if (info.type != 3) {
                continue;
            }
            File root = new File(info.storeDir, "player-demo-data");
            if (!root.exists()) {
                continue;
            }
            json = new File(root, "torralix-demo.json");
            if (!json.exists()) {
                continue;
            }
            String jsonString = SystemUtils.readFile(json);
            if (TextUtils.isEmpty(jsonString)) {
                continue;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                screenObj = jsonObject.optJSONObject(String.valueOf(screenId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (screenObj == null) {
                continue;
            }
            torralixTasks = JsonUtils.parseList(screenObj.optJSONArray("tasks"), taskConverter);
            torralixContents = parseDataItems(screenObj.optJSONArray("data"), root);
            break;
        }
        return new DemoInfo(torralixTasks, torralixContents);
    }

    /**
     * On error the holder is cleared with null playlist and tasks. Otherwise the playlist is
     * updated before the tasks, the same order as the error path.
     */
    private void applyDemoInfo(DemoInfo info, RuntimeException error) {
        if (error != null) {
            error.printStackTrace();
            demoDataHolder.updatePlaylist(null);
            demoDataHolder.taskChanged(null);
            return;
        }
        Logger2.debugFormat("demo", "%s~ didDetectDemoInfo: %s", "DemoManager", info);
        demoDataHolder.updatePlaylist(info.contents);
        demoDataHolder.taskChanged(info.tasks);
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * locked recheck keeps two threads from both constructing one.
     */
    public static DemoManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DemoManager.class) {
            if (instance == null) {
                instance = new DemoManager();
            }
            return instance;
        }
    }

    public PageItem getPageScheduler() {
        return pageScheduler;
    }

    public PlayScheduler getInsertPlayer() {
        return insertPlayer;
    }

    public PageItem getLottieScheduler() {
        return lottieScheduler;
    }

    public PlayScheduler getAlphaPlayer() {
        return alphaPlayer;
    }

    public void setContentReady(boolean contentReady) {
        this.contentReady = contentReady;
    }

    private boolean contentReady = false;

    /**
     * Runs once because of the singleton. Listener registration here means channel messages and
     * cache changes are handled even before init.
     */
    private DemoManager() {
        demoDataHolder = new DemoTorralixPlayer();
        demoStore.addListener(cacheListener);
        TorralixChannel.getInstance().addMsgHandler(this::onRawMessage);
    }

    @Override
    protected void init() {
        storageManager = StorageManager.getInstance();
        storageManager.addScanListener(pageListener);
        taskExecutor.postTask(new MethodTask(TaskFactory.bindTask(detectDemoInfoCall, this, storageManager.getStorageList(), appConfig.getScreenId()),
                TaskFactory.bindReply(didDetectDemoInfoCall, this)));
        ImClient.getInstance().addListener(messageListener);
        maybeInitContent();
        itemTracker.registerButtonListener();
        markInited();
    }

    /**
     * Dispatches IM control commands. parseControlMsg yields null for messages that are not
     * control messages, and those are ignored, as are unknown commands. web_play is honored only
     * while the wheel manager is enabled.
     */
    private MessageListener messageListener = new MessageListenerAdapter() {
        @Override
        public void onNewMsg(String clientId, String msg) {
            JSONObject tmpObj = ImClient.parseControlMsg(msg);
            if (tmpObj == null) {
                return;
            }
            String cmd = tmpObj.optString("cmd");
            if (cmd.equals("precache_play")) {
                playPrecachedSections(tmpObj);
            } else if (cmd.equals("alpha_page_play")) {
                playAlphaPage(tmpObj, clientId);
            } else if (cmd.equals("lottie_page_play")) {
                playLottiePage(tmpObj, clientId);
            } else if (cmd.equals("vs_web_play")) {
                handleVsWebPlay(tmpObj, clientId);
            } else if (cmd.equals("web_play")) {
                final WheelManager btnManager = WheelManager.getInstance();
                if (btnManager.isEnabled()) {
                    playWebUrl(tmpObj);
                }
            }
        }
    };

    /**
     * Names the managers this one is initialized after, since init reads screen id, caches, play
     * tasks and recommend content.
     */
    public void start() {
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(),
                PlayTaskManager.getInstance(), RecommendController.getInstance());
    }

    /**
     * Message code for the self-repeating alpha page loop driven by mainHandler.
     */
    private int precacheWhat = 0x1112;
    /**
     * Each message plays the pages once, then posts itself again after the first page's duration
     * plus 7000 ms. For example, a 15000 duration repeats every 22000 ms. The loop only stops when
     * removeMessages(precacheWhat) is called in playAlphaPage.
     */
    private Handler mainHandler = new Handler(AppContext.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == precacheWhat) {
                List pages = (List) msg.obj;
                pageScheduler.playPages(pages, 1, 0, "main-client");
                mainHandler.sendMessageDelayed(mainHandler.obtainMessage(precacheWhat, pages),
                        ((PlayPage) pages.get(0)).duration + 7000);
            }
        }
    };

    /**
     * Plays one recommend page found by page_id on pageScheduler and replies to the sender. A
     * page_id of zero or below, or an unknown one, is reported back instead.
     */
    public void playAlphaPage(JSONObject obj, String fromClientId) {
        long pageId = obj.optLong("page_id", 0);
        int play_count = obj.optInt("playCount", 1);
        if (pageId <= 0) {
            Logger2.error("DemoManager", "Need pageId");
            ImClient.getInstance().sendMsg(fromClientId, "Need pageId");
            return;
        }
        PlayPage findedPage = findPage(pageId);
        if (findedPage == null) {
            Logger2.error("DemoManager", "Can't find page:" + pageId);
            ImClient.getInstance().sendMsg(fromClientId, "Can't find page:" + pageId);
            return;
        }
        final List pages = new ArrayList(1);
        pages.add(findedPage);

        // On devices whose model contains "963", any play count other than 1 switches to the
        // handler loop after 2 s. That loop plays one round per message, so the count itself is
        // not used on this path.
        if (play_count != 1 && Build.MODEL.contains("963")) {
            // delay and re-trigger playPages
            mainHandler.removeMessages(precacheWhat);
            mainHandler.sendMessageDelayed(
                    mainHandler.obtainMessage(precacheWhat, pages), 2000);
            ImClient.getInstance().sendMsg(fromClientId, "963Playing " + pageId);
            return;
        }

        // Cancels any running handler loop so it does not interleave with this direct play. A
        // count of zero or below means effectively endless.
        mainHandler.removeMessages(precacheWhat);
        play_count = play_count <= 0 ? Integer.MAX_VALUE : play_count;
        pageScheduler.playPages(pages, play_count, 0, "main-client");
        ImClient.getInstance().sendMsg(fromClientId, "Playing " + pageId);
    }

    /**
     * Bridges wheel buttons to the most recently prepared media item of insertPlayer.
     */
    private class ItemTracker {
        private MediaItem playItem;
        private final WheelListener buttonListener = new WheelListener() {
            @Override
            public void onReset() {

            }

            @Override
            public void onButtonEvent(boolean down, String devId, int keycode) {
                if (playItem == null) {
                    return;
                }
                // The press is delivered as a space key down or up event on the item's view,
                // timestamped with uptimeMillis as KeyEvent expects. Nothing happens while no
                // media item or view exists.
                View playView = playItem.getView2();
                Log.d("DemoManager", "onButtonEvent() called with: pressed = [" + down + "], reason = [" + devId + "], seq = [" + keycode + "]:" + playView);
                if (playView == null) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                playView.dispatchKeyEvent(new KeyEvent(now, now,
                        down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_SPACE, 0, 0, -1,
                        57, 0));
            }

            @Override
            public void onDeviceEvent(String devId, int keycode) {
            }
        };

        /**
         * Only PREPARED MediaItems are recorded, and the reference is not cleared afterward, so
         * the last prepared item keeps receiving button events.
         */
        public void onItemStateChanged(PlayItem item, int state) {
            if (state == PlayItem.PREPARED && item instanceof MediaItem) {
                playItem = (MediaItem) item;
            }
        }

        public void registerButtonListener() {
            final WheelManager btnManager = WheelManager.getInstance();
            btnManager.addListener(buttonListener);
        }

    }

    /**
     * Page scheduler for recommend interaction pages, creating image, video or transparent section
     * items from the contents set through setContents.
     */
    public static final class PageScheduler extends BasePageScheduler {
        private final CacheManager.CacheListener cacheLoadListener = new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                clientCacheChanged();
            }
        };

        public PageScheduler() {
            super(CacheManager2.getInstance().getOwnerCache("recommend_interaction"), "DemoPageScheduler",
                    "demo", ChannelManager.getInstance());
            // Field initializers run right after super returns, so recommendStore, though declared
            // below, is already assigned here.
            recommendStore.addListener(cacheLoadListener);
        }

        private final CacheManager recommendStore = CacheManager2.getInstance().getOwnerCache("recommend_interaction");
        @Override
        protected PlayItem onCreateItem(String resName, long pageId) {
            TorralixContent content = (TorralixContent) getContent(TorralixContent.buildKey(pageId, resName));
            if (content == null) {
                return null;
            }
            PlayItem playItem;
            switch (content.type) {
                case 2:
                    playItem = new PageImageItem(content, recommendStore, ChannelManager.getInstance());
                    break;
                case 1:
                    boolean portrait;
                    TorralixGroupInfo gi = ChannelManager.getInstance().getGroupInfo();
                    // The video item's orientation flag is true only when group info exists and
                    // its clientMode is 2.
                    if (gi == null || gi.clientMode != 2) {
                        portrait = true;
                    } else {
                        portrait = false;
                    }
                    playItem = new PageVideoItem(content, recommendStore, !portrait, ChannelManager.getInstance());
                    break;
                case 3:
                    Section oriSection = content.section;
                    PlayAttr attr = oriSection.playAttrs;
                    // For web video sections, the VideoInfo and WebVideoAttr are rebuilt with
                    // "alpha_left_right" in place of one field, and a new Section is built around
                    // them. Other fields are copied unchanged.
                    if (attr instanceof WebVideoAttr) {
                        WebVideoAttr webAttr = (WebVideoAttr) attr;
                        VideoInfo info = webAttr.videoInfo;
                        info = new VideoInfo(info.x, info.y, info.width, info.height, info.videoUrl, info.videoThumb,
                                info.fullscreen, info.isStream, info.name, info.streamHost, info.streamUser,
                                info.streamPass, info.streamDid, "alpha_left_right", info.streamMip,
                                info.videoMd5, info.dmbSoldOutSites);
                        webAttr = new WebVideoAttr(webAttr.templateId, webAttr.productId, webAttr.playUrl,
                                webAttr.editUrl, webAttr.html5CacheUrl, webAttr.width, webAttr.height,
                                webAttr.pic3DFlag, webAttr.tplOriginPic, info);
                        oriSection = new Section(oriSection.playType, webAttr, oriSection.scheduleId,
                                oriSection.scheduleEtag, oriSection.sectionType, oriSection.sectionId,
                                oriSection.etag, oriSection.modifyTime, oriSection.bigTplSnap,
                                oriSection.thumbUrl, oriSection.duration, oriSection.cachePolicy,
                                oriSection.adSector, oriSection.playOrder, oriSection.minPlayCount,
                                oriSection.tplName, oriSection.shouldCacheThumb, oriSection.interactEvent,
                                oriSection.intervalTime, oriSection.partnerAttrs, oriSection.proJsonAttrs,
                                oriSection.costdownUrl, oriSection.snapOssFlag, oriSection.onDisplay,
                                oriSection.dualIndex);
                    }
                    SectionItem sectionItem;
                    // Only delayed-cache sections get the recommend store. Others get no store.
                    if (content.section.isDelayedCache()) {
                        sectionItem = new AlphaPlayItem(oriSection, recommendStore);
                    } else {
                        sectionItem = new AlphaPlayItem(oriSection, null);
                    }
                    sectionItem.setTransparentBackground();
                    sectionItem.setEmbedded();
                    playItem = sectionItem;
                    break;
                default:
                    return null;
            }
            return playItem;
        }

        @Override
        protected void onPagePrepared(PlayPage schedule) {
            super.onPagePrepared(schedule);
        }

        @Override
        protected void onPagePreparing(PlayPage schedule) {
            super.onPagePreparing(schedule);
        }

        @Override
        protected void onPageStart(PlayPage schedule) {
            super.onPageStart(schedule);
        }

        @Override
        protected void onPageStop(PlayPage schedule) {
            super.onPageStop(schedule);
        }

        @Override
        public void postStopPlayNow(String arg) {
            super.postStopPlayNow(arg);
        }
    }

    /**
     * Lottie scheduler for the demo. playDemoLottie fills initData, which onCreateInitData hands
     * to every item it creates.
     */
    private class LottiePageScheduler extends LottieCacheItem {

        private final HashMap initData = new HashMap();

        public LottiePageScheduler(CacheManager store) {
            super("DemoLottiePageScheduler", store);
        }

        public void playDemoLottie(long duration, Map<String, String> txtMap, Map<String, String> imgMap) {
            // Text keys are stored as is, and image keys get an "img:" prefix so both kinds share
            // one map without clashing.
            initData.clear();
            if (txtMap != null) {
                initData.putAll(txtMap);
            }
            if (imgMap != null) {
                for (Map.Entry<String, String> entry : imgMap.entrySet()) {
                    String k = "img:" + entry.getKey();
                    initData.put(k, entry.getValue());
                }
            }
            TorralixChannel torralixChannel = TorralixChannel.getInstance();
            LongSparseMap clientMap = torralixChannel.getClientMap();
            // With no connected clients nothing is played. Otherwise each client gets one tile of
            // type 3 holding a single "demo" section, e.g. two clients give one page with two
            // tiles.
            if (clientMap.isEmpty()) {
                return;
            }
            List tiles = new ArrayList();
            int clientSize = clientMap.size();
            for (int clientIndex = 0; clientIndex < clientSize; clientIndex++) {
                ClientInfo2 tmpClient = (ClientInfo2) clientMap.valueAt(clientIndex);
                SectionInfo section = new SectionInfo(0, "demo", duration);
                List sections = new ArrayList(1);
                sections.add(section);
                PlayTile playTile = new PlayTile(tmpClient.screenId, 3, sections);
                tiles.add(playTile);
            }
            PlayPage page = new PlayPage(0, duration, tiles);
            List pages = new ArrayList(1);
            pages.add(page);
            playPages(pages, 1, 0, "play");
        }

        @Override
        protected HashMap onCreateInitData(PlayPage page) {
            return initData;
        }

        @Override
        protected PlayItem onCreateItem(String path, long id, HashMap initData) {
            // Content is found under path + "_" + id. Without it, no item is made.
            LottieContent content = (LottieContent) getContent(path + "_" + id);
            if (content == null) {
                return null;
            }
            LottieItem imp = new LxjManager.LxjLottieItem(demoStore, content, initData);
            imp.markHidden();
            return imp;
        }
    }

    /**
     * Section item that stays invisible while it prepares and becomes visible only when it starts,
     * with a transparent background throughout.
     */
    private static final class AlphaPlayItem extends SectionItem {
        AlphaPlayItem(Section info, CacheManager dsPlayerStore) {
            super(info, dsPlayerStore, false, 0);
            setTransparentBackground();
        }

        @Override
        protected void doPrepare(FrameLayout parent) {
            super.doPrepare(parent);
            getView2().setAlpha(0f);
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void doStart() {
            // Video always starts from position 0 before the item is shown.
            if (getVideoController() != null) {
                getVideoController().setStartPosition(0);
            }
            super.doStart();
            getView2().setAlpha(1f);
        }
    }

}
