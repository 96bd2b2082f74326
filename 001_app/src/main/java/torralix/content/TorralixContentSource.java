/*
 * Keeps one screen's torralix contents in step with the server. init reads the stored copy on the
 * background loop and hands it back through didGotInitTask to onInitFinished on the main loop,
 * which subscribes to screen info, dispatch versions and IM messages, publishes the cached copy
 * and asks for a request. Every trigger funnels into checkIfNeed, which starts at most one
 * MultiScreenApi request at a time, and onRequestDone passes the result to setContents, which
 * stores and broadcasts it only when it differs. stop unsubscribes and cancels, and the stopped
 * flag drops a cache read that finishes afterwards.
 */
package torralix.content;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;

import app.core.Logger2;
import app.core.ObserverList;
import app.data.PlayerScreenInfo;
import app.dispatch.DispatchListener;
import app.dispatch.DispatchService;
import app.im.ImClient;
import app.im.MessageListener;
import app.dorsazo.client.HistoryStore;
import screen.contents.MultiScreenApi;

import app.net.ResultCallback;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.json.JSONObject;

/**
 * Holds the torralix contents for one screen. It loads the cached copy on the background loop,
 * then refetches from the server when the dispatch version, an IM message or the screen state says
 * to. Fields and listeners are touched only from the main loop.
 */
public class TorralixContentSource extends AppBase {

    /**
     * Set once by stop and never cleared.
     */
    private boolean stopped;
    /**
     * Raised by init, IM updates, state 5 and version bumps; cleared once a request is made or on
     * stop, and left set while the gate waits.
     */
    private boolean needRequest;
    /**
     * True after an update with a positive version; a later update without one clears it and runs
     * checkIfNeed once.
     */
    private boolean pendingVersion;
    /**
     * Non-null while a request is in flight, which blocks any new one.
     */
    private Task request;
    private TorralixContents contents;

    private final ScreenManager runtime = ScreenManager.getInstance();
    private final DispatchService dispatcher = DispatchService.getInstance();
    private final ObserverList listeners = new ObserverList();
    /**
     * Kept in a field so stop can remove the same listener instance that was added.
     */
    private final ScreenManager.ScreenInfoListener initCallback = this::onRuntimeChanged;
    private final DispatchListener versionListener;
    private final MessageListener messageListener;
    private final HistoryStore store;
    private final long sourceId;

