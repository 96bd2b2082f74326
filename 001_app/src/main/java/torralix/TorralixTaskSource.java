/*
 * Works in three stages. init loads the cached list; the result reaches finishInit through
 * initCallback, and finishInit registers the screen-info, dispatch-version and IM listeners and
 * asks for a first refresh. stop unregisters those listeners and cancels any request. Each trigger
 * sets pendingRefresh or calls checkIfNeed, which checks that the screen qualifies and that the
 * dispatch version shows the list is out of date, then starts at most one MockScreenTaskRequest.
 * After the initial load, every replacement of currentTask goes through updateTask, which saves
 * the list and then notifies listeners.
 */
package torralix;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;

import app.core.Logger2;
import app.core.ObserverList;

import app.data.PlayerScreenInfo;

import app.dispatch.DispatchListener;
import app.dispatch.DispatchListenerAdapter;
import app.dispatch.DispatchService;

import app.im.ImClient;
import app.im.MessageListener;

import app.net.ResultCallback;

import api.mockscreen.MockScreenTaskRequest;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.json.JSONObject;

/**
 * Holds the current torralix play list for one screen. It is loaded first from the history cache.
 * After that it is refreshed by a mock screen task request whenever an IM message, a dispatch
 * version change or a screen info change asks for one. Every change is saved and then pushed to
 * listeners.
 */
public class TorralixTaskSource extends AppBase {
    private final ScreenManager lifecycle;
    private final DispatchService versionManager;
    private final ObserverList<TaskListener> listeners = new ObserverList<>();
    private final ScreenManager.ScreenInfoListener screenStateListener;
    private final DispatchListener versionListener;
    private final MessageListener imMessageListener;
    private final long screenId;
    /**
     * The request now in flight, or null. While it is non-null, checkIfNeed starts no new request;
     * it is cleared by onRequestDone, by cancellation in checkIfNeed, or by stop.
     */
    private Task pendingRequest;
    /**
     * Cleared only when a request is actually sent, or by stop. A refresh that could not be sent
     * stays queued for the next checkIfNeed, for example when a request is already running, no
     * version is known or the list is up to date.
     */
    private boolean pendingRefresh;
    private TorralixPlayList currentTask;
    private boolean stopped;
    /**
     * Records that the last dispatch version had a positive get_mock_screen_task entry, so a later
     * version without one triggers exactly one extra checkIfNeed.
     */
    private boolean mockTaskUpdated;
    /**
     * Shared by every instance. The loaded TorralixPlayList arrives in args.first and the load
     * error in args.error.
     */
    private static final AsyncCallback initCallback;

    private final HistoryStore historyStore;

    static {
        initCallback = new AsyncCallback(TorralixTaskSource.class, "didGotInitTask") {
            @Override
            public Object invoke(Object implInstance, EventArgs args) {
                return handleResult((TorralixTaskSource) implInstance, (ErrorArgs) args);
            }

            public Void handleResult(TorralixTaskSource obj, ErrorArgs args) {
                TorralixTaskSource.onInitFinished(obj, (TorralixPlayList) args.first, (Throwable) args.error);
                return null;
            }
        };
    }

    /**
     * Shared instance for screen id 0. It is built during class initialization, so its start()
     * runs then too; it comes after initCallback, which init() may already use.
     */
    private static final TorralixTaskSource instance = new TorralixTaskSource(0);

