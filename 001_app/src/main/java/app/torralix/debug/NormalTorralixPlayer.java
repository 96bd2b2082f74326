/*
 * Runs the torralix play schedule for one screen. A ResourceManager supplies the task schedule to
 * SchedulePlayer, and a NormalContentSource supplies the contents that PlaylistController turns
 * into cached resources; TorralixPlayManager joins the two through addScheduler. SchedulePlayer
 * picks the task to play from the schedule type, a cycle clock and the group's linked screens,
 * then schedules a delayed call for the next change. Play-next requests travel over the channel as
 * message type 81, encoded by callerCodec, and IM control messages switch to a task by id. The
 * constructor wires the parts, start launches the components, init registers with the channel, and
 * stop removes the IM listener and clears the schedule.
 */
package app.torralix.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import android.util.Log;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import app.task.AsyncMethod;
import app.task.CacheTask;
import app.task.DataEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import app.cache2.CacheLoadTask;
import app.cache2.CacheManager;
import app.cache2.CacheManager2;

import app.rensavel.ChannelManager;

import collection.LongSparseMap;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.RealtimeReporter;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.shell.CommandRegistry;

import torralix.content.TorralixContents;
import torralix.content.TorralixContents.TorralixContent;
import torralix.content.TorralixContents.TorralixContent.CsData;
import torralix.content.NormalContentSource;
import torralix.content.NormalContents;
import torralix.content.NormalTasks;
import torralix.content.RenderData;
import content.ResourceManager;

import app.cover2.Section;

import app.im.ImClient;
import app.im.MessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.json.JsonConverter;
import app.json.JsonUtils;

import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList.TaskData;

import app.core.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavel.TorralixPlayManager;
import rensavel.TorralixPlayManager.CacheState;
import rensavel.TorralixPlayScheduler;

import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import app.dorsazo.client.HistoryStore;

/**
 * getInstance builds one shared instance with screen id 0; the public constructor also allows
 * instances for other screen ids.
 */
public class NormalTorralixPlayer extends AppBase {

    /**
     * volatile so that the unlocked read in getInstance sees an instance fully built inside the
     * synchronized block.
     */
    private static volatile NormalTorralixPlayer instance;

