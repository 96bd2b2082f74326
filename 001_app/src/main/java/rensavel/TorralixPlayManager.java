/*
 * Coordinates playing one media item on a group of screens at once, through two channel modules
 * that exchange JSON messages of types 10 to 17. TorralixPlayer, added as the channel's client
 * module, decides between TorralixPlayScheduler layers and asks every tracked screen to enter
 * torralix. It then sends a prepare request and, once each screen reports prepared, sends a shared
 * start time; the enter and prepare steps each have a 5 s timeout. CacheSyncChannel, added as the
 * server module, takes those requests on a screen, runs the named PlayScheduler and hands its
 * result to TorralixScheduler. It also sends play permission, torralix state, cache lists, errors
 * and play end back the other way. addScheduler must be called before init, which registers both
 * modules and then loads a persisted offset; start starts the channel.
 */
package rensavel;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.dorsazo.client.HistoryStore;
import collection.LongSparseMap;
import app.core.Logger2;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.rensavel.ChannelManager;
import app.resource.ResourceInfo;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import torralix.content.TorralixError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one channel's playback stack. The channel is the shared ChannelManager singleton when
 * channelId is the main screen, and otherwise that screen's channel subsystem.
 */
public class TorralixPlayManager extends AppBase {

    private final long channelId;
    private final ChannelManager channel;
    private final TorralixPlayer player;
    private final CacheSyncChannel cacheSync;
    /**
     * Starts at 0 and is replaced by the persisted value only when the asynchronous read started
     * in init completes, so reads before then see 0.
     */
    private long adjustOffset = 0L;
    private final TorralixScheduler playbackSource;
    /**
     * Per-screen cache used only to persist adjustOffset under the key torralix_adjust_offset.
     */
    private final HistoryStore offsetStore;

    /**
     * Static callback that init binds to an instance with TaskFactory.bindCallback; the bound
     * manager arrives as thiz, and the read result arrives as the ErrorArgs value and error.
     */
    private static final AsyncCallback offsetReader = new AsyncCallback(TorralixPlayManager.class, "didReadOffset") {
        @Override
        public Object run(Object thiz, EventArgs args) { return onReadResult((TorralixPlayManager) thiz, (ErrorArgs) args); }
        private Void onReadResult(TorralixPlayManager manager, ErrorArgs args) {
            manager.onOffsetRead((String) args.value, (Throwable) args.error);
            return null;
        }
    };