    /**
     * Gets the screen manager and dispatch service singletons and builds the three listeners;
     * finishInit registers them later. screenId is assigned after the listeners are built, which
     * is fine because they read it only when invoked.
     */
    public TorralixTaskSource(long screenId) {
        this.lifecycle = ScreenManager.getInstance();
        this.versionManager = DispatchService.getInstance();
        this.screenStateListener = (screenInfo) -> {
            onScreenState(screenInfo);
        };
        this.versionListener = new DispatchListenerAdapter() {
            @Override
            public void onSubVersionChanged(long screenId, DispatchVersion version) {
                // Sub-version changes for any other screen are ignored.
                if (TorralixTaskSource.this.screenId != screenId) {
                    return;
                }
                TorralixTaskSource.onVersionUpdate(TorralixTaskSource.this, version);
            }
            @Override
            public void onVersionChanged(DispatchVersion version) {
                // A main version change concerns only the main screen.
                if (!ScreenSubsystemRegistry.isMainScreen(screenId)) {
                    return;
                }
                TorralixTaskSource.onVersionUpdate(TorralixTaskSource.this, version);
            }
        };
        this.imMessageListener = new MessageListener() {
            @Override
            public void onNewMsg(String msgId, String xml) {
                JSONObject msg = ImClient.parseControlMsg(xml);
                if (msg == null) {
                    return;
                }
                String cmd = msg.optString("cmd");
                if ("multi_content_updated".equals(cmd)) {
                    int uptType = msg.optInt("upt_type");
                    // Only upt_type 0 or 2 asks for a refresh; any other value of this command is
                    // ignored.
                    if (uptType == 0 || uptType == 2) {
                        Logger2.debugFormat("torralix", "%s~ newImMessage play list update", "TorralixTaskSource");
                        TorralixTaskSource.this.pendingRefresh = true;
                        TorralixTaskSource.recheck(TorralixTaskSource.this);
                    }
                } else if ("switch_multi_play_mode".equals(cmd)) {
                    Logger2.debugFormat("torralix", "%s~ newImMessage play mode update", "TorralixTaskSource");
                    TorralixTaskSource.this.pendingRefresh = true;
                    TorralixTaskSource.recheck(TorralixTaskSource.this);
                }
            }
            @Override
            public void onStateChanged(int state) {
                // Only state 5 forces a refresh; every other state is ignored.
                if (state == 5)  {
                    TorralixTaskSource.this.pendingRefresh = true;
                    TorralixTaskSource.recheck(TorralixTaskSource.this);
                }
            }
        };
        this.screenId = screenId;
        this.historyStore = ScreenSubsystemRegistry.getInstance().getScreenCache(screenId);
        // Construction alone calls start, so callers do not need to start a new instance.
        start();
    }

    public interface TaskListener {
        void onTaskChanged(TorralixPlayList tasks);
    }

    /**
     * Sends at most one request at a time, and only when a refresh is pending and the screen may
     * play torralix content. If the screen may not, any in-flight request is cancelled.
     */
    private void checkIfNeed() {
        final PlayerScreenInfo screenInfo = lifecycle.getScreenInfo();
        if (ScreenSubsystemRegistry.isMainScreen(this.screenId)) {
            if (screenInfo == null || !screenInfo.serverInfo.bind || screenInfo.serverInfo.id <= 0 || !screenInfo.torralixJoined) {
                if (this.pendingRequest != null) {
                    this.pendingRequest.cancel();
                }
                this.pendingRequest = null;
                // Null screen info cancels but keeps the current task; only a false torralixJoined
                // clears it.
                if (screenInfo != null && !screenInfo.torralixJoined) {
                    updateTask(null);
                }
                return;
            }
        } else if (screenInfo != null && screenInfo.findSubInfo(this.screenId) != null && screenInfo.findSubInfo(this.screenId).getJoined()){
            // joined sub screen: go on to the request below
        } else {
            if (this.pendingRequest != null) {
                this.pendingRequest.cancel();
            }
            this.pendingRequest = null;
            if (screenInfo != null && !screenInfo.torralixJoined) {
                updateTask(null);
            }
            return;
        }
        // A request also needs a pending refresh and no request in flight. Otherwise
        // pendingRefresh stays set, and the checkIfNeed that onRequestDone runs picks it up.
        if (this.pendingRequest != null || !this.pendingRefresh) {
            return;
        }
        DispatchVersion version;
        if (ScreenSubsystemRegistry.isMainScreen(this.screenId)) {
            version = this.versionManager.getVersion();
        } else {
            version = this.versionManager.getSubVersion(this.screenId);
        }
        // Without a dispatch version the staleness check cannot run, so the refresh stays pending
        // until a later version event calls back in.
        if (version == null) {
            return;
        }
        DispatchVersion.Version mockVersion = version.get("get_mock_screen_task");
        // A mock version that is absent or 0 never suppresses the request. If currentTask.version
        // is 7, a mock version of 7 skips the request and 8 sends it.
        if (this.currentTask != null && mockVersion != null && mockVersion.version != 0 && this.currentTask.version >= mockVersion.version) {
            return;
        }
        ResultCallback callback = (t, error) -> {
            onRequestDone((TorralixPlayList)t, (NetCoreException) error);
        };
        // Screen id 0, used by the shared instance, is resolved to the manager's current screen id
        // each time a request is made.
        long screenId = this.screenId == 0 ? lifecycle.getScreenId() : this.screenId;
        this.pendingRequest = new MockScreenTaskRequest(screenId).makeRequest(callback);
        this.pendingRefresh = false;
    }

    static void recheck(TorralixTaskSource obj) {
        obj.checkIfNeed();
    }