    /**
     * Encodes PlayNextMessage as a JSON object with a single callerPkg field. The constructor
     * registers it for message type 81. A missing field decodes to the empty string, because
     * optString returns that.
     */
    private static final JsonConverter callerCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object obj) {
            return toJsonOf((PlayNextMessage) obj);
        }

        @Override
        public PlayNextMessage fromJson(JSONObject from) {
            return new PlayNextMessage(from.optString("callerPkg"));
        }

        public JSONObject toJsonOf(PlayNextMessage obj) {
            try {
                // A string value does not make put fail, so the checked exception is only rethrown
                // unchecked.
                return new JSONObject().put("callerPkg", obj.callerPkg);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

    };

    /**
     * Moves the contents saved in the old shared preferences file into the given store.
     * Returns the old file, or null when it does not exist.
     */
    public static File migrateLegacyContents(Context ctx, HistoryStore store) {

        // Whether the old preferences XML exists under shared_prefs, beside the files directory,
        // decides if there is anything to migrate; getSharedPreferences is only reached when it
        // does.
        File file = new File(ctx.getFilesDir().getParentFile(), "shared_prefs/TorralixStorage.xml");

        if (!file.exists()) {
            return null;
        }

        SharedPreferences sp;
        sp = ctx.getSharedPreferences("TorralixStorage", Context.MODE_PRIVATE);

        // The saved value is one JSON object: groupId plus a contents array whose entries hold
        // type, taskId, sectionId, duration, etag and a csData array of csKey/csUrl pairs. If the
        // value is absent nothing is saved, but the file is still returned.
        String map_text = sp.getString("play_contents", null);

        if (map_text != null) {
            // If the JSONObject constructor throws, these defaults (group 0, null contents) are
            // what gets saved, because the save below sits outside the try block.
            long groupId = 0;
            ArrayList<TorralixContent> contents = null;
            try {
                JSONObject map_save = new JSONObject(map_text);
                groupId = map_save.optLong("groupId");
                JSONArray array = map_save.optJSONArray("contents");

                // Only fromJson is used in this method; toJsonOf returns null.
                JsonConverter converterToData = new JsonConverter() {

                    @Override
                    public JSONObject toJson(Object obj) {
                        return toJsonOf((CsData) obj);
                    }

                    @Override
                    public CsData fromJson(JSONObject from) {
                        return new CsData(from.optString("csKey"), from.optString("csUrl"));
                    }

                    public JSONObject toJsonOf(CsData obj) {
                        return null;
                    }
                };
                JsonConverter converterToContent = new JsonConverter() {

                    @Override
                    public JSONObject toJson(Object obj) {
                        return toJsonOf((TorralixContent) obj);
                    }

                    @Override
                    public TorralixContent fromJson(JSONObject from) {
                        // Legacy types 1 and 2 carry over as the section type. Any other value
                        // becomes -1, including a missing type, which optInt reads as 0.
                        int type = from.optInt("type");
                        long taskId = from.optLong("taskId");
                        long sectionId = from.optLong("sectionId");
                        // A missing duration reads as 0.
                        float duration = (float) from.optDouble("duration", 0.0);
                        String md5 = from.optString("etag");
                        int sectionType;
                        if (type == 1) {
                            sectionType = 1;
                        } else if (type == 2) {
                            sectionType = 2;
                        } else {
                            sectionType = -1;
                        }
                        ArrayList<CsData> csDatas = JsonUtils.fromJsonArray(from.optJSONArray("csData"), converterToData);
                        // Fields that the legacy format lacks are passed as null or 0.
                        return new TorralixContent(sectionType, taskId, sectionId, null, duration, md5, csDatas, null, null, 0, 0);
                    }

                    public JSONObject toJsonOf(TorralixContent obj) {
                        return null;
                    }
                };

                contents = JsonUtils.fromJsonArray(array, converterToContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The migrated playlist is written into the given store under the key
            // torralix_contents through RenderData.contentsCodec.
            TorralixContents playlist = new TorralixContents(groupId, contents, null, null, 1, null);
            store.save("torralix_contents", RenderData.contentsCodec, playlist);
        }

        // The old file is returned even when it held no play_contents entry; nothing here deletes
        // it.
        return file;
    }

    /**
     * Double-checked locking. The fast path skips the lock once the instance exists, and the
     * second null check inside the lock keeps two threads from both creating one. Only the
     * creating thread registers TorralixDebugCommand.
     */
    public static NormalTorralixPlayer getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (NormalTorralixPlayer.class) {
            if (instance == null) {
                instance = new NormalTorralixPlayer(0L);
                CommandRegistry.getInstance().register(new TorralixDebugCommand());
            }
        }
        return instance;
    }

    /**
     * Chosen by the constructor: the process-wide manager for the main screen, otherwise the one
     * registered for this screen id.
     */
    private final TorralixPlayManager torralixPlayManager;
    private final ChannelManager channel;

    private final SchedulePlayer schedulePlayer;
    private final PlaylistController playlistController;
    private final PlayNextSender playNextSender;
    private final PlayNextListener channelListener;

    /**
     * Supplies the contents that tasks play. A change to the contents or to the cache requests a
     * cache upload through playlistController.
     */
    private final NormalContentSource playlistStore;
    /**
     * Supplies the task schedule; each change goes straight to schedulePlayer.setSchedule.
     */
    private final ResourceManager playlistLoader;

    /**
     * Kept only to hand to schedulePlayer. It is null during construction, so the attachPlayer
     * call in the constructor changes nothing until setPlayer supplies a player.
     */
    private ItemPlayer player;

    public NormalTorralixPlayer(long screenId) {
        super();
        // The main screen uses the singletons; any other screen looks up its own manager and
        // channel in ScreenSubsystemRegistry by screen id.
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            this.torralixPlayManager = TorralixPlayManager.getInstance();
            this.channel = ChannelManager.getInstance();
        } else {
            ScreenSubsystemRegistry subsystemRegistry = ScreenSubsystemRegistry.getInstance();
            this.torralixPlayManager = (TorralixPlayManager) subsystemRegistry.getSubSystem(screenId,
                ScreenSubsystemRegistry.SubSystem.torralixPlayManager);
            this.channel = (ChannelManager) subsystemRegistry.getSubSystem(screenId,
                ScreenSubsystemRegistry.SubSystem.channel);
        }

        this.channelListener = new PlayNextListener(this, channel);
        this.playNextSender = new PlayNextSender(channel);

        // These overridden callbacks use schedulePlayer and playlistController, which are assigned
        // further down, so the loader and store must not report changes before the constructor
        // finishes.
        this.playlistLoader = new ResourceManager(screenId) {
            @Override
            protected void onTasksChanged(NormalTasks tasks) {
                schedulePlayer.setSchedule(tasks);
            }
        };

        this.playlistStore = new NormalContentSource(screenId) {
            @Override
            protected void onContentsChanged(NormalContents contents) {
                playlistController.requestCacheUpload();
            }

            @Override
            protected void onCacheChanged() {
                playlistController.requestCacheUpload();
            }
        };

        // Registers the listener for multi_task_switch control messages; stop removes it.
        ImClient.getInstance().addListener(msgListener);

        // The controller is created before schedulePlayer, which keeps it to look up contents in
        // onTick.
        playlistController = new PlaylistController(playlistStore, torralixPlayManager);
        schedulePlayer = new SchedulePlayer(channel.getGroupInfo(), playlistController);
        schedulePlayer.attachPlayer(player);

        // Hands the manager both halves: the controller that prepares and caches items, and the
        // scheduler that decides what plays.
        torralixPlayManager.addScheduler(playlistController, schedulePlayer);
        // Lets type 81 messages be converted with callerCodec. PlayNextSender sends this type and
        // PlayNextListener receives it.
        channel.registerMsgCodec(81, callerCodec);
    }

    /**
     * Runs when a type 81 message arrives through PlayNextListener; caller is the package name
     * sent with it.
     */
    private void playNextImpl(String caller) {
        Logger2.debugFormat("torralix", "%s~ playNextTorralixImpl by %s",
            "NormalTorralixPlayer", caller);
        schedulePlayer.playNext();
    }

    /**
     * Reads the scheduler's nested cache map with the outer key taken as a timestamp. For each
     * non-null inner map it adds an entry under that timestamp, even when the inner map lacks
     * contentId. Returns null when there is no cache data at all.
     */
    public LongSparseMap<CacheState> getTaskMap(long contentId) {

        LongSparseMap<LongSparseMap<CacheState>> caches = schedulePlayer.getCache();

        if (caches == null || caches.size() == 0) {
            return null;
        }

        LongSparseMap<CacheState> ret = new LongSparseMap<CacheState>();

        int size = caches.size();
        for (int i = 0; i < size; i++) {

            LongSparseMap<CacheState> cs = caches.valueAt(i);
            long timestamp = caches.keyAt(i);

            if (cs != null) {
                ret.put(timestamp, cs.get(contentId));
            }
        }

        return ret;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("torralix", "%s~ init...", "NormalTorralixPlayer");
        channel.addGroupListener(schedulePlayer);
        channel.addServerModule(playNextSender);
        channel.addClientModule(channelListener);

        schedulePlayer.onGroupInfoChanged(channel.getGroupInfo());
        schedulePlayer.setSchedule(playlistLoader.getTasks());
        markInited();
    }

    /**
     * Unlike getTaskMap, this looks up contentId as the outer key and returns the inner map's
     * values in index order. Returns null when there is no cache, or when that entry is missing or
     * empty.
     */
    public List<CacheState> getTaskList(long contentId) {

        LongSparseMap<LongSparseMap<CacheState>> caches = schedulePlayer.getCache();

        if (caches == null) {
            return null;
        }

        LongSparseMap<CacheState> map = caches.get(contentId);

        if (map == null || map.size() == 0) {
            return null;
        }

        List<CacheState> taskList = new ArrayList<CacheState>(map.size());
        int size = map.size();

        for (int i = 0; i < size; i++) {
            taskList.add(map.valueAt(i));
        }

        return taskList;
    }

    /**
     * Searches the current contents, not the schedule; returns null when no content has that
     * taskId.
     */
    public TorralixContent getContent(long taskId) {
        return playlistController.findTaskById(taskId);
    }

    /**
     * Position inside the current cycle, read from the schedule clock. It is 0 while the cycle
     * duration is 0, as it is for type 3 schedules.
     */
    public long getPlaybackPosition() {
        return schedulePlayer.clock.getElapsed();
    }

    public NormalContents getPlaylist() {
        return playlistStore.getContents();
    }

    public NormalTasks getSchedule() {
        return playlistLoader.getTasks();
    }

    /**
     * Returns false when the sender module is not active; the request is then dropped, not queued.
     */
    public boolean sendPlayNext(String callerPkg) {
        return playNextSender.requestPlayNext(callerPkg);
    }

    /**
     * attachPlayer moves the section listener from the previous player to the new one.
     */
    public void setPlayer(ItemPlayer player) {
        this.player = player;
        if (schedulePlayer != null) {
            schedulePlayer.attachPlayer(player);
        }
    }

    /**
     * Starts the manager, the content store and the schedule loader, then passes all three to
     * initAfter.
     */
    public void start() {
        torralixPlayManager.start();
        playlistStore.start();
        playlistLoader.start();
        initAfter(torralixPlayManager, playlistStore, playlistLoader);
    }

    /**
     * Removes the IM listener first, then clears the schedule before stopping the controller and
     * the store.
     */
    public void stop() {
        ImClient.getInstance().removeListener(msgListener);
        // A null schedule stops the play and cancels the next-play timer; later callbacks find
        // nothing to play.
        schedulePlayer.setSchedule(null);
        playlistController.stop();
        playlistStore.stop();
    }

    private final MessageListener msgListener = new MessageListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onNewMsg(String type, String text) {
            // Only control messages whose cmd is multi_task_switch and whose task_id is positive
            // have any effect; anything else is ignored, including text that does not parse.
            JSONObject json = ImClient.parseControlMsg(text);
            if (json == null) {
                return;
            }

            String cmd = json.optString("cmd");
            if (!"multi_task_switch".equals(cmd)) {
                return;
            }

            long taskId = json.optLong("task_id");
            if (taskId <= 0) {
                return;
            }

            // A task id that is not in the current schedule is ignored by playById.
            schedulePlayer.playById(taskId);
        }
    };

    /**
     * Sends the play-next request to the server as type 81, but only while the module is active.
     */
    private static class PlayNextSender extends ChannelManager.ServerModule {

        PlayNextSender(ChannelManager channel) {
            super(channel);
        }

        @Override
        protected void onActiveChanged(boolean active) {
        }

        public boolean requestPlayNext(String callerPkg) {
            if (!isActive()) {
                return false;
            }
            sendToServer(81, new PlayNextMessage(callerPkg));
            return true;
        }

    }

    private static final class PlayNextMessage {
        public final String callerPkg;

        private PlayNextMessage(String callerPkg) {
            super();
            this.callerPkg = callerPkg;
        }

        @Override
        public String toString() {
            return "MsgPlayNext{" +
                    "callerPkg=" + callerPkg +
                    '}';
        }
    }

    /**
     * A type 81 message from the channel triggers playNext on the owning player; other types go to
     * the base class.
     */
    private static class PlayNextListener extends ChannelManager.ClientModule {

        private final NormalTorralixPlayer lp;

        private PlayNextListener(NormalTorralixPlayer lp, ChannelManager channel) {
            super(channel);
            this.lp = lp;
        }

        @Override
        protected boolean handleClientMsg(ChannelManager.ClientInfo2 c, int type, Object msg) {
            if (type == 81) {
                lp.playNextImpl(((PlayNextMessage) msg).callerPkg);
                return true;
            }
            return super.handleClientMsg(c, type, msg);
        }

        @Override
        protected void onActivated(List<ChannelManager.ClientInfo2> clients) {
        }

        @Override
        protected void onDeactivated() {
        }

        @Override
        protected void onServerStarted() {
        }

        @Override
        protected void onServerStopped() {
        }

    }

    /**
     * Resolves a task id to its content, loads that content's cached resources and reports the
     * result to the play manager. It also reports the cache state of each content. One load is
     * pending at a time, described by loadTask and pendingContent.
     */
    private static class PlaylistController extends TorralixPlayManager.PlayScheduler
        implements CacheManager.LoadCallback {

        private final NormalContentSource store;
        private CacheLoadTask loadTask;
        private TorralixContent pendingContent;

        private PlaylistController(NormalContentSource store, TorralixPlayManager m) {
            super("torralix", m);
            this.store = store;
        }

        /**
         * Called when the load started in onPrepare finishes. Type 1 contents report their
         * resources in csData order together with the video thumbnail; type 2 contents report them
         * with a length. A null info, no pending content or a resource missing for any csData URL
         * reports media not found. Other content types only clear the pending content, with no
         * report.
         */
        @Override
        public void onComplete(boolean ok, CacheInfo info) {
            loadTask = null;
            TorralixContent pendingContent = this.pendingContent;
            if (info != null && pendingContent != null) {
                if (pendingContent.type == 1) {
                    List<ResourceInfo> sorted = sortByResources(info.resources, pendingContent.csData);
                    ResourceInfo first = info.findResource(pendingContent.videoThumb);
                    if (sorted == null || sorted.isEmpty()) {
                        reportMediaNotFound();
                    } else {
                        reportCacheReadyMedia(sorted, first, pendingContent);
                    }
                } else if (pendingContent.type == 2) {
                    List<ResourceInfo> sorted = sortByResources(info.resources, pendingContent.csData);
                    if (sorted == null || sorted.isEmpty()) {
                        reportMediaNotFound();
                    } else {
                        // Scaled by 1000 and truncated: a duration of 12.5 gives 12500.
                        long length = (long) (pendingContent.duration * 1000.0);
                        reportCacheReady(sorted, length, pendingContent);
                    }
                }
                this.pendingContent = null;
            } else {
                this.pendingContent = null;
                reportMediaNotFound();
            }
        }

        /**
         * Forgets the pending content and cancels its load. onPrepare calls this before each new
         * load, so no more than one load is outstanding.
         */
        @Override
        protected void stop() {
            pendingContent = null;
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
        }

        /**
         * Finds the content whose taskId equals itemId; a missing playlist or no match reports
         * media not found at once. stop() has to run before pendingContent is set, because stop
         * clears it.
         */
        @Override
        protected void onPrepare(long itemId) {
            NormalContents playlist = store.getContents();
            TorralixContent task = null;

            if (playlist != null && playlist.items != null) {

                for (TorralixContent c : (List<TorralixContent>) playlist.items) {
                    if (c.taskId == itemId) {
                        task = c;
                        break;
                    }
                }

                if (task == null) {
                    reportMediaNotFound();
                    return;
                }

                stop();

                pendingContent = task;
                loadTask = store.getRequestManager().loadCache(task.uri, task.cacheKey, this);
            } else {
                reportMediaNotFound();
            }

        }

        /**
         * One CacheState per content, in playlist order. A content with no cache entry gets state
         * 2, the same as any state other than cached or error. Returns null when there are no
         * contents.
         */
        @Override
        protected List<CacheState> getCache() {
            NormalContents playlist = store.getContents();
            if (playlist != null && playlist.items != null && !playlist.items.isEmpty()) {

                List<CacheState> caches = new ArrayList<CacheState>(playlist.items.size());

                for (TorralixContent c : (List<TorralixContent>) playlist.items) {

                    CacheState cacheState;
                    CacheManager2.ResourceSetLoad load = store.getEntry(c.uri, c.cacheKey);

                    if (load != null) {

                        int state = load.getState();
                        int result;

                        // STATE_CACHED -> cache state 1, STATE_ERROR -> cache state 3, else 2
                        if (state == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                            result = 1;
                        } else if (state == CacheManager2.ResourceSetLoad.STATE_ERROR) {
                            result = 3;
                        } else {
                            result = 2;
                        }
                        cacheState = new CacheState(c.uri, c.taskId, result);
                    } else {
                        cacheState = new CacheState(c.uri, c.taskId, 2);
                    }

                    caches.add(cacheState);
                }

                return caches;
            }
            return null;
        }

        /**
         * Linear search by taskId over the current contents; the first match wins.
         */
        TorralixContent findTaskById(long taskId) {
            NormalContents contents = store.getContents();
            if (contents != null && contents.items != null) {
                List<TorralixContent> tasks = contents.items;
                for (TorralixContent task : tasks) {
                    if (task.taskId == taskId) {
                        return task;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the resources reordered to follow csData, looking each one up by URL. Example:
         * resources [b, a] with csData URLs [a, b] give [a, b]. If any csData URL has no resource,
         * the whole result is null. Resources that share a URL keep only the last one. Empty or
         * null input also gives null.
         */
        private List<ResourceInfo> sortByResources(List<ResourceInfo> resources, List<CsData> csDatas) {
            if (resources != null && !resources.isEmpty()
                && csDatas != null && !csDatas.isEmpty()) {

                HashMap<String, ResourceInfo> map = new HashMap<>();
                for (ResourceInfo resource : resources) {
                    map.put(resource.url, resource);
                }

                List<ResourceInfo> out = new ArrayList<ResourceInfo>();
                ResourceInfo info;
                for (CsData csData : csDatas) {
                    info = map.get(csData.csUrl);
                    if (info == null) {
                        Logger2.errorFormat("torralix",
                            "%s~ sortWithData can't find resource for url:%s",
                            "NormalTorralixPlayer", csData.csUrl);
                        return null;
                    }
                    out.add(info);
                }
                return out;
            } else {
                return null;
            }
        }

    }

    /**
     * Task types: 1 plays by the time offsets of the tasks, 2 plays the tasks in turn,
     * 3 plays a task after the section it is bound to.
     */
    private static class SchedulePlayer extends TorralixPlayScheduler
        implements ChannelManager.GroupInfoListener {

        /**
         * Current group. While it is null nothing plays, because each scheduling method checks it
         * first.
         */
        private TorralixGroupInfo group;
        /**
         * Schedule in use: type selects the mode (1, 2 or 3) and items holds the tasks.
         */
        private NormalTasks tasks;
        private ItemPlayer itemPlayer;
        private ItemPlayer.Listener playerListener;
        /**
         * Value returned by getStartUs. It is set from the task duration when a type 3 task
         * starts, and from the content duration on each matching tick.
         */
        private long playDuration;
        /**
         * SystemClock.elapsedRealtime() at the moment the current task was started; onTick
         * measures load time from it.
         */
        private long playStartedAt;
        /**
         * For type 3, the section whose bound task plays next. It is reset to 0 after each type 3
         * start and when a section has no bound task.
         */
        private long afterSectionId;
        /**
         * For type 2, the position in tasks.items where the search for a cache-ready task begins.
         */
        private int taskIndex;
        /**
         * Task last started. It is compared by reference, so a rebuilt schedule with new but equal
         * TaskData objects counts as a different task.
         */
        private TaskData playingTask;
        /**
         * Pending delayed call to schedulePlay. There is at most one, since setupNextSchedule
         * cancels the previous one before creating a new one.
         */
        private Task nextTask;

        private final TaskExecutor taskExecutor = TaskExecutor.getInstance();
        /**
         * For type 3, maps a section id to the task that plays after it; playById also stores its
         * task here, under the current afterSectionId.
         */
        private final LongSparseMap<TaskData> sectionTasks = new LongSparseMap<TaskData>();
        private PlaybackClock clock = new PlaybackClock();

        private final PlaylistController controller;

        public SchedulePlayer(TorralixGroupInfo group, PlaylistController controller) {
            super("torralix", 1);
            this.group = group;
            this.controller = controller;
        }

        /**
         * Sets the timer for the next task boundary in types 1 and 3. Type 2 advances from
         * onPlayLayer instead, so it returns at once. The method reads tasks.type before any null
         * check; its only caller, schedulePlay, has already checked tasks.
         */
        private void setupNextSchedule(String cause) {
            if (group == null || tasks.type == 2) {
                return;
            }
            if (tasks.items == null || tasks.items.isEmpty()) {
                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%-15s~ setupNextSchedule[%s] stop by task list is empty",
                        "NormalTorralixPlayer", cause);
                }
                cancelNextSchedule();
                return;
            }

            long currentTime = clock.getElapsed();
            long nextPlayTimeOffset = 0;

            // next boundary: start of a coming task or end of the current one
            TaskData currentTask = null;
            // Example: cycle 60000, tasks at 0–20000 and 30000–45000. At 25000 the first task has
            // ended and the second starts later, so the boundary is 30000 and the delay 5000. At
            // 35000 the boundary is the second task's end, 45000.
            for (TaskData it : tasks.items) {
                long boundary = it.startOffset;
                if (boundary <= currentTime) {
                    if (boundary + it.duration <= currentTime) {
                        continue;
                    }
                    boundary += it.duration;
                }
                nextPlayTimeOffset = boundary;
                currentTask = it;
                break;
            }

            // No task is left in this cycle, so wrap to the first task of the next one: at 50000
            // the boundary is 0 + 60000, a delay of 10000.
            if (currentTask == null) {
                nextPlayTimeOffset = tasks.items.get(0).startOffset + clock.getDuration();
            }

            long nextPlayTime = nextPlayTimeOffset - currentTime;

            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                Logger2.debugFormat("torralix",
                    "%-15s~ setupNextSchedule[%s] after %dms", "NormalTorralixPlayer",
                    cause, nextPlayTime);
            }

            cancelNextSchedule();
            nextTask = TaskFactory.create(SCHEDULE_PLAY, this, "schedule-next");
            // When the delay runs out, SCHEDULE_PLAY calls schedulePlay with the event data as the
            // cause.
            taskExecutor.schedule((CacheTask) nextTask, nextPlayTime);

        }

        /**
         * Bridges the executor's task to schedulePlay by casting the event data to the cause
         * string.
         */
        private static final AsyncMethod SCHEDULE_PLAY = new AsyncMethod(SchedulePlayer.class, "schedulePlay") {

			@Override
			public Object invoke(Object obj, EventArgs args) {
                return run((SchedulePlayer) obj, (DataEventArgs) args);
            }

			public Void run(SchedulePlayer obj, DataEventArgs e) {
                obj.schedulePlay((String) e.data);
                return null;
            }

		};

        /**
         * Adds or removes the single section listener that type 3 schedules use; a repeated call
         * with the same flag does nothing. The listener is created even when no player is set yet,
         * and attachPlayer adds it once there is one.
         */
        private void updatePlayerListener(boolean needAttach) {

            if (needAttach) {

                if (playerListener != null) {
                    return;
                }

                ItemPlayer.ListenerAdapter listener = new ItemPlayer.ListenerAdapter() {

                    // Section id of the last started SectionItem, or 0 after any other item.
                    private long lastTaskId;

                    @Override
                    public void onItemState(ScheduleInfo info, int state, Object data) {
                        switch (state) {
                            // STARTED records the section that began; any item that is not a
                            // SectionItem resets it to 0.
                            case PlayItem.STARTED:
                                PlayItem playItem = info.item;
                                if (playItem instanceof SectionItem) {
                                    SectionItem item = (SectionItem) playItem;
                                    Section current = (Section) item.getData();
                                    lastTaskId = current.sectionId;
                                } else {
                                    lastTaskId = 0;
                                }
                                break;

                            // PLAY_END and RELEASED play the task bound to the last section, if there is
                            // one.
                            case PlayItem.PLAY_END:
                            case PlayItem.RELEASED:
                                if (lastTaskId == 0) {
                                    return;
                                }
                                playSection(lastTaskId);
                                break;

                        }
                    }
                };
                playerListener = listener;

                if (itemPlayer != null) {
                    itemPlayer.addListener(listener);
                }
            } else {

                if (playerListener == null) {
                    return;
                }

                if (itemPlayer != null) {
                    itemPlayer.removeListener(playerListener);
                }
                playerListener = null;
            }

        }

        /**
         * Does nothing when no timer is pending.
         */
        private void cancelNextSchedule() {
            if (nextTask != null) {
                nextTask.cancel();
                nextTask = null;
            }
        }

        /**
         * For type 1 schedule changes, decides whether the clock must restart. It returns false
         * only when the playing task is still in the new list, matched by taskId, and the clock is
         * inside that task's window. An update then does not interrupt a task that should keep
         * playing.
         */
        private boolean shouldWait() {
            if (group == null || tasks == null || tasks.items == null) {
                return true;
            }

            if (playingTask == null) {
                return true;
            }

            TaskData current = null;
            for (TaskData it : tasks.items) {
                if (it.taskId == playingTask.taskId) {
                    current = it;
                    break;
                }
            }

            if (current == null) {
                return true;
            }

            // Both window ends are inclusive: for a task from 30000 to 45000, an elapsed time of
            // exactly 45000 still counts.
            final long now = clock.getElapsed();
            long start = current.startOffset;
            long end = start + current.duration;
            if (now >= start && now <= end) {
                return false;
            }

            return true;
        }

        /**
         * Rebuilds the mode state on each schedule or group change, then reevaluates. An empty
         * schedule or a missing group goes straight to schedulePlay, which stops play. An unknown
         * type returns without scheduling anything.
         */
        private void onScheduleChanged() {

            sectionTasks.clear();

            if (group == null || tasks == null || tasks.items == null || tasks.items.isEmpty()) {
                schedulePlay("play-list-changed");
                return;
            }

            // Only type 3 needs item events from the player, so the listener is removed for the
            // other types.
            updatePlayerListener(tasks.type == 3);

            if (tasks.type == 1) {
                // Type 1 cycles over cycleDuration. The clock keeps running while the playing task
                // is still due; otherwise it starts again from 0.
                clock.setDuration(tasks.cycleDuration);
                if (shouldWait()) {
                    clock.restart();
                }
            } else if (tasks.type == 2) {
                // The type 2 cycle is the sum of the durations, e.g. 10000 + 20000 + 5000 = 35000,
                // and play restarts from the first task.
                long totalDuration = 0;
                for (TaskData it : tasks.items) {
                    totalDuration += it.duration;
                }

                clock.setDuration(totalDuration);
                taskIndex = 0;
                clock.restart();
            } else if (tasks.type == 3) {
                // Tasks with afterSection 0 or below are never bound. When two tasks name the same
                // section, the later one in the list is kept.
                for (TaskData it : tasks.items) {
                    if (it.afterSection <= 0) {
                        continue;
                    }
                    sectionTasks.put(it.afterSection, it);
                }
                // Type 3 has no cycle: a duration of 0 keeps the clock's elapsed time at 0.
                clock.setDuration(0);
                taskIndex = 0;
                clock.restart();
            } else {
                return;
            }

            schedulePlay("play-list-changed");
        }

        /**
         * Called by the player listener when a section ends. Only a section with a bound task sets
         * afterSectionId and triggers schedulePlay; otherwise the id is cleared and nothing plays.
         */
        private void playSection(long sectionId) {
            TaskData target = sectionTasks.get(sectionId);

            if (target == null) {
                afterSectionId = 0;
                return;
            }

            afterSectionId = sectionId;
            schedulePlay("play-after-section-" + sectionId);
        }

        /**
         * Main decision, run on schedule changes, timers and player events. When not ready it only
         * cancels the timer; with no tasks or too few linked screens it stops play. Otherwise each
         * type picks a task, starts it if its cache is ready and it is not already playing, and
         * sets the next timer.
         */
        private void schedulePlay(String cause) {
            if (!isReady()) {
                cancelNextSchedule();
                return;
            }

            if (group == null || tasks == null || tasks.items == null || tasks.items.isEmpty()) {
                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] stop by task list is empty",
                        "NormalTorralixPlayer", cause);
                }
                stopPlay();
                cancelNextSchedule();
                return;
            }

            TorralixGroupInfo playParams = group;
            long[] screens = playParams.linkedScreens;

            // Play needs at least groupScreenCount linked screens. With 3 expected and 2 linked,
            // play stops until the group info changes.
            if (screens == null || screens.length < playParams.groupScreenCount) {
                // miss client
                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] stop by miss client!",
                        "NormalTorralixPlayer", cause);
                }
                stopPlay();
                cancelNextSchedule();
                return;
            }

            // Adding 999 before the modulo makes a time up to 999 ms before a start count as
            // inside the window. For example, 29001 becomes 30000 and finds a task starting at
            // 30000, so a timer that fires slightly early still finds its task.
            long currentTime = clock.getElapsedCeil();

            if (tasks.type == 1) {
                TaskData currentSchedule = null;
                // Picks the first task, in list order, whose window contains the time, both ends
                // included; at a shared boundary the task listed earlier wins.
                for (TaskData it : tasks.items) {
                    if (currentTime >= it.startOffset
                        && currentTime <= (it.startOffset + it.duration)) {
                        currentSchedule = it;
                        break;
                    }
                }

                if (currentSchedule == null) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] stop by current task is null",
                            "NormalTorralixPlayer", cause);
                    }
                    stopPlay();
                    setupNextSchedule("may-be-stop-current");
                    return;
                }

                if (!isCacheReady(currentSchedule.taskId)) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix",
                            "%s~ schedulePlay[%s] stop by task[%d] cache not ready!",
                            "NormalTorralixPlayer", cause, currentSchedule.taskId);
                    }
                    stopPlay();
                    setupNextSchedule("wait-for-next");
                    return;
                }

                // The same object is already playing, so it keeps running and only the timer is
                // set again.
                if (currentSchedule == playingTask) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] ignored by current task playing, task:%s",
                            "NormalTorralixPlayer", cause, currentSchedule);
                    }
                    setupNextSchedule("may-be-stop-current");
                    return;
                }

                playingTask = currentSchedule;

                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%s~ start play %d", "NormalTorralixPlayer", currentSchedule.taskId);
                }
                playStartedAt = SystemClock.elapsedRealtime();
                startPlay(currentSchedule.taskId);
                setupNextSchedule("may-be-stop-current");
                return;
            } else if (tasks.type == 2) {
                int size = tasks.items.size();
                TaskData currentTask = null;
                int realIndex = 0;
                // Circular search from taskIndex for the first cache-ready task: with 3 tasks and
                // taskIndex 2, the order is 2, 0, 1.
                for (int offset = 0; offset < size; offset++) {
                    currentTask = tasks.items.get((taskIndex + offset) % size);
                    if (isCacheReady(currentTask.taskId)) {
                        realIndex = (taskIndex + offset) % size;
                        break;
                    }
                    currentTask = null;
                }

                // If the task found is already playing, nothing changes and no timer is set, since
                // type 2 advances through onPlayLayer.
                if (currentTask == playingTask) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] ignored by current task playing, task:%s",
                            "NormalTorralixPlayer", cause, currentTask);
                    }
                    return;
                }

                if (currentTask == null) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix", "%s~ schedulePlay[%s] stop by current task is null",
                            "NormalTorralixPlayer", cause);
                    }
                    stopPlay();
                    setupNextSchedule("may-be-stop-current");
                    return;
                }

                playingTask = currentTask;
                // Stores where the ready task was found, so onPlayLayer advances from there and
                // skips the tasks that were not ready.
                taskIndex = realIndex;

                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%s~ start play %d", "NormalTorralixPlayer", currentTask.taskId);
                }
                playStartedAt = SystemClock.elapsedRealtime();
                startPlay(currentTask.taskId);
                setupNextSchedule("may-be-stop-current");
                return;
            } else if (tasks.type == 3) {
                // Type 3 plays only the task bound to the section that just ended, or the task
                // that playById stored.
                TaskData currentSchedule = sectionTasks.get(afterSectionId);

                if (currentSchedule == null) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix",
                            "%s~ schedulePlay[%s] stop by current task is null, section[0]",
                            "NormalTorralixPlayer", cause);
                    }
                    stopPlay();
                    setupNextSchedule("may-be-stop-current");
                    return;
                }

                if (!isCacheReady(currentSchedule.taskId)) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix",
                            "%s~ schedulePlay[%s] stop by task[%d] cache not ready!",
                            "NormalTorralixPlayer", cause, currentSchedule.taskId);
                    }
                    stopPlay();
                    setupNextSchedule("wait-for-next");
                    return;
                }

                if (currentSchedule == playingTask) {
                    if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                        Logger2.debugFormat("torralix",
                            "%s~ schedulePlay[%s] ignored by current task playing, task:%s",
                            "NormalTorralixPlayer", cause, currentSchedule);
                    }
                    setupNextSchedule("may-be-stop-current");
                    return;
                }

                playingTask = currentSchedule;

                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%s~ start play %d", "NormalTorralixPlayer", currentSchedule.taskId);
                }

                playStartedAt = SystemClock.elapsedRealtime();
                // getStartUs returns this until a tick replaces it with the content's duration.
                playDuration = currentSchedule.duration;
                startPlay(currentSchedule.taskId);
                setupNextSchedule("may-be-stop-current");
                // A task taken from key 0, where playById stores it, is cleared so that later
                // reevaluations do not play it again. Resetting afterSectionId makes the next call
                // look at key 0.
                if (afterSectionId == 0) {
                    sectionTasks.put(0L, null);
                }
                afterSectionId = 0;
                return;
            }
        }

        /**
         * Moves the section listener, if there is one, from the old player to the new one. Passing
         * the same player does nothing, and passing null detaches.
         */
        void attachPlayer(ItemPlayer player) {
            if (this.itemPlayer == player) {
                return;
            }
            if (this.itemPlayer != null) {
                if (playerListener != null) {
                    this.itemPlayer.removeListener(playerListener);
                }
            }
            if (player != null) {
                if (playerListener != null) {
                    player.addListener(playerListener);
                }
            }
            this.itemPlayer = player;
        }

        /**
         * Each group change reruns onScheduleChanged, which may restart the clock and reevaluate
         * play.
         */
        @Override
        public void onGroupInfoChanged(TorralixGroupInfo newGroupInfo) {
            this.group = newGroupInfo;
            onScheduleChanged();
        }

        /**
         * Returns playDuration once something has set it; otherwise the playing task's duration,
         * or 0 when nothing plays.
         */
        @Override
        public long getStartUs() {
            long duration;
            if (playDuration == 0) {
                duration = playingTask == null ? 0 : playingTask.duration;
            } else {
                duration = playDuration;
            }
            return duration;
        }

        /**
         * Reevaluates play when the manager calls this, with the cause label cache-changed.
         */
        @Override
        protected void onPlayStart() {
            schedulePlay("cache-changed");
        }

        @Override
        protected void onReadyChanged(boolean ready) {
            schedulePlay("ok-to-play-" + ready);
        }

        /**
         * On each tick of the playing task, and only for a positive group id, reports the load
         * time: started at 100000 ms and ticked at 101500 ms gives 1.5 s. playDuration then
         * becomes the content duration × 1000, so 12.5 gives 12500.
         */
        @Override
        protected void onTick(long key) {
            if (playingTask != null && playingTask.taskId == key) {
                if (group != null && group.groupId > 0) {
                    TorralixContent content = controller.findTaskById(key);
                    if (content == null) {
                        return;
                    }
                    List<CsData> csData = content.csData;
                    int csCount = csData == null ? 0 : csData.size();
                    // seconds between the start request and the layer showing
                    float loadSeconds = (SystemClock.elapsedRealtime() - playStartedAt) / 1000.0F;
                    RealtimeReporter.reportTorralix(group.groupId, playingTask.taskId, csCount, content.sectionType,
                        content.sectionId, content.etag, content.duration, loadSeconds, playingTask.linkedScreens);
                    playDuration = (long) (content.duration * 1000.0);
                }
            }
        }

        /**
         * Called when a layer stops. It clears playingTask if that was the stopped task, and for
         * type 2 advances taskIndex with wrap-around (index 2 of 3 goes to 0) before reevaluating.
         * Reason 3 returns right after clearing, with no advance and no reevaluation.
         */
        @Override
        protected void onPlayLayer(long key, int reason) {

            if (playingTask != null && playingTask.taskId == key) {
                playingTask = null;
            }

            if (reason == 3) {
                return;
            }

            if (tasks != null && tasks.type == 2
                && tasks.items != null && !tasks.items.isEmpty()) {
                taskIndex++;
                if (taskIndex >= tasks.items.size()) {
                    taskIndex = 0;
                }
            }

            schedulePlay(TorralixPlayManager.TorralixPlayer.describeStopReason(reason));
        }

        /**
         * Jumps to the task with this id, as requested over IM. Type 1 moves the clock to the
         * task's start, type 2 sets the index, and type 3 binds the task to the current
         * afterSectionId. playingTask is cleared so that schedulePlay does not skip the task as
         * already playing. An unknown id changes nothing.
         */
        void playById(long taskId) {
            if (group == null || tasks == null || tasks.items == null || tasks.items.isEmpty()) {
                Logger2.warnFormat("torralix", "%s~ playById[%d] ignored by group-null or task empty!", "NormalTorralixPlayer", taskId);
                return;
            }

            if (tasks.type == 1) {
                for (TaskData it : tasks.items) {
                    if (it.taskId == taskId) {
                        // setStart makes getElapsed return the task's start offset right away:
                        // 30000 for a task starting at 30000.
                        clock.setStart(it.startOffset);
                        playingTask = null;
                        schedulePlay("play-by-im-" + taskId);
                        break;
                    }
                }
            } else if (tasks.type == 2) {
                int size = tasks.items.size();
                for (int i = 0; i < size; i++) {
                    TaskData it = tasks.items.get(i);
                    if (it.taskId == taskId) {
                        taskIndex = i;
                        playingTask = null;
                        schedulePlay("play-by-im-" + taskId);
                        break;
                    }
                }
            } else if (tasks.type == 3) {
                for (TaskData it : tasks.items) {
                    if (it.taskId == taskId) {
                        clock.setStart(it.startOffset);
                        playingTask = null;
                        sectionTasks.put(afterSectionId, it);
                        schedulePlay("play-by-im-" + taskId);
                        break;
                    }
                }
            }
        }

        /**
         * Skips to the following task, for types 1 and 2 only. It returns false when not ready,
         * when there are no tasks, or for type 3. Otherwise it returns true once schedulePlay has
         * run, whether or not a task started.
         */
        boolean playNext() {
            if (!isReady() || group == null || tasks == null
                || tasks.items == null || tasks.items.isEmpty()) {
                return false;
            }

            if (tasks.type != 2
                && tasks.type != 1) {
                return false;
            }

            if (tasks.type == 1) {
                // Type 1 plays by the cycle clock: move it to the start of the task after the
                // playing one, as playById does.
                TaskData next = tasks.items.get((tasks.items.indexOf(playingTask) + 1) % tasks.items.size());
                // indexOf gives -1 when nothing is playing, so the first task comes next. After
                // the last task (index 2 of 3), the next one is index 0.
                clock.setStart(next.startOffset);
                playingTask = null;
            } else {
                // Type 2 keeps playingTask, but the search starts at the next index, so a
                // different ready task is picked if there is one.
                taskIndex++;
                if (taskIndex >= tasks.items.size()) {
                    taskIndex = 0;
                }
            }

            schedulePlay("extra-play-next");
            return true;
        }

        /**
         * Entry point for a new schedule from the loader, from init and from stop.
         */
        void setSchedule(NormalTasks tasks) {
            this.tasks = tasks;
            onScheduleChanged();
        }

        /**
         * Cycle clock based on SystemClock.elapsedRealtime(), which wall-clock changes do not
         * affect; the elapsed time wraps at durationMs.
         */
        private static class PlaybackClock {

            /**
             * Boot-relative time at which the cycle began; setStart can shift it back to jump into
             * the cycle.
             */
            private long startMs;
            private long durationMs;

            public void setStart(long startOffset) {
                this.startMs = SystemClock.elapsedRealtime() - startOffset;
            }

            public long getElapsed() {
                // Example: duration 60000, start 1000000 and now 1125000 give 125000 % 60000 =
                // 5000. A duration of 0 or less returns 0 instead of taking a modulo by zero.
                if (startMs == -1 || durationMs <= 0) {
                    return 0;
                }
                return (SystemClock.elapsedRealtime() - startMs) % durationMs;
            }

            // like getElapsed(), rounded up to the next full second
            public long getElapsedCeil() {
                if (startMs == -1 || durationMs <= 0) {
                    return 0;
                }

                return (SystemClock.elapsedRealtime() - startMs + 999L) % durationMs;
            }

            public long getDuration() {
                return durationMs;
            }

            /**
             * Makes the elapsed time 0 from this moment.
             */
            public void restart() {
                startMs = SystemClock.elapsedRealtime();
            }

            /**
             * Leaves the start where it is; a new duration changes where the current time falls in
             * the cycle.
             */
            public void setDuration(long duration) {
                durationMs = duration;
            }

        }

    }

}
