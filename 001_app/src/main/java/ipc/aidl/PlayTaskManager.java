/*
 * Process-wide holder of the current play task and of the schedulers built from it. getInstance
 * lazily creates the single manager, whose constructor attaches five schedulers to the shared
 * "ds_player" owner cache. start must run before updatePlayTask, getCurrentTask or getTaskLoader,
 * since it creates the NormalPlayDataHelper that holds the task. Whenever that helper reports a
 * changed task, onPlayTaskChanged pushes it to every scheduler and then to the registered
 * listeners. restorePlayTask is a separate static path: it parses a task saved as JSON in the
 * ScreenInfo preferences, using the nested parse-only codecs, and stores it in a HistoryStore.
 */
package ipc.aidl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.core.Logger2;
import app.core.ObserverList;
import app.cover.CoverWidgetScheduler;
import app.cover2.CoverWidget;
import app.cover2.NormalPlayDataHelper;
import app.cover2.PlayItemCodec;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.schedule.ScheduleMode;
import app.schedule.TimeRange;

import ashy.earl.player_normal.items.AdGapScheduler;
import ashy.earl.player_normal.items.ExclusiveTimeScheduler;
import ashy.earl.player_normal.items.FulldayScheduler;
import ashy.earl.player_normal.items.TimerangeScheduler;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayTaskManager extends AppBase
{
    /**
     * Written only under the class lock in getInstance; read without the lock on the fast path.
     */
    private static PlayTaskManager instance;

    /**
     * Called from onPlayTaskChanged only after all schedulers have taken the new task, so a
     * listener finds them already updated.
     */
    public interface PlayTaskListener
    {
        void onPlayTaskChanged(PlaySection playTask);
    }

    /**
     * Every codec in this class only parses: toJson always returns null. This one reads the
     * clientAnimationType string for cover widgets of type 1.
     */
    private static final JsonConverter animationCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj)
        {
            return null;
        }

        @Override
        public CoverWidget.ClientAnimationInfo fromJson(JSONObject json)
        {
            return new CoverWidget.ClientAnimationInfo(
                CoverWidget.ClientAnimationInfo.parseClientType(json.optString("clientAnimationType"))
            );
        }
    };

    /**
     * Parses cover widgets of type 2: picture and text lists, a CSS string, an edit-info map and a
     * vertical flag. A missing css key reads as an empty string and a missing vertical key as
     * false.
     */
    private static final JsonConverter pageCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj)
        {
            return null;
        }

        @Override
        public CoverWidget.CssAnimationInfo fromJson(JSONObject json)
        {
            // Logs the full JSON of every parsed page widget at error level.
            Logger2.error("player", "onParse - " + json);
            return new CoverWidget.CssAnimationInfo(
                    JsonUtils.toStringList(json.optJSONArray("pics")),
                    JsonUtils.toStringList(json.optJSONArray("texts")),
                    json.optString("css"),
                    JsonUtils.toStringMap(json.optJSONObject("editInfo")),
                    json.optBoolean("vertical")
            );
        }
    };

    /**
     * Builds the attributes of a type-1 section from its playAttrs object. Numeric keys absent
     * from the JSON read as 0.
     */
    private static final JsonConverter picCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public Section.WebAttr fromJson(JSONObject json) {
            return new Section.WebAttr(
                json.optLong("templateId"),
                json.optLong("productId"),
                json.optString("playUrl"),
                json.optString("editUrl"),
                json.optString("html5CacheUrl"),
                json.optInt("width"),
                json.optInt("height"),
                json.optInt("3d_pic_flag"),
                json.optString("tpl_origin_pic")
            );
        }
    };

    /**
     * Type-2 sections carry the same page fields as picCodec plus a VideoInfo. Both are read from
     * the same JSON object, so video keys and page keys sit on one level.
     */
    private static final JsonConverter videoWidgetCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public Section.WebVideoAttr fromJson(JSONObject json) {
            Section.VideoInfo videoInfo = new Section.VideoInfo(
                json.optInt("x"),
                json.optInt("y"),
                json.optInt("w"),
                json.optInt("h"),
                json.optString("videoUrl"),
                json.optString("videoThumb"),
                json.optBoolean("fullscreen"),
                json.optBoolean("isStream"),
                json.optString("name"),
                json.optString("streamHost"),
                json.optString("streamUser"),
                json.optString("streamPass"),
                json.optString("streamDid"),
                json.optString("streamType"),
                json.optString("streamMip"),
                json.optString("videoMd5"),
                json.optString("dmb_soldout_sites")
            );
            return new Section.WebVideoAttr(
                json.optLong("templateId"),
                json.optLong("productId"),
                json.optString("playUrl"),
                json.optString("editUrl"),
                json.optString("html5CacheUrl"),
                json.optInt("width"),
                json.optInt("height"),
                json.optInt("3d_pic_flag"),
                json.optString("tpl_origin_pic"),
                videoInfo
            );
        }
    };

    /**
     * Public so that the same section rules can be reused; here it parses both the sections inside
     * schedules and the precache sections.
     */
    public static final JsonConverter sectionCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object object) {
            return null;
        }

        // Chooses the attribute parser by the normalised play type; a missing playAttrs object or
        // type 0 gives null attributes.
        private Section.PlayAttr parsePlayAttr(int playType, JSONObject json) {
            if(json == null)
                return null;
            switch (playType) {
                case 1:
                    return (Section.PlayAttr)picCodec.fromJson(json);
                case 2:
                    return (Section.PlayAttr)videoWidgetCodec.fromJson(json);
            }
            return null;
        }

        @Override
        public Section fromJson(JSONObject json) {
            // Only raw types 1 and 2 are kept; any other value, including a missing key read as 0,
            // becomes 0. Example: playType 5 yields type 0 and null play attributes.
            int rawType = json.optInt("playType");
            int playType = 0;
            switch (rawType) {
                case 1:
                    playType = 1;
                    break;
                case 2:
                    playType = 2;
                    break;
            }
            String interactEvent = json.optString("interactEvent");
            // The interactEvent string is turned into an int by Section.parsePlayType before the
            // Section is built.
            int event = Section.parsePlayType(interactEvent);
            // The argument order must match the Section constructor's parameters exactly. Many
            // neighbouring arguments share a type, so swapping two would still compile.
            return new Section(
                    playType
                    , parsePlayAttr(playType, json.optJSONObject("playAttrs"))
                    , json.optLong("scheduleId")
                    , json.optString("scheduleEtag")
                    , json.optString("sectionType")
                    , json.optLong("sectionId")
                    , json.optString("etag")
                    , json.optLong("modifyTime")
                    , json.optString("bigTplSnap")
                    , json.optString("thumbUrl")
                    , json.optLong("duration")
                    , json.optInt("cachePolicy")
                    , json.optString("adSector")
                    , json.optInt("playOrder")
                    , json.optInt("minPlayCount")
                    , json.optString("tplName")
                    , json.optBoolean("shouldCacheThumb")
                    , event
                    , json.optLong("interval_time")
                    , json.optString("partner_attrs")
                    , json.optString("proJSonAttrs")
                    , json.optString("costdownUrl")
            );
        }
    };

    private static final JsonConverter audioCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public CoverWidget.AudioInfo fromJson(JSONObject json) {
            return new CoverWidget.AudioInfo(
                json.optString("audioUrl")
            );
        }
    };

    /**
     * Dispatches on the type key: 1 is a client animation, 2 a CSS page, 3 audio. Any other type
     * still produces a CoverWidget, but with null content.
     */
    private static final JsonConverter coverWidgetCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public CoverWidget fromJson(JSONObject json) {
            CoverWidget.ContentInfo contentInfo = null;
            int type = json.optInt("type");
            switch (type) {
                case 1:
                    contentInfo = (CoverWidget.ContentInfo)JsonUtils.fromJsonObject(json, animationCodec);
                    break;
                case 2:
                    contentInfo = (CoverWidget.ContentInfo)JsonUtils.fromJsonObject(json, pageCodec);
                    break;
                case 3:
                    contentInfo = (CoverWidget.ContentInfo)JsonUtils.fromJsonObject(json, audioCodec);
                    break;
            }
            return new CoverWidget(json.optLong("id"), type, json.optLong("modifiedTime"), contentInfo);
        }
    };

    /**
     * Absent start or end times read as 0, and an absent isFullDay reads as false.
     */
    private static final JsonConverter timeRangeCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public TimeRange fromJson(JSONObject json) {
            return new TimeRange(json.optLong("startTime"), json.optLong("endTime"), json.optBoolean("isFullDay"));
        }
    };

    /**
     * Turns one schedule object into a Zone, parsing its sections and time ranges with the codecs
     * above; the last Zone argument is always null here.
     */
    private static final JsonConverter scheduleCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return null;
        }

        @Override
        public Zone fromJson(JSONObject json) {
            return new Zone(
                ScheduleMode.parse(json.optString("mode")),
                json.optLong("serverId"),
                json.optBoolean("isExclusive"),
                JsonUtils.fromJsonArray(json.optJSONArray("sections"), sectionCodec),
                JsonUtils.fromJsonArray(json.optJSONArray("timeRanges"), timeRangeCodec),
                null
            );
        }
    };

    /**
     * Holds the PlayTaskListener objects that onPlayTaskChanged iterates.
     */
    private final ObserverList listeners;
    private final CacheManager dataStore;
    private final FulldayScheduler playbackConfig;
    private final TimerangeScheduler scheduleItems;
    private final ExclusiveTimeScheduler coverItems;
    private final CoverWidgetScheduler coverWidgets;
    private final AdGapScheduler itemRegistry;
    /**
     * Null until start runs; the methods that read the task dereference it without a check.
     */
    private NormalPlayDataHelper taskLoader;

    /**
     * Returns null when the ScreenInfo preferences file does not exist. Otherwise it returns that
     * file, whether or not a task was found and parsed. A JSON parse failure is only printed and
     * leaves historyStore untouched.
     */
    public static File restorePlayTask(Context context, HistoryStore historyStore)
    {
        // Shared preferences live in shared_prefs under the app data directory, the parent of
        // getFilesDir, so this file exists only once the ScreenInfo preferences have been written.
        File file = new File(context.getFilesDir().getParentFile(),
                "shared_prefs/ScreenInfo.xml");

        if (!file.exists())
            return null;

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefer = context.getSharedPreferences("ScreenInfo", 0);
        String taskString = prefer.getString("play_task", null);
        if (TextUtils.isEmpty(taskString))
            return file;

        try {
            JSONObject obj = new JSONObject(taskString);
            // The restored task gets version 1 and takes its zones from the schedules array; cover
            // widgets, precache sections and the scene config come from their own keys.
            PlaySection task = new PlaySection(
                1L,
                JsonUtils.fromJsonArray(obj.optJSONArray("schedules"), scheduleCodec),
                JsonUtils.fromJsonArray(obj.optJSONArray("coverWidgets"), coverWidgetCodec),
                JsonUtils.fromJsonArray(obj.optJSONArray("precacheSections"), sectionCodec),
                obj.optString("scene_play_config")
            );
            historyStore.put("player_play_task", PlayItemCodec.emptyTemplate, task);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return file;
    }

    private PlayTaskManager()
    {
        // All schedulers share the "ds_player" owner cache. The three display schedulers start in
        // display mode 2; AdGapScheduler gets no display mode here or in setType.
        listeners = new ObserverList();
        dataStore = CacheManager2.getInstance().getOwnerCache("ds_player");
        playbackConfig = new FulldayScheduler(dataStore);
        playbackConfig.setOnDisplay(2);
        scheduleItems = new TimerangeScheduler(dataStore);
        scheduleItems.setOnDisplay(2);
        coverItems = new ExclusiveTimeScheduler(dataStore);
        coverItems.setOnDisplay(2);
        coverWidgets = new CoverWidgetScheduler(dataStore);
        itemRegistry = new AdGapScheduler(dataStore);
    }

    public AdGapScheduler getItemRegistry()
    {
        return itemRegistry;
    }

    /**
     * Double-checked creation: the unlocked check serves later calls, and the locked re-check
     * keeps two threads from both constructing.
     */
    public static PlayTaskManager getInstance()
    {
        if (null != instance)
            return instance;
        synchronized (PlayTaskManager.class) {
            if (null == instance)
                instance = new PlayTaskManager();
        }
        return instance;
    }

    @Override
    protected void init()
    {
        // No setup of its own beyond marking this AppBase as initialised.
        markInited();
    }

    public void addListener(PlayTaskListener listener)
    {
        listeners.add(listener);
    }

    // Keeps the cover widgets, precache sections and scene config of the current task.
    public void updatePlayTask(PlaySection task, List extInfo)
    {
        // A null task is ignored and the current task stays.
        if (null == task)
            return;
        // Requires start to have run, since taskLoader is created there.
        PlaySection oldtask = taskLoader.getPlayTask();
        List<CoverWidget> tasks = null;
        String jsonStr = "";
        List<Section> precache = null;
        if (oldtask != null) {
            tasks = oldtask.widgets;
            jsonStr = oldtask.scenePlayConfig;
            precache = oldtask.sections;
        }
        // Only version and zones come from the incoming task. Example: the old task has widgets W,
        // sections S and config C, and an incoming task with version 7 and zones Z becomes (7, Z,
        // W, S, C). With no old task, widgets and sections are null and the config is the empty
        // string.
        task = new PlaySection(task.version, task.zones, tasks, precache, jsonStr);
        taskLoader.updatePlayTask(task);
    }

    public void start()
    {
        taskLoader = new NormalPlayDataHelper() {
            @Override
            protected void onPlayTaskChanged(PlaySection playTask)
            {
                // Each scheduler receives the same PlaySection object in this fixed order: item
                // registry, cover items, cover widgets, schedule items, playback config.
                itemRegistry.updateSections(playTask);
                coverItems.updateTasks(playTask);
                coverWidgets.updatePlayList(playTask);
                scheduleItems.updateTasks(playTask);
                playbackConfig.updateTasks(playTask);
                for (PlayTaskListener listener : (Iterable<PlayTaskListener>) listeners) {
                    listener.onPlayTaskChanged(playTask);
                }
            }
        };
        // The loader is started before it is passed to initAfter, and onPlayTaskChanged is bound
        // to this manager's schedulers and listeners.
        taskLoader.start();

        initAfter(ScreenManager.getInstance(), taskLoader);
    }

    public CacheManager getDataStore()
    {
        return dataStore;
    }

    public NormalPlayDataHelper getTaskLoader()
    {
        return taskLoader;
    }

    public ExclusiveTimeScheduler getCoverItems()
    {
        return coverItems;
    }

    /** The cover widgets (images, CSS animations, client animations) of the current task. */
    public CoverWidgetScheduler getCoverWidgets()
    {
        return coverWidgets;
    }

    public FulldayScheduler getPlaybackConfig()
    {
        return playbackConfig;
    }

    /**
     * Delegates to the loader, so it throws NullPointerException if start has not run.
     */
    public PlaySection getCurrentTask()
    {
        return taskLoader.getPlayTask();
    }

    public TimerangeScheduler getScheduleItems()
    {
        return scheduleItems;
    }

    /**
     * Applies the mode to the same three schedulers the constructor set to 2; coverWidgets is
     * never given a display mode.
     */
    public void setType(int mode) {
        playbackConfig.setOnDisplay(mode);
        scheduleItems.setOnDisplay(mode);
        coverItems.setOnDisplay(mode);
    }
}