    /**
     * An error is logged and the current value kept, and a null or empty string is ignored. Text
     * that Long.parseLong rejects, for example "12a", is dropped silently, so adjustOffset changes
     * only on a clean parse.
     */
    private void onOffsetRead(String offset, final Throwable error) {
        if (error != null) {
            error.printStackTrace();
            Logger2.errorFormat("torralix", "didReadOffset error", error);
            return;
        }
        if (TextUtils.isEmpty(offset)) {
            return;
        }
        try {
            adjustOffset = Long.parseLong(offset);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * CacheSyncChannel and TorralixScheduler refer to each other, so the scheduler is built with
     * the channel module and then set back into it. All eight message codecs are registered here,
     * before init adds the modules to the channel.
     */
    public TorralixPlayManager(final long channelId) {
        this.channelId = channelId;
        this.offsetStore = ScreenSubsystemRegistry.getInstance().getScreenCache(channelId);
        if (ScreenSubsystemRegistry.isMainScreen(channelId)) {
            channel = ChannelManager.getInstance();
        } else {
            channel = (ChannelManager) ScreenSubsystemRegistry.getInstance().getSubSystem(channelId, ScreenSubsystemRegistry.SubSystem.channel);
        }

        cacheSync = new CacheSyncChannel(channel);
        playbackSource = new TorralixScheduler(cacheSync, channel);
        cacheSync.setPlaybackSource(playbackSource);

        // The channel id becomes the player's startOffset, which stopPlay uses as the screen id in
        // error reports unless it is 0.
        player = new TorralixPlayer(channelId, channel);

        channel.registerMsgCodec(MSG_OK_PLAY, okPlayCodec);
        channel.registerMsgCodec(MSG_IN_TORRALIX, inTorralixCodec);
        channel.registerMsgCodec(MSG_PREPARE, sessionCodec);
        channel.registerMsgCodec(MSG_PREPARE_READY, prepareReadyCodec);
        channel.registerMsgCodec(MSG_START, startCodec);
        channel.registerMsgCodec(MSG_PLAY_END, playEndCodec);
        channel.registerMsgCodec(MSG_ERROR, errorCodec);
        channel.registerMsgCodec(MSG_PREPARE_CACHE, prepareCodec);
    }

    private static TorralixPlayManager instance;
    /**
     * Lazily creates the manager for channel 0. The first check returns an existing instance
     * without locking, and the second check inside the lock keeps two racing first callers from
     * both constructing one.
     */
    public static TorralixPlayManager getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (TorralixPlayManager.class) {
            if (null == instance) {
                instance = new TorralixPlayManager(0);
            }
        }
        return instance;
    }

    /**
     * playSched joins the player's layer-ordered list, and cacheSched is keyed in CacheSyncChannel
     * by playSched.name, which is the name that MSG_PREPARE requests carry. This throws
     * IllegalAccessError once init has run. The player throws on a null, duplicate-layer or
     * duplicate-name playSched before cacheSched is registered.
     */
    public void addScheduler(final PlayScheduler cacheSched, final TorralixPlayScheduler playSched) {
        if (isInited()) {
            throw new IllegalAccessError("add after init!!!");
        }
        player.addScheduler(playSched);
        cacheSync.registerScheduler(playSched.name, cacheSched);
    }

    @Override
    protected void init() {
        // The modules are added and the app is marked inited before the offset read is issued, so
        // later addScheduler calls throw. The stored offset arrives afterwards through
        // offsetReader.
        Logger2.debugFormat("torralix", "%s~ init...", "TorralixPlayManager");
        channel.addServerModule(cacheSync);
        channel.addClientModule(player);
        markInited();
        offsetStore.read("torralix_adjust_offset", TaskFactory.bindCallback(offsetReader, this));
    }

    public long getAdjustOffset() {
        return adjustOffset;
    }

    /**
     * Joins every registered PlayScheduler's current cache list into one list. The result is empty
     * when no scheduler is registered or when all of them return null.
     */
    public List getCacheStates() {
        return cacheSync.collectCache();
    }

    public ashy.earl.player.PlayScheduler getPlaybackSource() {
        return playbackSource;
    }

    public TorralixPlayer getPlayer() {
        return player;
    }

    /**
     * Equal values are skipped, so the store is written only on a change. No callback is passed,
     * so this method never learns whether the write succeeded; the in-memory value is already
     * updated either way.
     */
    public void setAdjustOffset(final long offset) {
        if (adjustOffset == offset) {
            return;
        }
        Logger2.debug("torralix", "setAdjustOffset: " + offset);
        adjustOffset = offset;
        offsetStore.write("torralix_adjust_offset", Long.toString(offset), null);
    }

    /**
     * Starts the channel, then passes it to the inherited initAfter. Any addScheduler call made
     * after init has run throws.
     */
    public void start() {
        channel.start();
        initAfter(channel);
    }

    /**
     * One cache entry as exchanged in MSG_PREPARE_CACHE: the media uri, its id and a state code
     * that stateName renders.
     */
    public static class CacheState {
        public final String uri;
        public final long mediaId;
        public final int state;

        public CacheState(String uri, long mediaId, int state) {
            this.uri = uri;
            this.mediaId = mediaId;
            this.state = state;
        }

        /**
         * Maps 1, 2 and 3 to cached, caching and error. Any other code renders as unknow-N; for
         * example, an entry decoded without a state key has code 0 and shows as unknow-0.
         */
        public static String stateName(int state) {
            switch (state) {
            case 1:
                return "cached";
            case 2:
                return "caching";
            case 3:
                return "error";
            default:
                return "unknow-" + state;
            }
        }

        @Override
        public String toString() {
            return "CacheState{" +
                    "uri='" + uri + '\'' +
                    ", mediaId=" + mediaId +
                    ", state=" + stateName(state) +
                    '}';
        }
    }

    /**
     * Message type ids used by both modules. Handlers cast the decoded object according to the
     * type, so each id must stay bound to the matching codec in the constructor.
     */
    static final int MSG_OK_PLAY = 10;
    static final int MSG_IN_TORRALIX = 11;
    static final int MSG_PREPARE = 12;
    static final int MSG_PREPARE_READY = 13;
    static final int MSG_START = 14;
    static final int MSG_PLAY_END = 15;
    static final int MSG_ERROR = 16;
    static final int MSG_PREPARE_CACHE = 17;

    /**
     * A screen's permission to play, plus a breakBy label for why play is not allowed; toString
     * leaves breakBy out.
     */
    private static class MsgOkPlay {
        final boolean okPlay;
        final String breakBy;

        MsgOkPlay(final boolean okPlay, final String breakBy) {
            this.okPlay = okPlay;
            this.breakBy = breakBy;
        }

        @Override
        public String toString() {
            return "MsgOkPlay{" +
                    "okPlay=" + okPlay +
                    '}';
        }
    }
    /**
     * Decoding uses opt lookups, so a missing okPlay reads as false and a missing breakBy as an
     * empty string. org.json removes a key that is put with a null value, so a null breakBy sent
     * by one side arrives as "" on the other.
     */
    private static final JsonConverter okPlayCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgOkPlay) data); }

        @Override
        public MsgOkPlay fromJson(JSONObject value) {
            return new MsgOkPlay(value.optBoolean("okPlay"), value.optString("breakBy"));
        }

        // Returns null instead of throwing when put raises JSONException; every codec in this
        // class handles encode errors the same way.
        public JSONObject encode(final MsgOkPlay data) {
            try {
                return new JSONObject().put("okPlay", data.okPlay).put("breakBy", data.breakBy);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Whether a screen is, or should be, inside torralix; it is sent both from the coordinator to
     * screens and from screens back.
     */
    private static class MsgInTorralix {
        final boolean inTorralix;
        MsgInTorralix(final boolean inTorralix) {
            this.inTorralix = inTorralix;
        }

        @Override
        public String toString() {
            return "MsgInTorralix{" +
                    "inTorralix=" + inTorralix +
                    '}';
        }
    }
    private static final JsonConverter inTorralixCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgInTorralix) data); }

        @Override
        public MsgInTorralix fromJson(JSONObject value) {
            return new MsgInTorralix(value.optBoolean("inTorralix"));
        }

        public JSONObject encode(final MsgInTorralix data) {
            try {
                return new JSONObject().put("inTorralix", data.inTorralix);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Prepare request sent by TorralixPlayer to every screen. sessionId is the coordinator's
     * playStartTime, and schedulerName selects which PlayScheduler CacheSyncChannel starts.
     */
    private static class MsgPrepare {
        final long sessionId;
        final long mediaId;
        final String schedulerName;

        private MsgPrepare(final long sessionId, final long mediaId, final String schedulerName) {
            this.sessionId = sessionId;
            this.mediaId = mediaId;
            this.schedulerName = schedulerName;
        }

        @Override
        public String toString() {
            return "MsgPrepare{" +
                    "sessionId=" + sessionId +
                    ", mediaId=" + mediaId +
                    ", schedulerName='" + schedulerName + '\'' +
                    '}';
        }
    }
    /**
     * Missing numeric fields decode as 0 and a missing schedulerName as an empty string;
     * startScheduler accepts that name only if a scheduler was registered under it.
     */
    private static final JsonConverter sessionCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgPrepare) data); }

        @Override
        public MsgPrepare fromJson(JSONObject value) {
            return new MsgPrepare(value.optLong("sessionId"), value.optLong("mediaId"),  value.optString("schedulerName"));
        }

        public JSONObject encode(final MsgPrepare data) {
            try {
                return new JSONObject().put("sessionId", data.sessionId).put("mediaId", data.mediaId).put("schedulerName", data.schedulerName);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * A screen's answer that it finished preparing; the coordinator counts it only when both ids
     * match the current play.
     */
    private static class MsgPrepareReady {
        final long sessionId;
        final long mediaId;

        private MsgPrepareReady(final long sessionId, final long mediaId) {
            this.sessionId = sessionId;
            this.mediaId = mediaId;
        }

        @Override
        public String toString() {
            return "MsgPrepareReady{" +
                    "sessionId=" + sessionId +
                    ", mediaId=" + mediaId +
                    '}';
        }
    }
    private static final JsonConverter prepareReadyCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgPrepareReady) data); }

        @Override
        public MsgPrepareReady fromJson(JSONObject value) {
            return new MsgPrepareReady(value.optLong("sessionId"), value.optLong("mediaId"));
        }

        public JSONObject encode(final MsgPrepareReady data) {
            try {
                return new JSONObject().put("sessionId", data.sessionId).put("mediaId", data.mediaId);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Start command. Its constructor takes mediaId, sessionId, startTime in that order, while the
     * other messages put sessionId first, so callers must watch the argument order.
     */
    private static class MsgStart {
        final long mediaId;
        final long sessionId;
        final long startTime;

        private MsgStart(final long mediaId, final long sessionId, final long startTime) {
            this.mediaId = mediaId;
            this.sessionId = sessionId;
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            return "MsgStart{" +
                    "mediaId=" + mediaId +
                    ", sessionId=" + sessionId +
                    ", startTime=" + startTime +
                    '}';
        }
    }
    private static final JsonConverter startCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgStart) data); }

        @Override
        public MsgStart fromJson(JSONObject value) {
            return new MsgStart(value.optLong("mediaId"), value.optLong("sessionId"), value.optLong("startTime"));
        }

        public JSONObject encode(final MsgStart data) {
            try {
                return new JSONObject().put("mediaId", data.mediaId).put("sessionId", data.sessionId).put("startTime", data.startTime);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * End-of-play report; the coordinator acts on it only for the current session and media, and
     * only when it comes from the local client.
     */
    private static class MsgPlayEnd {
        final long sessionId;
        final long mediaId;

        private MsgPlayEnd(final long sessionId, final long mediaId) {
            this.sessionId = sessionId;
            this.mediaId = mediaId;
        }

        @Override
        public String toString() {
            return "MsgPlayEnd{" +
                    "sessionId=" + sessionId +
                    ", mediaId=" + mediaId +
                    '}';
        }
    }
    private static final JsonConverter playEndCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgPlayEnd) data); }

        @Override
        public MsgPlayEnd fromJson(JSONObject value) {
            return new MsgPlayEnd(value.optLong("sessionId"), value.optLong("mediaId"));
        }

        public JSONObject encode(final MsgPlayEnd data) {
            try {
                return new JSONObject().put("sessionId", data.sessionId).put("mediaId", data.mediaId);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Error report with a text and a type code. The JSON key for the text is msg, and
     * CacheSyncChannel uses type 1 for its own lookup failures.
     */
    public static class MsgError {
        final long sessionId;
        final long mediaId;
        final String message;
        final int type;

        private MsgError(final long sessionId, final long mediaId, final String message, final int type) {
            this.sessionId = sessionId;
            this.mediaId = mediaId;
            this.message = message;
            this.type = type;
        }

        @Override
        public String toString() {
            return "MsgError{" +
                    "sessionId=" + sessionId +
                    ", mediaId=" + mediaId +
                    ", msg='" + message + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
    /**
     * A missing type decodes as 0 and a missing msg as an empty string.
     */
    private static final JsonConverter errorCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgError) data); }

        @Override
        public MsgError fromJson(JSONObject value) {
            return new MsgError(value.optLong("sessionId"), value.optLong("mediaId"), value.optString("msg"), value.optInt("type"));
        }

        public JSONObject encode(final MsgError data) {
            try {
                return new JSONObject().put("sessionId", data.sessionId).put("mediaId", data.mediaId).put("msg", data.message).put("type", data.type);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * One scheduler's cache list, tagged with the owner name that TorralixPlayer uses to find the
     * TorralixPlayScheduler that loads it.
     */
    private static class MsgCacheStates {
        final String owner;
        final List cache;

        @Override
        public String toString() {
            return "MsgCacheStates{" +
                    "owner='" + owner + '\'' +
                    ", cache=" + cache +
                    '}';
        }

        private MsgCacheStates(final String owner, final List cache) {
            this.owner = owner;
            this.cache = cache;
        }
    }
    /**
     * Codec for a single CacheState. It is not registered for any message type; prepareCodec uses
     * it for each list element.
     */
    private static final JsonConverter cacheStatesCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((CacheState) data); }

        @Override
        public CacheState fromJson(JSONObject value) {
            return new CacheState(value.optString("uri"), value.optLong("mediaId"), value.optInt("state"));
        }

        public JSONObject encode(final CacheState data) {
            try {
                return new JSONObject().put("uri", data.uri).put("mediaId", data.mediaId).put("state", data.state);
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Encoding converts the cache list element by element through cacheStatesCodec. Decoding
     * passes the result of optJSONArray, which is null when cache is absent, straight to
     * JsonUtils.fromJsonArray.
     */
    private static final JsonConverter prepareCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) { return encode((MsgCacheStates) data); }

        @Override
        public MsgCacheStates fromJson(JSONObject value) {
            return new MsgCacheStates(value.optString("owner"), JsonUtils.fromJsonArray(value.optJSONArray("cache"), cacheStatesCodec));
        }

        public JSONObject encode(final MsgCacheStates data) {
            try {
                return new JSONObject().put("owner", data.owner).put("cache", JsonUtils.listToJsonArray(data.cache, cacheStatesCodec));
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Screen side of the protocol. It tracks one current prepare (sessionId, mediaId,
     * currentScheduler), which each MSG_PREPARE replaces, and forwards scheduler results to
     * TorralixScheduler only while the session id still matches. It keeps okPlay, breakBy and
     * inTorralix locally so they can be sent again on every activation. The delayed cache upload
     * runs on the TaskExecutor that was current at construction.
     */
    static class CacheSyncChannel extends ChannelManager.ServerModule {

        /**
         * mediaId and sessionId identify the current prepare; only startScheduler sets them, and
         * only when the named scheduler exists.
         */
        private long mediaId;
        private final TaskExecutor taskRunner;
        private long sessionId;

        CacheSyncChannel(final ChannelManager channel) {
            super(channel);
            this.taskRunner = TaskExecutor.current();
            this.pendingSession = -1L;
            this.schedulersByName = new HashMap<>();
            this.dirtyOwners = new HashSet<>();
        }

        /**
         * Static action that scheduleUploadCache binds to this module; running it calls
         * uploadCache.
         */
        private static final ActionKey uploadCacheCall = new ActionKey(CacheSyncChannel.class, "uploadCache") {
            @Override
            public Object run(Object thiz, EventArgs args) { return run((CacheSyncChannel) thiz, (EmptyEventArgs) args); }

            private Void run(CacheSyncChannel channel, EmptyEventArgs args) {
                channel.uploadCache();
                return null;
            }
        };

        /**
         * Clears cacheTask first, so the next scheduleUploadCache call posts a fresh timer. It
         * then sends one MSG_PREPARE_CACHE, with the current cache, for every owner in
         * dirtyOwners, and skips names that have no registered scheduler.
         */
        private void uploadCache() {
            this.cacheTask = null;
            if (dirtyOwners.isEmpty()) {
                return;
            }
            for (final String owner : dirtyOwners) {
                PlayScheduler scheduler = schedulersByName.get(owner);
                if (null == scheduler) {
                    continue;
                }
                final List caches = scheduler.getCache();
                sendToServer(MSG_PREPARE_CACHE, new MsgCacheStates(owner, caches));
            }
        }

        /**
         * Stops the current scheduler before the error is sent, so the coordinator hears of the
         * failure only after the failed prepare has been told to stop.
         */
        void reportError(final long sessionId, final long mediaId, final String errMsg, final int type) {
            cancelScheduler();
            sendToServer(MSG_ERROR, new MsgError(sessionId, mediaId, errMsg, type));
        }

        /**
         * Non-null while a delayed upload is pending; scheduleUploadCache uses it to merge
         * requests into one upload.
         */
        private Task cacheTask;
        private HashSet<String> dirtyOwners;

        /**
         * A second registration under the same name replaces the first.
         */
        void registerScheduler(final String name, final PlayScheduler scheduler) {
            schedulersByName.put(name, scheduler);
        }

        /**
         * Adds owner to the set and starts a 500 ms timer only if none is pending. For example,
         * requests from two schedulers at 0 ms and 300 ms both go out in the single upload at 500
         * ms.
         */
        void scheduleUploadCache(final String owner) {
            dirtyOwners.add(owner);
            if (null != cacheTask) {
                return;
            }
            cacheTask = TaskFactory.bind(uploadCacheCall, this).task();
            taskRunner.postDelayed((ScheduledTask) cacheTask, 500L);
        }

        /**
         * Drops results for any session other than the one from the latest accepted MSG_PREPARE.
         * On a match, currentScheduler is cleared without calling stop, so a later cancelScheduler
         * does not stop a scheduler that has already reported. Playback then starts with the
         * mediaId recorded by startScheduler.
         */
        void onCacheReady(long sessionId, List cache, long startUs, Object obj) {
            if (this.sessionId != sessionId) {
                return;
            }
            currentScheduler = null;
            playbackSource.startTorralix(cache, sessionId, mediaId, startUs, obj);
        }

        /**
         * Same session check as onCacheReady; the match is handed to TorralixScheduler together
         * with the resolved ResourceInfo.
         */
        void onCacheReadyMedia(final long sessionId, List cache, ResourceInfo media, Object obj) {
            if (this.sessionId != sessionId) {
                return;
            }
            currentScheduler = null;
            playbackSource.startTorralixWithFormat(cache, media, sessionId, mediaId, obj);
        }

        /**
         * Same session check as onCacheReady. A match is reported to the coordinator as MSG_ERROR
         * type 1 with the text "Can't find media".
         */
        void onMediaNotFound(final long sessionId) {
            if (this.sessionId != sessionId) {
                return;
            }
            currentScheduler = null;
            sendToServer(MSG_ERROR, new MsgError(sessionId, mediaId, "Can't find media", 1));
        }

        /**
         * Set by setPlaybackSource right after construction; the handlers call it without a null
         * check.
         */
        private TorralixScheduler playbackSource;

        private HashMap<String, PlayScheduler> schedulersByName;
        /**
         * Last local play permission and its reason, as recorded by onPlayAllowedChanged; they
         * start as false and null.
         */
        private String breakBy;
        private boolean okPlay;

        /**
         * Forwards the ids unchanged; the coordinator ignores them unless they equal its
         * playStartTime and current media id.
         */
        void reportPlayEnd(final long sessionId, final long mediaId) {
            sendToServer(MSG_PLAY_END, new MsgPlayEnd(sessionId, mediaId));
        }

        void reportPrepareReady(final long sessionId, final long mediaId) {
            sendToServer(MSG_PREPARE_READY, new MsgPrepareReady(sessionId, mediaId));
        }

        /**
         * Scheduler running the current prepare. It is cleared when the scheduler reports a result
         * or is stopped, so this module calls stop at most once for each scheduler it starts.
         */
        private PlayScheduler currentScheduler;

        private void cancelScheduler() {
            if (null != currentScheduler) {
                currentScheduler.stop();
                currentScheduler = null;
            }
        }

        /**
         * An unknown name is answered with MSG_ERROR type 1 and leaves the current session and
         * scheduler untouched. Otherwise the new ids are recorded before the old scheduler is
         * stopped and the new one started. Any later report from the old scheduler that carries
         * its old session id then fails the session check.
         */
        private void startScheduler(final MsgPrepare start) {
            final PlayScheduler scheduler = schedulersByName.get(start.schedulerName);
            if (null == scheduler) {
                sendToServer(MSG_ERROR, new MsgError(start.sessionId, start.mediaId, "Can't find scheduler[" + start.schedulerName + "]", 1));
                return;
            }
            this.sessionId = start.sessionId;
            this.mediaId = start.mediaId;
            if (null != currentScheduler) {
                currentScheduler.stop();
            }
            currentScheduler = scheduler;
            scheduler.startWith(start.sessionId, start.mediaId);
        }

        @Override
        protected boolean handleServerMsg(int type, Object obj) {
            switch (type) {
                case MSG_PREPARE: {
                    final MsgPrepare start = (MsgPrepare) obj;
                    startScheduler(start);
                    return true;
                }
                case MSG_START: {
                    // Only the start time is used: the coordinator's elapsedRealtime plus 50 ms,
                    // passed to TorralixScheduler as progress.
                    final MsgStart start = (MsgStart) obj;
                    playbackSource.reportProgress(start.startTime);
                    return true;
                }
                case MSG_IN_TORRALIX: {
                    final MsgInTorralix start = (MsgInTorralix) obj;
                    // Leaving torralix cancels any prepare in progress before playback is
                    // disabled.
                    if (!start.inTorralix) {
                        cancelScheduler();
                    }
                    playbackSource.setTorralixEnabled(start.inTorralix);
                    return true;
                }
                default:
                    return false;
            }
        }

        private void setPlaybackSource(final TorralixScheduler playbackSource) {
            this.playbackSource = playbackSource;
        }

        private long pendingSession;

        @Override
        protected void onActiveChanged(boolean active) {
            // When inactive, torralix playback is switched off. On activation the full local
            // state, ok flag, torralix flag and every scheduler's cache, is sent, since none of it
            // was sent while inactive.
            if (!active) {
                playbackSource.setTorralixEnabled(false);
                return;
            }
            sendToServer(MSG_OK_PLAY, new MsgOkPlay(okPlay, breakBy));
            sendToServer(MSG_IN_TORRALIX, new MsgInTorralix(inTorralix));
            // Every registered scheduler's cache is sent here, whether or not its owner is in
            // dirtyOwners.
            for (Map.Entry<String, PlayScheduler> entry : schedulersByName.entrySet()) {
                final List caches = entry.getValue().getCache();
                sendToServer(MSG_PREPARE_CACHE, new MsgCacheStates(entry.getKey(), caches));
            }
        }

        List collectCache() {
            final List ret = new ArrayList();
            for (final PlayScheduler scheduler : schedulersByName.values()) {
                final List caches = scheduler.getCache();
                // Schedulers without a cache are skipped rather than adding a null element.
                if (null == caches) {
                    continue;
                }
                ret.addAll(caches);
            }
            return ret;
        }

        /**
         * Local torralix flag. It stays false until setTorralixActive changes it, and it is sent
         * again on each activation.
         */
        private boolean inTorralix;

        /**
         * State is recorded even when inactive and goes out on the next activation. Leaving
         * torralix always cancels the current prepare.
         */
        void setTorralixActive(final boolean inTorralix) {
            if (this.inTorralix == inTorralix) {
                return;
            }
            this.inTorralix = inTorralix;
            if (!inTorralix) {
                cancelScheduler();
            }
            if (!isActive()) {
                return;
            }
            sendToServer(MSG_IN_TORRALIX, new MsgInTorralix(inTorralix));
        }

        /**
         * Only a change in okPlay is acted on, so a new breakBy that comes with an unchanged
         * okPlay is dropped. Losing permission cancels the current prepare. The new state is sent
         * at once only while the module is active; otherwise it goes out on the next activation.
         */
        void onPlayAllowedChanged(final boolean okPlay, final String breakBy) {
            if (this.okPlay == okPlay) {
                return;
            }
            this.okPlay = okPlay;
            this.breakBy = breakBy;
            if (!okPlay) {
                cancelScheduler();
            }
            if (!isActive()) {
                return;
            }
            sendToServer(MSG_OK_PLAY, new MsgOkPlay(okPlay, breakBy));
        }
    }

    /**
     * Coordinator side of the protocol. It decides between TorralixPlayScheduler layers, tracks
     * every connected screen in clientStates, and moves one play through STOP, WAIT_INLINKMOVE,
     * PREPARE and PLAYING. playStartTime, taken from elapsedRealtime when a play starts, also
     * serves as the session id that every client reply must echo.
     */
    public static class TorralixPlayer extends ChannelManager.ClientModule {
        private Task prepareTask;
        private Task inTorralixTask;
        /**
         * Media of the current play. stopPlay sets it to -1, which is the value this class's
         * checks treat as no play.
         */
        private long currentMediaId;
        /**
         * True only when every tracked client is connected, has reported okPlay and has startPlay
         * set, as computed by updateOkForPlay; it starts false.
         */
        private boolean okForPlay;
        private TorralixPlayScheduler activeScheduler;
        /**
         * The owning manager's channel id. stopPlay uses it as the screen id in error reports, and
         * uses ScreenManager's id instead when it is 0.
         */
        private final long startOffset;
        private long playStartTime;
        /**
         * One ClientState per connected screen, keyed by screenId. The map is rebuilt on every
         * activation and cleared when the server starts or stops.
         */
        private final LongSparseMap clientStates;
        private final TaskExecutor taskRunner;
        /**
         * Kept sorted by layerIndex, highest first, by addScheduler, so every loop over it visits
         * higher layers first.
         */
        private final List<TorralixPlayScheduler> schedulers;
        private final HashMap<String, TorralixPlayScheduler> schedulersByName;
        private final TorralixReporter cacheStore;
        private int playState;

        public TorralixPlayer(final long startOffset, final ChannelManager channel) {
            super(channel);
            this.clientStates = new LongSparseMap();
            this.taskRunner = TaskExecutor.current();
            this.schedulers = new ArrayList<>();
            this.schedulersByName = new HashMap<>();
            this.cacheStore = TorralixReporter.getSharedInstance();
            this.playState = PLAY_STATE_STOP;
            this.startOffset = startOffset;
        }

        /**
         * Static action bound to this player; running it reaches onPrepareTimeoutFired through
         * onPrepareTimeout.
         */
        private static final ActionKey prepareTimeoutTask = new ActionKey(TorralixPlayer.class, "didPrepareTimeout") {
            @Override
            public Object run(Object thiz, EventArgs args) { return run((TorralixPlayer) thiz, (EmptyEventArgs) args); }

            private Void run(TorralixPlayer player, EmptyEventArgs args) {
                onPrepareTimeout(player);
                return null;
            }
        };

        /**
         * Cancels the enter timeout and clears every client's prepared flag, so readiness from an
         * earlier round cannot count. It then sends MsgPrepare with session playStartTime to all
         * clients and arms the 5 s prepare timeout. activeScheduler must be set, as startPlay
         * ensures before calling this.
         */
        private void prepareMedia() {
            cancelInTorralixTimeout();
            resetClientPrepared();
            setPlayState(PLAY_STATE_PREPARE);
            sendToAllClients(MSG_PREPARE, new MsgPrepare(playStartTime, currentMediaId, activeScheduler.name));
            schedulePrepareTimeout();
        }

        private void resetClientPrepared() {
            int count = clientStates.size();
            for (int i = 0; i < count; i++) {
                final ClientState state = (ClientState) clientStates.valueAt(i);
                state.prepared = false;
            }
        }

        /**
         * Debug names for the four play states; any other value renders as unknow-N.
         */
        public static String playStateName(final int state) {
            switch (state) {
            case PLAY_STATE_PREPARE:
                return "preparing";
            case PLAY_STATE_PLAYING:
                return "playing";
            case PLAY_STATE_WAIT_INLINKMOVE:
                return "wait-enter-torralix";
            case PLAY_STATE_STOP:
                return "stop";
            default:
                return "unknow-" + state;
            }
        }

        /**
         * Notifies every scheduler, highest layer first, with the active scheduler at the moment
         * of the change. stopPlay clears activeScheduler before it switches to STOP, so schedulers
         * see null for a stop.
         */
        private void setPlayState(final int state) {
            if (playState == state) {
                return;
            }
            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                Logger2.debugFormat("torralix", "%s~ play state changed: %s -> %s", "TorralixPlayManager", playStateName(this.playState), playStateName(state));
            }
            this.playState = state;
            for (final TorralixPlayScheduler scheduler : schedulers) {
                scheduler.onLayerChanged(activeScheduler, state);
            }
        }

        /**
         * Replaces any pending prepare timeout with a fresh 5000 ms one, so only the most recent
         * prepare can time out.
         */
        private void schedulePrepareTimeout() {
            if (null != prepareTask) {
                prepareTask.cancel();
            }
            prepareTask = TaskFactory.bind(prepareTimeoutTask, this).task();
            taskRunner.postDelayed((ScheduledTask) prepareTask, 5000L);
        }

        private static final ActionKey inTorralixTimeoutTask = new ActionKey(TorralixPlayer.class, "didInTorralixTimeout") {
            @Override
            public Object run(Object thiz, EventArgs args) { return run((TorralixPlayer) thiz, (EmptyEventArgs) args); }

            private Void run(TorralixPlayer player, EmptyEventArgs args) {
                onInTorralixTimeout(player);
                return null;
            }
        };

        /**
         * Same replace-and-post pattern as schedulePrepareTimeout, covering the wait for clients
         * to confirm they are in torralix.
         */
        private void scheduleInTorralixTimeout() {
            if (null != inTorralixTask) {
                inTorralixTask.cancel();
            }
            inTorralixTask = TaskFactory.bind(inTorralixTimeoutTask, this).task();
            taskRunner.postDelayed((ScheduledTask) inTorralixTask, 5000L);
        }

        /**
         * Runs once every client has reported prepared. The start time sent to all clients is 50
         * ms ahead of this device's elapsedRealtime; for example, a clock reading of 120000 sends
         * 120050. The active scheduler is then ticked, and the start is recorded with the
         * reporter.
         */
        private void startPlaying() {
            cancelPrepareTimeout();
            setPlayState(PLAY_STATE_PLAYING);
            sendToAllClients(MSG_START, new MsgStart(currentMediaId, playStartTime, SystemClock.elapsedRealtime() + 50L));
            if (null != activeScheduler) {
                activeScheduler.onTick(currentMediaId);
                cacheStore.markTorralixStart(currentMediaId, activeScheduler.getStartUs());
            }
        }

        /**
         * Passes the current scheduler and media back to stopPlay, so its identity check always
         * passes; in STOP this does nothing.
         */
        private void stopPlayWithReason(final int reason) {
            if (playState == PLAY_STATE_STOP) {
                return;
            }
            stopPlay(activeScheduler, currentMediaId, reason, 0L, null);
        }

        /**
         * Only a play that matches both scheduler and media is stopped; any other request is
         * logged and ignored. Timeouts report tpl-play-timeout, play end and scheduler stops
         * report an end, client errors report video-play-error, and the other reasons report
         * nothing. After resetting to STOP, the stopped scheduler is told the reason. While
         * permission holds, each scheduler in turn, highest layer first, is offered setReady(true)
         * until a new play has started.
         */
        private void stopPlay(final TorralixPlayScheduler scheduler, final long mediaId, final int reason, final long sessionId, final String errReason) {
            if (this.playState == PLAY_STATE_STOP) {
                return;
            }
            if (this.activeScheduler != scheduler || this.currentMediaId != mediaId) {
                Logger2.warnFormat("torralix", "%s~ can't stop play by wrong params, scheduler:%s vs %s, media:%d vs %d", "TorralixPlayManager", this.activeScheduler, scheduler, this.currentMediaId, mediaId);
                return;
            }
            // With startOffset 0 the screen id comes from ScreenManager; any other value is used
            // as is.
            final long screenId = this.startOffset == 0 ? ScreenManager.getInstance().getScreenId() : this.startOffset;
            switch (reason) {
            case STOP_REASON_ENTER_TORRALIX_TIMEOUT:
            case STOP_REASON_PREPARE_TIMEOUT:
                cacheStore.reportTorralixError(currentMediaId, "tpl-play-timeout", describeStopReason(reason), screenId);
                break;
            case STOP_REASON_PLAY_END:
            case STOP_REASON_SCHEDULER:
                cacheStore.reportTorralixEnd(mediaId);
                break;
            case STOP_REASON_CLIENT_ERROR:
                // Here sessionId holds the reporting client's screen id, passed in by the
                // MSG_ERROR handler; a value of 0 falls back to screenId.
                cacheStore.reportTorralixError(currentMediaId, "video-play-error", describeStopReason(reason) + "/" + errReason, sessionId == 0 ? screenId : sessionId);
            }
            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                Logger2.debugFormat("torralix", "%s~ stopPlay, scheduler:%s, media:%d, reason:%s", "TorralixPlayManager", scheduler, mediaId, describeStopReason(reason));
            }
            this.activeScheduler = null;
            this.currentMediaId = -1;
            setPlayState(PLAY_STATE_STOP);
            if (null != scheduler) {
                scheduler.onPlayLayer(mediaId, reason);
            }
            // onPlayLayer may already have started a new play, which the -1 check detects. The
            // loop returns as soon as a setReady call leaves currentMediaId set.
            if (this.currentMediaId == -1 && this.okForPlay) {
                for (final TorralixPlayScheduler s : schedulers) {
                    s.setReady(true);
                    if (this.currentMediaId != -1) {
                        return;
                    }
                }
            }
            // Clients are only told to leave torralix when no scheduler picked up a new play.
            if (this.currentMediaId == -1) {
                notifyClientsInTorralix(false);
            }
        }

        /**
         * Text for the STOP_REASON codes, used in logs and error reports; unknown codes render as
         * unknow-N.
         */
        public static String describeStopReason(final int reason) {
            switch (reason) {
            case STOP_REASON_HIGHPRIO_PLAY:
                return "high-priority-play";
            case STOP_REASON_CLIENT_OFFLINE:
                return "client-offline";
            case STOP_REASON_OTHER_MEDIA_PLAY:
                return "other-media-play";
            case STOP_REASON_SCHEDULER:
                return "scheduler";
            case STOP_REASON_CLIENT_EXIT_TORRALIX:
                return "client-exit-torralix";
            case STOP_REASON_ENTER_TORRALIX_TIMEOUT:
                return "enter-torralix-timeout";
            case STOP_REASON_PREPARE_TIMEOUT:
                return "prepare-timeout";
            case STOP_REASON_PLAY_END:
                return "play-end";
            case STOP_REASON_CLIENT_ERROR:
                return "client-error";
            default:
                return "unknow-" + reason;
            }
        }

        /**
         * Static bridges called by the timeout actions; they forward to the instance handlers.
         */
        private static void onInTorralixTimeout(TorralixPlayer thiz) {
            thiz.onInTorralixTimeoutFired();
        }

        private static void onPrepareTimeout(TorralixPlayer thiz) {
            thiz.onPrepareTimeoutFired();
        }

        /**
         * Cancels and forgets the pending enter timeout; does nothing when none is pending.
         */
        private void cancelInTorralixTimeout() {
            if (null != inTorralixTask) {
                inTorralixTask.cancel();
                inTorralixTask = null;
            }
        }

        private void cancelPrepareTimeout() {
            if (null != prepareTask) {
                prepareTask.cancel();
                prepareTask = null;
            }
        }

        private void notifyClientsInTorralix(final boolean b) {
            int count = clientStates.size();
            for (int i = 0; i < count; i++) {
                final ClientState state = (ClientState) clientStates.valueAt(i);
                // Clients already waiting or in torralix are not re-sent the enter request.
                // Clients already reset or asked to leave are not re-sent the exit request, so
                // repeated calls send each message at most once per state change.
                if (b && state.state != ClientStateWaitEnter && state.state != ClientStateInTorralix) {
                    state.state = ClientStateInTorralix;
                    sendToClient(state.client, MSG_IN_TORRALIX, new MsgInTorralix(true));
                } else if (!b && state.state != ClientStatePrepareNew && state.state != ClientStateExitTorralix) {
                    state.state = ClientStateExitTorralix;
                    sendToClient(state.client, MSG_IN_TORRALIX, new MsgInTorralix(false));
                }
            }
        }

        /**
         * Recomputes okForPlay over all tracked clients and reports every client that blocks it. A
         * non-null updatedSpecCli is first looked up in clientStates, and an untracked one ends
         * the call with no recompute.
         */
        private void updateOkForPlay(final ChannelManager.ClientInfo2 updatedSpecCli, final String breakBy) {
            if (null != updatedSpecCli) {
                final ClientState cs = (ClientState) clientStates.get(updatedSpecCli.screenId);
                if (null == cs) {
                    return;
                }
                // A client whose info state is not 4 loses okPlay, goes back to PrepareNew and is
                // marked unprepared, so it must report okPlay and torralix again before a play can
                // include it.
                if (updatedSpecCli.state != 4) {
                    cs.okPlay = false;
                    cs.state = ClientStatePrepareNew;
                    cs.prepared = false;
                }
            }
            boolean okForPlay = true;
            final int count = this.clientStates.size();
            List reports = null;
            for (int i = 0; i < count; ++i) {
                final ClientState cs = (ClientState) this.clientStates.valueAt(i);
                final ChannelManager.ClientInfo2 client = cs.client;
                TorralixError.ErrorInfo reason = null;
                // The first matching reason wins: state not 4 gives device-offline; no okPlay
                // gives not-ok-to-play, or player-in-background when breakBy is other-app; no
                // startPlay gives not-ok-to-play with not-start-play. For example, a connected
                // client with okPlay false and breakBy other-app is reported as
                // player-in-background and makes okForPlay false.
                if (client.state != 4) {
                    reason = new TorralixError.ErrorInfo(cs.client.screenId, "device-offline", breakBy == null ? "" : breakBy);
                } else if (!cs.okPlay) {
                    reason = new TorralixError.ErrorInfo(cs.client.screenId, "not-ok-to-play", "");
                    if (breakBy != null) {
                        if ("other-app".equals(breakBy)) {
                            reason = new TorralixError.ErrorInfo(cs.client.screenId, "player-in-background", breakBy);
                        } else {
                            reason = new TorralixError.ErrorInfo(cs.client.screenId, "not-ok-to-play", breakBy);
                        }
                    }
                } else if (!client.startPlay) {
                    reason = new TorralixError.ErrorInfo(cs.client.screenId, "not-ok-to-play", "not-start-play");
                }
                if (reason != null) {
                    if (reports == null) {
                        reports = new ArrayList();
                    }
                    reports.add(reason);
                    okForPlay = false;
                }
            }
            // Errors are reported on every call that finds a blocker, even when okForPlay does not
            // change. An empty clientStates yields true with no reports.
            if (null != reports) {
                this.cacheStore.reportTorralixErrors(this.currentMediaId, reports);
            }
            if (this.okForPlay == okForPlay) {
                return;
            }
            // Only a change is passed on, as setReady with the new value to every scheduler.
            this.okForPlay = okForPlay;
            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                Logger2.debugFormat("torralix", "%s~ okForPlay changed: %b", "TorralixPlayManager", okForPlay);
            }
            for (final TorralixPlayScheduler sched : this.schedulers) {
                sched.setReady(okForPlay);
            }
            // Losing okForPlay during a play stops it as client-offline.
            if (!okForPlay && this.currentMediaId != -1) {
                this.stopPlayWithReason(STOP_REASON_CLIENT_OFFLINE);
            }
        }

        /**
         * Forgets the fired task, then stops the current play as an enter timeout; in STOP this
         * does nothing.
         */
        private void onInTorralixTimeoutFired() {
            inTorralixTask = null;
            stopPlayWithReason(STOP_REASON_ENTER_TORRALIX_TIMEOUT);
        }

        private void onPrepareTimeoutFired() {
            prepareTask = null;
            stopPlayWithReason(STOP_REASON_PREPARE_TIMEOUT);
        }

        /**
         * True when every client has answered MSG_IN_TORRALIX with true. With no clients it is
         * true, and startPlay then goes straight to prepareMedia.
         */
        private boolean allClientsWaiting() {
            int count = clientStates.size();
            for (int i = 0; i < count; i++) {
                final ClientState state = (ClientState) clientStates.valueAt(i);
                if (state.state != ClientStateWaitEnter) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True when every client has sent a matching MSG_PREPARE_READY since the last prepareMedia
         * reset the flags.
         */
        private boolean allClientsPrepared() {
            int count = clientStates.size();
            for (int i = 0; i < count; i++) {
                final ClientState state = (ClientState) clientStates.valueAt(i);
                if (!state.prepared) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns false, changing nothing, when a higher layer is playing or okForPlay is false.
         * Registered layers are unique, so a different registered scheduler that passes the first
         * check has a higher layer than the current one. That scheduler's predecessor is therefore
         * set not ready and told 1 (HIGHPRIO_PLAY), while the same scheduler switching media is
         * told 3 (OTHER_MEDIA_PLAY).
         */
        boolean startPlay(final TorralixPlayScheduler scheduler, final long mediaId) {
            if (activeScheduler != null && activeScheduler.layerIndex > scheduler.layerIndex) {
                Logger2.warnFormat("torralix", "%s~ startPlay by %s[%d] ignored, %s[%d] ongoing", "TorralixPlayManager", scheduler.name, scheduler.layerIndex, activeScheduler.name, activeScheduler.layerIndex);
                return false;
            }
            if (!okForPlay) {
                Logger2.warnFormat("torralix", "%s~ startPlay by %s[%d] ignored, current is not ok for play!", "TorralixPlayManager", scheduler.name, scheduler.layerIndex);
                return false;
            }
            if (currentMediaId != -1 && activeScheduler != null) {
                cacheStore.reportTorralixEnd(currentMediaId);
                if (scheduler == activeScheduler) {
                    activeScheduler.onPlayLayer(currentMediaId, 3);
                } else {
                    activeScheduler.setReady(false);
                    activeScheduler.onPlayLayer(currentMediaId, 1);
                }
            } else {
                cacheStore.markTorralixStart(mediaId, scheduler.getStartUs());
            }
            activeScheduler = scheduler;
            currentMediaId = mediaId;
            // Each new play gets a fresh session id, carried in every MsgPrepare and MsgStart and
            // checked against every client reply.
            playStartTime = SystemClock.elapsedRealtime();
            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                Logger2.debugFormat("torralix", "%s~ startPlay by %s[%d], id:%d, sessionId:%d", "TorralixPlayManager", scheduler.name, scheduler.layerIndex, mediaId, playStartTime);
            }
            cancelInTorralixTimeout();
            cancelPrepareTimeout();
            // When every client has already confirmed it is in torralix, the enter round trip is
            // skipped and the play goes straight to prepare.
            if (!allClientsWaiting()) {
                setPlayState(PLAY_STATE_WAIT_INLINKMOVE);
                notifyClientsInTorralix(true);
                // Clients get 5 s to report they are waiting in torralix; the timeout stops play
                // with reason 6.
                scheduleInTorralixTimeout();
            } else {
                prepareMedia();
            }
            return true;
        }

        /**
         * Stops a scheduler's play, which is reported as an end; ignored unless the scheduler and
         * media are the current play.
         */
        void stopPlay(final TorralixPlayScheduler scheduler, final long mediaId) {
            stopPlay(scheduler, mediaId, STOP_REASON_SCHEDULER, 0L, null);
        }

        /**
         * The error text is used as breakBy in the recompute, so a client whose info state is not
         * 4 is reported as device-offline with that text.
         */
        @Override
        protected void onClientError(final ChannelManager.ClientInfo2 cli, final String error) {
            updateOkForPlay(cli, error);
        }

        /**
         * Returns false for every message while no clients are tracked, so nothing is handled
         * before onActivated fills clientStates. OK_PLAY, IN_TORRALIX and PREPARE_READY from an
         * untracked screen are consumed without effect.
         */
        @Override
        protected boolean handleClientMsg(final ChannelManager.ClientInfo2 cli, final int type, final Object obj) {
            if (clientStates.isEmpty()) {
                return false;
            }

            switch (type) {
            case MSG_OK_PLAY: {
                final MsgOkPlay okPlay = (MsgOkPlay) obj;
                final ClientState cs = (ClientState) clientStates.get(cli.screenId);
                if (null == cs) {
                    return true;
                }
                // Only a change triggers a recompute, which uses this message's breakBy for any
                // blocked client.
                if (cs.okPlay != okPlay.okPlay) {
                    cs.okPlay = okPlay.okPlay;
                    updateOkForPlay(null, okPlay.breakBy);
                }
                return true;
            }
            case MSG_IN_TORRALIX: {
                final MsgInTorralix inTorralix = (MsgInTorralix) obj;
                final ClientState cs = (ClientState) clientStates.get(cli.screenId);
                if (null == cs) {
                    return true;
                }
                // A client reporting inTorralix becomes WaitEnter; otherwise it is PrepareNew
                // again.
                int newState = inTorralix.inTorralix ? ClientStateWaitEnter : ClientStatePrepareNew;
                if (cs.state != newState) {
                    cs.state = newState;
                    // In WAIT_INLINKMOVE, the last client to answer true moves the play to
                    // prepare, provided permission holds. During PREPARE or PLAYING, any client
                    // leaving or a loss of permission stops the play as CLIENT_EXIT_TORRALIX. In
                    // STOP the new state is only recorded.
                    if (playState == PLAY_STATE_WAIT_INLINKMOVE) {
                        if (allClientsWaiting() && okForPlay) {
                            prepareMedia();
                        }
                    } else if ((playState == PLAY_STATE_PREPARE || playState == PLAY_STATE_PLAYING) && (!allClientsWaiting() || !okForPlay)) {
                        stopPlayWithReason(STOP_REASON_CLIENT_EXIT_TORRALIX);
                    }
                }
                return true;
            }
            case MSG_PREPARE_READY: {
                final ClientState cs = (ClientState) clientStates.get(cli.screenId);
                if (null == cs) {
                    return true;
                }
                final MsgPrepareReady ready = (MsgPrepareReady) obj;
                // Readiness counts only for the current session and media, so a late reply from a
                // replaced play cannot start the new one.
                if (ready.sessionId != this.playStartTime || ready.mediaId != this.currentMediaId) {
                    Logger2.warnFormat("torralix", "%s~ client[%d-%s] ready but not current play media! session: %d vs %d, media: %d vs %d", "TorralixPlayManager", cli.screenId, cli.ip, this.playStartTime, ready.sessionId, this.currentMediaId, ready.mediaId);
                    return true;
                }
                cs.prepared = true;
                if (playState == PLAY_STATE_PREPARE) {
                    if (allClientsPrepared()) {
                        startPlaying();
                    }
                } else {
                    Logger2.warnFormat("torralix", "%s~ receive client[%d-%s] prepared in wrong play state[%s]", "TorralixPlayManager", cli.screenId, cli.ip, playStateName(playState));
                }
                return true;
            }
            case MSG_PLAY_END: {
                final MsgPlayEnd end = (MsgPlayEnd) obj;
                if (end.sessionId != this.playStartTime || end.mediaId != this.currentMediaId) {
                    Logger2.warnFormat("torralix", "%s~ client[%d-%s] play end but not current play media! session: %d vs %d, media: %d vs %d", "TorralixPlayManager", cli.screenId, cli.ip, this.playStartTime, end.sessionId, this.currentMediaId, end.mediaId);
                    return true;
                }
                // Only the local client's play end stops the play; play-end reports from other
                // screens for the same session are ignored.
                if (!cli.isLocal()) {
                    Logger2.warnFormat("torralix", "%s~ client[%d-%s] play end ignored by not master client!", "TorralixPlayManager", cli.screenId, cli.ip);
                    return true;
                }
                stopPlayWithReason(STOP_REASON_PLAY_END);
                return true;
            }
            case MSG_ERROR: {
                final MsgError error = (MsgError) obj;
                if (error.sessionId != this.playStartTime || error.mediaId != this.currentMediaId) {
                    Logger2.warnFormat("torralix", "%s~ client[%d-%s] error but not current play media! session: %d vs %d, media: %d vs %d", "TorralixPlayManager", cli.screenId, cli.ip, this.playStartTime, error.sessionId, this.currentMediaId, error.mediaId);
                    return true;
                }
                // The reporting screen's id travels through stopPlay's sessionId parameter into
                // the error report.
                stopPlay(this.activeScheduler, this.currentMediaId, STOP_REASON_CLIENT_ERROR, cli.screenId, error.message);
                return true;
            }
            case MSG_PREPARE_CACHE: {
                final MsgCacheStates cache = (MsgCacheStates) obj;
                final TorralixPlayScheduler scheduler = schedulersByName.get(cache.owner);
                if (null == scheduler) {
                    Logger2.errorFormat("torralix", "%s~ unknow owner[%s] cache report from client[%d-%s]", "TorralixPlayManager", cache.owner, cli.screenId, cli.ip);
                    return true;
                }
                // The cache is loaded for the reporting screen, keyed by its screenId.
                scheduler.loadCache(cli.screenId, cache.cache);
                return true;
            }
            }
            return false;
        }

        @Override
        protected void onDeactivated() {
            for (TorralixPlayScheduler scheduler : schedulers) {
                scheduler.setReady(false);
            }
        }

        @Override
        protected void onActivated(List clients) {
            clientStates.clear();
            if (clients == null || clients.isEmpty()) {
                return;
            }

            for (final ChannelManager.ClientInfo2 client : (List<ChannelManager.ClientInfo2>) clients) {
                clientStates.put(client.screenId, new ClientState(client));
            }
            for (TorralixPlayScheduler scheduler : schedulers) {
                scheduler.resetCache(clients);
            }
            updateOkForPlay(null, null);
        }

        @Override
        protected void onServerStarted() {
            clientStates.clear();
        }

        @Override
        protected void onServerStopped() {
            // Clients are told to leave torralix before the map is cleared, because the notify
            // walks clientStates.
            notifyClientsInTorralix(false);
            clientStates.clear();
        }

        /**
         * Rejects null, a repeated layerIndex and a repeated name, then inserts before the first
         * scheduler with a lower layer so the list stays in descending order. With layers [5, 2],
         * adding 3 gives [5, 3, 2], adding 9 gives [9, 5, 2], and adding 1 appends it.
         */
        void addScheduler(final TorralixPlayScheduler scheduler) {
            if (scheduler == null) {
                throw new NullPointerException("scheduler should not be null!");
            }
            for (final TorralixPlayScheduler sched : schedulers) {
                if (sched.layerIndex == scheduler.layerIndex) {
                    throw new IllegalArgumentException("same priority[" + sched.layerIndex + "] not allowed, " + sched + " and " + scheduler);
                }
                if (sched.name.equals(scheduler.name)) {
                    throw new IllegalAccessError("schedule[" + scheduler.name + "] already registered:" + this.schedulersByName.get(scheduler.name) + ", your schedule is: " + scheduler);
                }
            }
            final int count = schedulers.size();
            boolean added = false;
            for (int i = 0; i < count; ++i) {
                final TorralixPlayScheduler scheduler2 = this.schedulers.get(i);
                if (scheduler.layerIndex > scheduler2.layerIndex) {
                    schedulers.add(i, scheduler);
                    added = true;
                    break;
                }
            }
            if (!added) {
                schedulers.add(scheduler);
            }
            schedulersByName.put(scheduler.name, scheduler);
        }

        /**
         * Play states in the order a play passes through them: STOP, then WAIT_INLINKMOVE while
         * some client still has to enter torralix, then PREPARE and PLAYING.
         */
        private static final int PLAY_STATE_STOP = 1;
        private static final int PLAY_STATE_WAIT_INLINKMOVE = 2;
        private static final int PLAY_STATE_PREPARE = 3;
        private static final int PLAY_STATE_PLAYING = 4;

        /**
         * Per-screen tracking: okPlay from the screen's last MSG_OK_PLAY, its state in the
         * torralix handshake, and whether it is prepared for the current session.
         */
        private static class ClientState {
            final ChannelManager.ClientInfo2 client;
            boolean okPlay;
            int state;
            boolean prepared;

            private ClientState(final ChannelManager.ClientInfo2 client) {
                this.state = ClientStatePrepareNew;
                this.client = client;
            }
        }

        /**
         * ClientStateExitTorralix is only set by notifyClientsInTorralix(false) and cleared when
         * the client answers with MSG_IN_TORRALIX.
         */
        private static final int ClientStatePrepareNew = 4;
        // asked to leave torralix, no answer yet
        private static final int ClientStateExitTorralix = 3;
        /**
         * WaitEnter means the screen answered that it is in torralix; InTorralix means it was
         * asked to enter and has not answered yet.
         */
        private static final int ClientStateWaitEnter = 2;
        private static final int ClientStateInTorralix = 1;
        /**
         * Stop reasons passed to TorralixPlayScheduler.onPlayLayer; startPlay passes 1 and 3 as
         * literals.
         */
        public static final int STOP_REASON_HIGHPRIO_PLAY = 1;
        public static final int STOP_REASON_CLIENT_OFFLINE = 2;
        public static final int STOP_REASON_OTHER_MEDIA_PLAY = 3;
        public static final int STOP_REASON_SCHEDULER = 4;
        public static final int STOP_REASON_CLIENT_EXIT_TORRALIX = 5;
        public static final int STOP_REASON_ENTER_TORRALIX_TIMEOUT = 6;
        public static final int STOP_REASON_PREPARE_TIMEOUT = 7;
        public static final int STOP_REASON_PLAY_END = 8;
        public static final int STOP_REASON_CLIENT_ERROR = 9;

        public long getCurrentMediaId() {
            return currentMediaId;
        }

        public int getPlayState() {
            return playState;
        }
    }

    /**
     * Base for screen-side schedulers that CacheSyncChannel starts on MSG_PREPARE. startWith
     * records the session and calls onPrepare, and a subclass ends the prepare with one of the
     * report methods. Each report passes the session id to CacheSyncChannel and then sets it to
     * -1.
     */
    public abstract static class PlayScheduler {
        private final CacheSyncChannel ch;
        /**
         * A repeated report after the first carries -1, and CacheSyncChannel's session check drops
         * it unless that module's current session id is also -1.
         */
        private long sessionId;
        private final String schedulerName;

        /**
         * Binds to the singleton manager's CacheSyncChannel.
         */
        protected PlayScheduler(final String name) {
            this(name, null);
        }

        /**
         * Queues this scheduler's cache for the delayed upload. It is sent only if schedulerName
         * equals the key it was registered under, which is the paired playSched.name given to
         * addScheduler.
         */
        public final void requestCacheUpload() {
            ch.scheduleUploadCache(schedulerName);
        }

        final void startWith(final long sessionId, final long mediaId) {
            this.sessionId = sessionId;
            onPrepare(mediaId);
        }

        protected final void reportMediaNotFound() {
            ch.onMediaNotFound(sessionId);
            sessionId = -1;
        }

        protected final void reportCacheReady(final List cache, final long startUs, Object iterAnchor) {
            ch.onCacheReady(sessionId, cache, startUs, iterAnchor);
            sessionId = -1;
        }

        protected final void reportCacheReadyMedia(final List cache, final ResourceInfo media, Object iterAnchor) {
            ch.onCacheReadyMedia(sessionId, cache, media, iterAnchor);
            sessionId = -1;
        }

        /**
         * Uses the given manager's CacheSyncChannel, or the singleton's when host is null; the
         * reference is taken here, once.
         */
        protected PlayScheduler(final String name, final TorralixPlayManager host) {
            TorralixPlayManager manager = host;
            this.schedulerName = name;
            if (manager == null) {
                manager = TorralixPlayManager.getInstance();
            }
            this.ch = cacheSyncOf(manager);
        }

        /**
         * Called by CacheSyncChannel when a newer prepare replaces this one, on reportError, and
         * when torralix or play permission is lost.
         */
        protected abstract void stop();

        protected abstract void onPrepare(long mediaId);

        /**
         * May return null: collectCache skips a null result, while uploads and activation wrap
         * whatever it returns in MsgCacheStates.
         */
        protected abstract List getCache();
    }

    /**
     * Static accessor that lets PlayScheduler reach a manager's private cacheSync.
     */
    static CacheSyncChannel cacheSyncOf(final TorralixPlayManager manager) {
        return manager.cacheSync;
    }
}