    /**
     * A load that completes after stop is dropped; no listeners are registered for it.
     */
    private void finishInit(TorralixPlayList taskList, Throwable error) {
        if (this.stopped) {
            return;
        }
        if (error != null) {
            // A cache load error is rethrown unchecked, so init does not finish.
            throw new RuntimeException(error);
        }
        // Listeners are registered only after the cached list has loaded, so no refresh trigger
        // can arrive before currentTask holds it.
        this.lifecycle.addScreenInfoListener(this.screenStateListener);
        this.versionManager.addListener(this.versionListener);
        ImClient.getInstance().addListener(this.imMessageListener);
        Logger2.debugFormat("player", "%s~ init finish", "TorralixTaskSource");
        // currentTask is set directly, not through updateTask. The cached value is therefore not
        // saved again or checked for clientMode 2, and listeners receive it even when it is null.
        this.currentTask = taskList;
        for (TaskListener listener : this.listeners) {
            listener.onTaskChanged(taskList);
        }
        this.pendingRefresh = true;
        checkIfNeed();
        markInited();
    }

    static void onInitFinished(TorralixTaskSource obj, TorralixPlayList result, Throwable error) {
        obj.finishInit(result, error);
    }

    static void onVersionUpdate(TorralixTaskSource obj, DispatchVersion version) {
        obj.handleVersion(version);
    }

    private void handleVersion(DispatchVersion version) {
        if (version == null) {
            return;
        }
        DispatchVersion.Version mockVersion = version.get("get_mock_screen_task");
        // A positive mock version always sets the flag, but a refresh is requested only when the
        // current list is missing or older. For example, a current version of 4 with a mock
        // version of 5 sends a request, while 5 and 5 does not.
        if (mockVersion != null && mockVersion.version > 0) {
            this.mockTaskUpdated = true;
            if (currentTask == null || currentTask.version < mockVersion.version) {
                this.pendingRefresh = true;
                checkIfNeed();
            }
            return;
        }
        // This path sets no refresh. It runs the eligibility part of checkIfNeed, and sends only
        // if a refresh was already pending.
        if (!this.mockTaskUpdated) {
            return;
        }
        this.mockTaskUpdated = false;
        checkIfNeed();
    }

    public static TorralixTaskSource getInstance() {
        return instance;
    }

    private void onRequestDone(TorralixPlayList taskList, NetCoreException  error) {
        // pendingRequest is cleared and checkIfNeed runs before the result is applied, so a
        // refresh that became pending during this request starts at once. That check still
        // compares against the old currentTask.
        this.pendingRequest = null;
        checkIfNeed();
        if (error != null) {
            // Error 5526 clears the list; every other error keeps the current list.
            if (error.code == 5526) {
                updateTask(null);
            }
            return;
        }
        updateTask(taskList);
    }

    private void onScreenState(PlayerScreenInfo screenInfo) {
        checkIfNeed();
    }

    private void updateTask(TorralixPlayList task) {
        TorralixPlayList last = this.currentTask;
        // The equality check runs only when a list is held, so a null task arriving while
        // currentTask is already null is still saved and broadcast again.
        if (last != null) {
            if (last.equals(task)) {
                return;
            }
        }
        // A task with clientMode 2 is dropped without notice unless both linkedScreens and
        // screenLayouts are set; the previous list stays.
        if (task != null && task.clientMode == 2 && (task.linkedScreens == null || task.screenLayouts == null)) {
            return;
        }
        int count = (task == null || task.pageSchedules == null) ? 0 : task.pageSchedules.size();
        Logger2.debugFormat("TorralixTaskSource", "taskChanged[%d]: %d pageSchedules", this.screenId, count);
        this.currentTask = task;
        // The list is saved under the same key that init loads from, before listeners are
        // notified.
        this.historyStore.save("torralix_tasks", TorralixTaskJson.codec, task, null);
        for (TaskListener listener : this.listeners) {
            listener.onTaskChanged(task);
        }
    }

    @Override
    protected void init() {
        String key = "torralix_tasks";
        // initCallback routes the load result to finishInit on this instance.
        this.historyStore.load(key, TorralixTaskJson.codec, TaskFactory.create(initCallback, this));
    }

    public void addListener(TaskListener listener) {
        this.listeners.add(listener);
    }

    public TorralixPlayList getCurrentTask() {
        return this.currentTask;
    }

    public void start() {
        initAfter(this.lifecycle);
    }

    /**
     * Repeated calls do nothing. currentTask and the registered TaskListeners are kept, and an
     * init still in progress is discarded by the stopped check in finishInit.
     */
    public void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.lifecycle.removeScreenInfoListener(this.screenStateListener);
        this.versionManager.removeListener(this.versionListener);
        ImClient.getInstance().removeListener(this.imMessageListener);
        this.pendingRefresh = false;
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
    }
}