    /**
     * Carries the background read back to the main loop: param1 is the cached contents, param2 the
     * error, and either may be null.
     */
    private static final AsyncCallback didGotInitTask = new AsyncCallback(TorralixContentSource.class, "didGotInitTask") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((TorralixContentSource) target, (ErrorArgs) args);
        }

        public Void dispatch(TorralixContentSource self, ErrorArgs result) {
            self.onInitFinished((TorralixContents) result.param1, (Throwable) result.param2);
            return null;
        }
    };

    /**
     * Created with id 0. The constructor calls start(), so this instance begins initialising as
     * soon as the class loads; it comes after didGotInitTask, which init() may already use. Id 0 is
     * later replaced by the server id when a request is built.
     */
    private static final TorralixContentSource DEFAULT = new TorralixContentSource(0);

    public TorralixContentSource(long subId) {
        // Sub-version events count only for this source's id, and main version events only when
        // this is the main screen.
        this.versionListener = new DispatchListener() {
            @Override
            public void onSubVersionChanged(long sourceId, DispatchVersion version) {
                if (TorralixContentSource.this.sourceId != sourceId) {
                    return;
                }
                TorralixContentSource.this.onVersionUpdate(version);
            }

            @Override
            public void onVersionChanged(DispatchVersion version) {
                if (!ScreenSubsystemRegistry.isMainScreen(TorralixContentSource.this.sourceId)) {
                    return;
                }
                TorralixContentSource.this.onVersionUpdate(version);
            }
        };
        this.messageListener = new MessageListener() {
            @Override
            public void onNewMsg(String sourceId, String content) {
                JSONObject msg = ImClient.parseControlMsg(content);
                if (msg == null) {
                    return;
                }
                // Only multi_content_updated with upt_type 0 or 1 triggers a request; other
                // commands and types are ignored.
                if ("multi_content_updated".equals(msg.optString("cmd"))) {
                    int uptType = msg.optInt("upt_type");
                    switch (uptType) {
                        case 0:
                        case 1: {
                            Logger2.debugFormat("torralix", "%s~ newImMessage content update", "TorralixContentSource");
                            needRequest = true;
                            checkIfNeed();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onStateChanged(int subState) {
                if (subState == 5) {
                    needRequest = true;
                    checkIfNeed();
                }
            }
        };
        // sourceId and store are set before start, since init reads the store.
        this.sourceId = subId;
        this.store = ScreenSubsystemRegistry.getInstance().getScreenCache(subId);
        start();
    }

    @Override
    protected void init() {
        AppContext.backgroundLoop().post(new Task() {
            @Override
            public void run() {
                try {
                    // When the stored marker is missing or different, the cached contents string
                    // is emptied and the marker written, so this clearing happens once per store.
                    if (!"new_4k_resource".equals(store.getString("player_link_move_version"))) {
                        Logger2.error("TorralixContentSource", "Player version is too old[the 4k resource not support], clear all normal data");
                        store.putString("torralix_contents", "");
                        store.putString("player_link_move_version", "new_4k_resource");
                    }
                    TorralixContents cached = store.getObject("torralix_contents", RenderData.contentsCodec);
                    AppContext.mainLoop().post(TaskFactory.bind(didGotInitTask, TorralixContentSource.this, cached, null));
                } catch (Throwable error) {
                    // Any failure, including in the marker check, is posted as a null result with
                    // its error, so onInitFinished still runs.
                    AppContext.mainLoop().post(TaskFactory.bind(didGotInitTask, TorralixContentSource.this, null, error));
                }
            }
        });
    }

    private void onInitFinished(TorralixContents cached, Throwable err) {
        if (stopped) {
            return;
        }

        if (err != null) {
            // A failed cache read clears the stored copy and continues without a cache.
            Logger2.error("TorralixContentSource", "init read cache failed, clear cached contents: " + err);
            this.store.putString("torralix_contents", "");
            cached = null;
        }

        // 订阅更新.
        this.runtime.addScreenInfoListener(this.initCallback);
        this.dispatcher.addListener(this.versionListener);
        ImClient.getInstance().addListener(this.messageListener);

        Logger2.debugFormat("player", "%s~ init finish", "TorralixContentSource");

        // Listeners hear the cached copy, null included, before any request is made.
        this.contents = cached;
        for (TorralixContentSource.ContentListener listener : (Iterable<ContentListener>) this.listeners) {
            listener.onContentChanged(cached);
        }
        // Forces a request attempt even with a cached copy; checkIfNeed may still skip it when the
        // cached version is not behind.
        this.needRequest = true;

        this.checkIfNeed();
        // Marked inited only after the first gate check.
        this.markInited();
    }

    public void addListener(ContentListener l) {
        this.listeners.add(l);
    }

    public TorralixContents getContents() {
        return contents;
    }

    public void start() {
        initAfter(this.runtime);
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;

        runtime.removeScreenInfoListener(initCallback);
        dispatcher.removeListener(versionListener);
        ImClient.getInstance().removeListener(messageListener);
        needRequest = false;
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public static TorralixContentSource getDefault() {
        return DEFAULT;
    }

    /**
     * With contents at version 3 and the server at 5, a request starts; at 5 and 5 nothing is
     * requested, but pendingVersion is still set.
     */
    private void onVersionUpdate(DispatchVersion version) {
        if (version == null) {
            return;
        }
        DispatchVersion.Version ver = version.get("get_multi_screen_play_contents");
        if (ver != null && ver.version > 0) {
            pendingVersion = true;
            TorralixContents c = this.contents;
            if (c == null || c.version < ver.version) {
                needRequest = true;
                checkIfNeed();
            }
        } else {
            if (!pendingVersion) {
                return;
            }
            pendingVersion = false;
            checkIfNeed();
        }
    }

    private void onRuntimeChanged(PlayerScreenInfo runtimeInfo) {
        checkIfNeed();
    }

    private void onRequestDone(TorralixContents contents, NetCoreException e) {
        // request is cleared before the gate runs again, so a need raised during the request can
        // start the next one; on error the current contents stay.
        this.request = null;
        checkIfNeed();
        if (e != null) {
            return;
        }
        setContents(contents);
    }

    private void setContents(TorralixContents contents) {
        TorralixContents old = this.contents;
        // An equal result skips the store write and listeners; null is not treated as equal, so
        // setting null over null still writes and notifies.
        if (old != null && old.equals(contents)) {
            return;
        }
        this.contents = contents;
        this.store.putObject("torralix_contents", RenderData.contentsCodec, contents, null);
        for (ContentListener l : (Iterable<ContentListener>) listeners) {
            l.onContentChanged(contents);
        }
    }

    /**
     * Gates requests. The main screen needs a bound server, a positive server id and
     * torralixJoined. A sub screen needs its own sub info to be joined. Failing the gate cancels
     * any request in flight. Contents are cleared only when screen info exists and torralixJoined
     * is false, and this applies to sub screens too.
     */
    private void checkIfNeed() {
        PlayerScreenInfo runtimeInfo = this.runtime.getScreenInfo();
        if (ScreenSubsystemRegistry.isMainScreen(this.sourceId)) {
            if (runtimeInfo == null
                    || !runtimeInfo.serverInfo.bind
                    || runtimeInfo.serverInfo.id <= 0
                    || !runtimeInfo.torralixJoined
            ) {
                if (this.request != null) {
                    this.request.cancel();
                }
                this.request = null;
                if (runtimeInfo != null && !runtimeInfo.torralixJoined) {
                    setContents(null);
                }
                return;
            }
        } else {
            if (runtimeInfo == null
                    || runtimeInfo.findSubInfo(this.sourceId) == null
                    || !runtimeInfo.findSubInfo(this.sourceId).getJoined()
            ) {
                if (this.request != null) {
                    this.request.cancel();
                }
                this.request = null;
                if (runtimeInfo != null && !runtimeInfo.torralixJoined) {
                    setContents(null);
                }
                return;
            }
        }

        // Past the gate, a request in flight waits for onRequestDone to call back in here.
        if (request != null) {
            return;
        }
        if (needRequest) {
            DispatchVersion info = ScreenSubsystemRegistry.isMainScreen(this.sourceId) ? this.dispatcher.getVersion() : this.dispatcher.getSubVersion(this.sourceId);
            // No version info yet leaves needRequest set for a later call.
            if (info == null) {
                return;
            }
            DispatchVersion.Version ver = info.get("get_multi_screen_play_contents");
            TorralixContents c = this.contents;
            // Requests when there are no contents, no version, version 0, or a local version below
            // the server's; local 7 against server 7 skips but keeps needRequest set.
            if (!(c == null || ver == null || ver.version == 0 || c.version < ver.version)) {
                return;
            }
            ResultCallback callback = (result, error) -> onRequestDone((TorralixContents) result, (NetCoreException) error);
            long sourceId = this.sourceId;
            // The sourceId field itself keeps 0; only this call uses the server id.
            if (sourceId == 0) {
                sourceId = runtimeInfo.serverInfo.id;
            }
            this.request = new MultiScreenApi(sourceId).makeRequest(callback);

            // Cleared only after the request is created, so an exception while building it leaves
            // the need in place.
            this.needRequest = false;
        }
    }

    /**
     * Receives each new contents, which may be null when the screen has left torralix or the cache
     * read failed.
     */
    public interface ContentListener {
        void onContentChanged(TorralixContents newContent);
    }
}
