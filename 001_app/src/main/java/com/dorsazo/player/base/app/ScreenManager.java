/*
 * Keeps the player's current screen configuration and its start/stop play state in a lazily
 * created singleton, and reports changes to registered listeners. Start-up runs in order: init
 * posts a cache read to the io queue, loadInitData picks the cached or freshly built info and
 * posts it to the main queue, and bindScreenInfo subscribes to the screen client and schedules
 * fetches. Every fetch result goes through onScreenInfoChanged, which stores the info and notifies
 * listeners. Before init that method finishes init; after init it sets the play state and writes
 * the cache. Play state also follows IM "start"/"stop" commands, and applyPlayState sends an ack
 * request when pendingStart is set. The static action objects route task-queue callbacks back to
 * instance methods.
 */
package com.dorsazo.player.base.app;

import android.util.Log;
import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.core.ObserverList;
import app.data.PlayerScreenInfo;
import app.im.ImClient;
import app.im.MessageListener;
import app.dorsazo.client.HistoryStore;
import app.screen.net.AckCommand;
import app.screen.net.ReportStatusCommand;
import app.screen.net.ScreenConfigParser;
import app.screen2.ScreenClient;
import app.screen2.ScreenInfoSourceListener;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import app.task.AsyncCallback;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.ActionKey;
import app.task.FetchHandler;
import app.task.AsyncMethod;
import app.download.TaskFactory;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.dorsazo.data.ResponseStatus;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ScreenManager extends AppBase {

    /**
     * Volatile so that the unsynchronized fast-path read in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ScreenManager instance;

    /**
     * The main queue runs binding, fetch delivery and listener calls; the io queue runs only the
     * initial cache read.
     */
    private final TaskExecutor mainTaskQueue = AppContext.mainQueue();
    private final TaskExecutor ioTaskQueue = AppContext.ioQueue();

    public interface ScreenInfoListener {
        void onScreenInfoChanged(PlayerScreenInfo info);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(boolean play);
    }

    // Public APIs
    public static ScreenManager getInstance() {
        // Fast path: lock only while the instance is still null, then check again inside the lock
        // so only one instance is ever built.
        if (instance != null) return instance;
        synchronized (ScreenManager.class) {
            if (instance == null) {
                instance = new ScreenManager();
            }
        }
        return instance;
    }

    private final HistoryStore screenInfoCache;
    private final ScreenClient screenInfoSource;
    private final NetCore apiClient;
    /**
     * Null until the first non-null result reaches onScreenInfoChanged; handleStartStop and the
     * ack path both depend on it being set.
     */
    private PlayerScreenInfo screenInfo;
    private boolean playState;
    /**
     * One-shot flag that applyPlayState consumes to decide whether a state change must be acked to
     * the server; it stays set when no transition happens.
     */
    private boolean pendingStart;
    private ObserverList screenInfoListeners;
    private ObserverList playStateListeners;
    /**
     * The ack request in flight, cancelled when a newer state replaces it and cleared when its
     * result arrives.
     */
    private Task playStateRequest;
    /**
     * Shared key used with the "base_screen_info2" entry for both the start-up read and the later
     * writes, so they address the same record.
     */
    private static HistoryStore.CacheKey screenInfoKey = new HistoryStore.ScreenInfoKey(PlayerScreenInfo.creator());

    private final ScreenInfoCommand screenInfoCommand = new ScreenInfoCommand();

    private ScreenManager() {
        playState = false;
        screenInfoListeners = new ObserverList();
        playStateListeners = new ObserverList();

        screenInfoCache = HistoryStore.getDefault();
        screenInfoSource = ScreenClient.getInstance();
        apiClient = NetCore.getInstance();

        app.screen.net.CommandRegistry.register(AckCommand.class, "api-ack-cmd", 1);
        app.screen.net.CommandRegistry.register(ReportStatusCommand.class, "api-report-status", 2);
        CommandRegistry.getInstance().register(screenInfoCommand);

        // Control messages that parse to JSON pass their "cmd" field on; unparsable payloads are
        // dropped here.
        ImClient.getInstance().addListener(new MessageListener() {
            @Override
            public void onNewMsg(String clientId, String msgPayload) {
                JSONObject jsonObject = ImClient.parseControlMsg(msgPayload);
                if (jsonObject == null) {
                    return;
                }
                // optString gives an empty string when "cmd" is absent, and that matches neither
                // command in handleStartStop.
                String cmd = jsonObject.optString("cmd");
                handleStartStop(cmd);
            }

            @Override
            public void onStateChanged(int msgState) {
            }
        });
    }

    public void removePlayStateListener(PlayStateListener listener) {
        playStateListeners.remove(listener);
    }

    public void removeScreenInfoListener(ScreenInfoListener listener) {
        screenInfoListeners.remove(listener);
    }

    /**
     * The flag is only read by the shell command's output; buildScreenInfo decides on a second
     * screen from the device model, the system property and the sub-screen list.
     */
    public void setSecondScreenEnabled(boolean enable) {
        screenInfoCommand.setSecondScreenEnabled(enable);
    }

    // Init to get player screen info

    @Override
    protected void init() {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ init...", "ScreenManager");
        }
        // Defers the cache read to the io queue so init returns at once.
        ioTaskQueue.post(TaskFactory.create(readInitDataAction, this));
    }

    /**
     * Runs on the io queue. Cached A and fresh B differ, so B is posted; if the fetch state is not
     * "ok", buildScreenInfo throws, the error is swallowed and A is posted; if the fresh value is
     * null and A is cached, null is posted.
     */
    private void loadInitData() {
        PlayerScreenInfo screenInfo = (PlayerScreenInfo) screenInfoCache.read(
                "base_screen_info2", screenInfoKey);
        try {
            PlayerScreenInfo newInfo = buildScreenInfo();
            if (!Objects.equals(newInfo, screenInfo)) {
                screenInfo = newInfo;
            }
        } catch (Throwable throwable) {}
        // The chosen value, possibly null, continues on the main queue in bindScreenInfo, where the
        // screen client and the listeners live.
        mainTaskQueue.post(TaskFactory.createWithArg(didGotInitDataAction, this, screenInfo));
    }

    /**
     * Runs on the main queue with the value chosen by loadInitData.
     */
    private void bindScreenInfo(PlayerScreenInfo info) {
        screenInfoSource.addScreenListener(new ScreenInfoSourceListener() {
            @Override
            public void onScreenInfoChanged(ScreenInfo screenInfo, String screenString) {
                // Every screen or fetch-state change queues a new fetch-then-deliver chain, whose
                // result reaches onScreenInfoChanged through newScreenInfoAction.
                mainTaskQueue.post(TaskFactory.createFetch(fetchScreenInfoAction,
                        ScreenManager.this).then(
                        newScreenInfoAction, ScreenManager.this));
            }

            @Override
            public void onOnOffsChanged(List offScreens) {
            }

            @Override
            public void onFetchStateChanged(ResponseStatus fetchState) {
                mainTaskQueue.post(TaskFactory.createFetch(fetchScreenInfoAction,
                        ScreenManager.this).then(
                        newScreenInfoAction, ScreenManager.this));
            }
        });
        // One fetch is queued at once, so the current server state is applied without waiting for
        // a change event.
        mainTaskQueue.post(TaskFactory.createFetch(fetchScreenInfoAction, this).then(newScreenInfoAction, this));
        // The init value is applied right away; the queued fetch runs only after this task
        // returns, so it sees this value as the current one.
        onScreenInfoChanged(info, null);
    }

    /**
     * Lets the checked exception from the JSONObject constructor leave the method without a throws
     * clause.
     */
    @SneakyThrows
    private PlayerScreenInfo buildScreenInfo() {
        // Precondition: the client's fetch state must be "ok", otherwise the method throws instead
        // of returning stale data.
        ResponseStatus fetchState = screenInfoSource.getFetchState();
        if (!fetchState.status.equals("ok")) {
            throw new IllegalStateException("Wrong fetch state:" + fetchState.status);
        }
        String newInfoStr = screenInfoSource.getScreenString();
        if (TextUtils.isEmpty(newInfoStr)) return null;
        ScreenInfo newScreenInfo = screenInfoSource.getScreenInfo();
        if (newScreenInfo == null) return null;
        JSONObject configJson = new JSONObject(newInfoStr);
        // When a second screen is needed, a copy replaces the empty sub-screen list with one entry
        // on the next display, e.g. displayNum 1 gives a sub-screen on display 2; all other fields
        // are copied unchanged.
        if (needsSecondScreen(newScreenInfo.subScreenInfos)) {
            ScreenInfo.SubScreenInfo secondSub = new ScreenInfo.SubScreenInfo(
                    127001L, "1", newScreenInfo.displayNum + 1, newScreenInfo.orientation);
            List<ScreenInfo.SubScreenInfo> secondScreenInfos = new ArrayList<>();
            secondScreenInfos.add(secondSub);
            ScreenInfo secondScreen = newScreenInfo.copy(
                    newScreenInfo.envToken, newScreenInfo.version, newScreenInfo.id, newScreenInfo.key,
                    newScreenInfo.name, newScreenInfo.label, newScreenInfo.did, newScreenInfo.uid,
                    newScreenInfo.orientation, newScreenInfo.supportRotate, newScreenInfo.shopId,
                    newScreenInfo.shopName, newScreenInfo.bind, newScreenInfo.bindUid,
                    newScreenInfo.joinGroup, newScreenInfo.startPlay, secondScreenInfos,
                    newScreenInfo.dualScreen, newScreenInfo.displayNum);
            newScreenInfo = secondScreen;
        }
        return ScreenConfigParser.parseScreenConfig(newScreenInfo, configJson);
    }

    /**
     * True only if the sub-screen list is empty and either the device model is in this set or the
     * persist.sys.multiscreen property is true; the set is rebuilt on each call.
     */
    private boolean needsSecondScreen(List<ScreenInfo.SubScreenInfo> subScreenInfos) {
        Set deviceModels = new HashSet();
        deviceModels.add("st-tx3288-abs-00");
        deviceModels.add("Q32L23");
        deviceModels.add("SHOWTOP_x86");
        deviceModels.add("Generic Android-x86_64");
        return (deviceModels.contains(Build.MODEL)
                || SystemProperties.getBoolean("persist.sys.multiscreen", false)) && subScreenInfos.isEmpty();
    }

    /**
     * Commands are ignored until screen info exists. Both commands set pendingStart, so a real
     * transition is acked with the matching state.
     */
    private void handleStartStop(String cmd) {
        if (cmd != null && screenInfo != null) {
            if ("start".equals(cmd)) {
                pendingStart = true;
                applyPlayState(true);
            } else if ("stop".equals(cmd)) {
                pendingStart = true;
                applyPlayState(false);
            }
        }
    }

    /**
     * Errors are printed and leave all state unchanged. Equal info is ignored, but the comparison
     * only runs when current info is non-null, so null replacing null still notifies listeners.
     */
    private void onScreenInfoChanged(PlayerScreenInfo newInfo, Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();
            return;
        }
        if (screenInfo != null) {
            if (screenInfo.equals(newInfo)) return;
        }
        screenInfo = newInfo;
        for (ScreenInfoListener listener : (Iterable<ScreenInfoListener>) screenInfoListeners) {
            listener.onScreenInfoChanged(newInfo);
        }
        // After init, play follows whether info exists (present means start, null means stop), the
        // change is acked, and the new value is cached even when it is null.
        if (isInited()) {
            if (Logger2.isLoggable("base", Log.DEBUG)) {
                Logger2.debugFormat("base", "%s~ newScreenInfo:%s", "ScreenManager", newInfo);
            }
            pendingStart = true;
            if (newInfo != null) {
                applyPlayState(true);
            } else {
                applyPlayState(false);
            }
            screenInfoCache.write(
                    "base_screen_info2", screenInfoKey, newInfo, null);
        } else if (newInfo != null && newInfo.serverInfo.id > 0) {
            if (Logger2.isLoggable("base", Log.DEBUG)) {
                Logger2.debugFormat("base", "%s~ init finish, screenInfo:%s, playState:%s",
                        "ScreenManager", screenInfo, PlayerScreenInfo.startStopStatus(playState));
            }
            applyPlayState(true);
            markInited();
        }
    }

    /**
     * The request reference is cleared first so the next state change does not cancel a request
     * that has already finished; a failed ack is not retried.
     */
    private void onAckPlayStateResult(String playState, NetCoreException ex) {
        playStateRequest = null;
        if (ex != null) {
            // An ack failure is printed and dropped.
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when the state is unchanged, so listeners and acks fire only on a real
     * start/stop transition.
     */
    private void applyPlayState(boolean newPlayState) {
        if (playState == newPlayState) return;
        playState = newPlayState;
        String stateStr = newPlayState ? "start" : "stop";

        if (pendingStart) {
            pendingStart = false;
            // Cancelling the older request leaves only the latest state outstanding.
            if (playStateRequest != null) {
                playStateRequest.cancel();
            }
            // The ack uses the screen's server key, so without screen info the state changes
            // locally and listeners still run, but nothing is sent.
            if (screenInfo != null) {
                playStateRequest = new AckCommand(screenInfo.serverInfo.key, stateStr)
                        .makeRequest(TaskFactory.callback(ackPlayStateAction, this));
            }
        }

        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ newPlayState:%s", "ScreenManager",
                    PlayerScreenInfo.startStopStatus(newPlayState));
        }
        for (PlayStateListener listener : (Iterable<PlayStateListener>) playStateListeners) {
            listener.onPlayStateChanged(newPlayState);
        }
    }

    public void addPlayStateListener(PlayStateListener listener) {
        playStateListeners.add(listener);
    }

    public void addScreenInfoListener(ScreenInfoListener listener) {
        screenInfoListeners.add(listener);
    }

    public void start() {
        init();
    }

    /**
     * Looks for shared_prefs/ScreenInfo.xml in the app's data directory (the parent of the files
     * directory) and returns null when the file is missing.
     */
    public static File getLegacyScreenInfoFile(Context context, HistoryStore store) {
        File file = new File(context.getFilesDir().getParentFile(), "shared_prefs/ScreenInfo.xml");
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Returns null when the client-info lookup throws a NetCoreException.
     */
    public String getDeviceId() {
        try {
            return apiClient.getClientInfo(0).did;
        } catch (NetCoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the English name of the first environment in the list and returns null on a
     * NetCoreException.
     */
    public String getEnvName() {
        try {
            return apiClient.getEnvInfo(0).getEnvList().get(0).getNameEn();
        } catch (NetCoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * -1 means no screen info has arrived yet; ScreenSubsystemRegistry.isMainScreen compares ids
     * against this value.
     */
    public long getScreenId() {
        if (screenInfo == null) return -1;
        return screenInfo.serverInfo.id;
    }

    public PlayerScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public boolean isPlaying() {
        return playState;
    }

    static TaskExecutor getMainTaskQueue(ScreenManager me) {
        return me.mainTaskQueue;
    }

    // Actions

    private static final AsyncCallback ackPlayStateAction = new AsyncCallback(ScreenManager.class, "didAckPlayState") {
        // The ErrorArgs of an ack carry the returned state string in param1 and any
        // NetCoreException in param2.
        @Override
        public Object invoke(Object me, EventArgs data) {
            onAckPlayState((ScreenManager) me, (String) ((ErrorArgs) data).param1,
                    (NetCoreException) ((ErrorArgs) data).param2);
            return null;
        }
    };

    static void onAckPlayState(
            ScreenManager screenInfoManager, String playState, NetCoreException ex) {
        screenInfoManager.onAckPlayStateResult(playState, ex);
    }

    /**
     * Posted by init on the io queue; it starts the loadInitData → didGotInitDataAction →
     * bindScreenInfo chain.
     */
    private final static ActionKey readInitDataAction = new ActionKey(ScreenManager.class, "readInitData") {
        @Override
        public Object invoke(Object me, EventArgs data) {
            onReadInitData((ScreenManager) me);
            return null;
        }
    };

    static void onReadInitData(ScreenManager screenInfoManager) {
        screenInfoManager.loadInitData();
    }

    private final static AsyncMethod didGotInitDataAction = new AsyncMethod(ScreenManager.class, "didGotInitData") {
        @Override
        public Object invoke(Object me, EventArgs data) {
            onInitData((ScreenManager) me, (PlayerScreenInfo) ((DataEventArgs) data).param1);
            return null;
        }
    };

    static void onInitData(ScreenManager screenInfoManager, PlayerScreenInfo newInfo) {
        screenInfoManager.bindScreenInfo(newInfo);
    }

    /**
     * The returned info, or the exception thrown by buildScreenInfo, is handed to the chained
     * newScreenInfoAction.
     */
    private final static FetchHandler fetchScreenInfoAction = new FetchHandler(ScreenManager.class, "fetchScreenInfo") {
        @Override
        public Object invoke(Object me, EventArgs data) {
            return fetchScreenInfo((ScreenManager) me);
        }
    };

    static PlayerScreenInfo fetchScreenInfo(ScreenManager instance) {
        return instance.buildScreenInfo();
    }

    /**
     * The ErrorArgs carry the fetched info in param1 and any Throwable in param2; both go straight
     * to onScreenInfoChanged.
     */
    private final static AsyncCallback newScreenInfoAction = new AsyncCallback(ScreenManager.class, "newScreenInfo") {
        @Override
        public Object invoke(Object me, EventArgs data) {
            onNewScreenInfo((ScreenManager) me, (PlayerScreenInfo) ((ErrorArgs) data).param1,
                (Throwable) ((ErrorArgs) data).param2);
            return null;
        }
    };

    static void onNewScreenInfo(
            ScreenManager screenInfoManager, PlayerScreenInfo newInfo, Throwable t) {
        screenInfoManager.onScreenInfoChanged(newInfo, t);
    }

    // MISC APIs

    private static class ScreenInfoCommand extends ShellCommand {
        /**
         * Reported by handleCmd and changed only through setSecondScreenEnabled.
         */
        private boolean secondScreenEnabled = false;

        protected ScreenInfoCommand() {
            super("screenInfo", "Get current screen info.",
                "screenInfo (no args)");
        }

        /**
         * Reads the singleton's current state on each call; before any info arrives the line
         * prints "screen-info: null".
         */
        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs args) {
            ScreenManager pm = ScreenManager.getInstance();
            PlayerScreenInfo info = pm.getScreenInfo();
            String playState = PlayerScreenInfo.startStopStatus(pm.isPlaying());
            String msg = "screen-info: " + info + "\n"
                + "play-state:" + playState + "\nsecond-screen enable:" + secondScreenEnabled;
            reporter.sendLine(msg);
        }

        public void setSecondScreenEnabled(boolean enable) {
            secondScreenEnabled = enable;
        }
    }
}
