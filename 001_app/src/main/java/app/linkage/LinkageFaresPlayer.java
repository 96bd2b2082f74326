/*
 * Relays prize notifications from the IM connection to clients on the local channel and keeps the
 * latest one in stateHolder for late readers. The IM listener parses each message; a prize command
 * is sent to every connected client under code 151, or stored with a 100-second clear timer when
 * no client list exists yet. On the receiving side ImCallback stores code 151 messages under the
 * same timer and passes code 141 arrays to stateHolder. Call getInstance first, since it sets the
 * static instance the nested callbacks use, then init to register the modules, then start.
 */
package app.linkage;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;

import app.event.PlayerEvent;

import app.im.ImClient;
import app.im.MessageListener;

import app.json.JsonConverter;

import app.rensavel.ChannelManager;

import tags.LogTags;

import app.members.PlayerCallback;
import app.members.membersDataSource;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import java.util.List;

import torralix.TorralixGroupInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkageFaresPlayer extends AppBase implements PlayerCallback {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object to the
     * static callback classes that read it.
     */
    public static volatile LinkageFaresPlayer instance;
    /**
     * Handler message code that empties the stored IM message in stateHolder.
     */
    private static final int CLEAR_LXJ_IM_MESSAGE = 7;
    /**
     * Channel code for a JSONArray that ImCallback hands to stateHolder.update; its codec is
     * registered in the constructor.
     */
    private static final int CODE_SEND_TO_SERVER_LXJ_IM_MESSAGE = 141;
    /**
     * Channel code used both to push a prize notification to clients and to receive one in
     * ImCallback.
     */
    private static final int CODE_TO_CLIENT_LXJ_IM_MESSAGE = 151;
    private ChannelManager channelManager = ChannelManager.getInstance();
    private ImClient imClient;
    private ItemPlayer player = null;
    private MessageListener messageCallback = new MessageListener() {
        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onNewMsg(String from, String msg) {
            Logger2.error("lxjIm", "from:" + from + ",msg:" + msg);
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            // A null result means the text is not a control message, so it is dropped.
            JSONObject msgObj = ImClient.parseControlMsg(msg);
            if (msgObj == null) {
                return;
            }
            String cmd = msgObj.optString("cmd");
            if (TextUtils.isEmpty(cmd)) {
                return;
            }
            // Only these two commands are relayed; any pending clear is cancelled first, whether
            // the message is then stored or sent.
            if ("lxj_senior_prize_notify".equals(cmd) || "lxj_primary_prize_notify".equals(cmd)) {
                clearHandler.removeMessages(CLEAR_LXJ_IM_MESSAGE);
                if (clients == null || clients.isEmpty()) {
                    // No client connected yet: keep the message for a while
                    stateHolder.hasImMessage = true;
                    stateHolder.imMessage = msgObj.toString();
                    // 100 * 1000L is 100,000 ms, so the stored message is emptied after 100
                    // seconds unless a newer notification restarts the timer.
                    clearHandler.sendEmptyMessageDelayed(CLEAR_LXJ_IM_MESSAGE, 100 * 1000L);
                    return;
                }
                for (int i = 0; i < clients.size(); i++) {
                    Logger2.debug("lxjIm", ((ChannelManager.ClientInfo2) clients.get(i)).toString() + CODE_TO_CLIENT_LXJ_IM_MESSAGE + msgObj.toString());
                    // Each client gets its own one-element array, which the codec wraps as
                    // {"data": [msg]}.
                    JSONArray data = new JSONArray();
                    data.put(msgObj);
                    serverCallback.sendMessage((ChannelManager.ClientInfo2) clients.get(i), CODE_TO_CLIENT_LXJ_IM_MESSAGE, data);
                }
            } else if (cmd.equals("qiniu_remote_debug_start")) {
                try {
                    // Opens an activity of another package by explicit component; a failure such
                    // as the package being absent is caught and logged.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.shutuo.remoteassistance", "com.shutuo.remotecontrol.NoDisplayActivity"));
                    // NEW_TASK is needed when starting an activity from a context that is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContext.getContext().startActivity(intent);
                    Logger2.info(LogTags.TAG, "startActivity:" + "com.shutuo.remoteassistance\uff0c" + "com.shutuo.remotecontrol.NoDisplayActivity");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.info(LogTags.TAG, "startActivity:" + e);
                }
            }
        }
    };
    /**
     * Raw list set by ServerCallback.onActivated; null until then, and each element is cast to
     * ClientInfo2.
     */
    private List clients;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * clearing runs on that thread.
     */
    private Handler clearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LinkageFaresPlayer.CLEAR_LXJ_IM_MESSAGE:
                    Logger2.error("lxjIm", "clear_lxj_im_message");
                    stateHolder.hasImMessage = false;
                    stateHolder.imMessage = "";
                    return;
                default:
                    return;
            }
        }
    };
    private final ServerCallback serverCallback = new ServerCallback();
    private final ImCallback imCallback = new ImCallback();
    private membersDataSource stateHolder = new membersDataSource(this);

    private static class ServerCallback extends ChannelManager.ClientModule implements ChannelManager.GroupInfoListener {

        public ServerCallback() {
        }

        @Override
        protected boolean handleClientMsg(ChannelManager.ClientInfo2 info, int type, Object msg) {
            // Takes no client message, so the channel hands each on to the modules after it (the
            // play-next listener's 81).
            return false;
        }

        @Override
        public void onGroupInfoChanged(TorralixGroupInfo info) {
        }

        @Override
        protected void onActivated(List clients) {
            Log.e("ddd", "onServerReady: " + clients);
            // Reaches the singleton through the static field, so instance must be set before the
            // channel activates this module.
            instance.clients = clients;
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

        /**
         * Exposes the inherited sendToClient to the IM listener of the outer class.
         */
        public void sendMessage(ChannelManager.ClientInfo2 client, int type, Object msg) {
            super.sendToClient(client, type, msg);
        }
    }

    private static class ImCallback extends ChannelManager.ServerModule {

        @Override
        protected void onActiveChanged(boolean active) {
        }

        @Override
        protected boolean handleServerMsg(int type, Object msg) {
            // Only code 141 is reported as consumed; for code 151 the message is stored and false
            // is still returned.
            if (type == CODE_SEND_TO_SERVER_LXJ_IM_MESSAGE) {
                instance.stateHolder.update((JSONArray) msg, instance.stateHolder.getCurrent());
                return true;
            } else if (type == CODE_TO_CLIENT_LXJ_IM_MESSAGE) {
                Logger2.debug("lxjIm", "onNewMsg");
                // Cancelling first restarts the 100-second window from this message.
                if (instance.clearHandler.hasMessages(CLEAR_LXJ_IM_MESSAGE)) {
                    instance.clearHandler.removeMessages(CLEAR_LXJ_IM_MESSAGE);
                }
                instance.stateHolder.hasImMessage = true;
                // When msg is the JSONArray from the codec, the stored string is the array form
                // [{...}], unlike the bare object the IM listener stores.
                instance.stateHolder.imMessage = msg.toString();
                instance.clearHandler.sendEmptyMessageDelayed(CLEAR_LXJ_IM_MESSAGE, 100 * 1000L);
            }
            return false;
        }
    }

    private LinkageFaresPlayer() {
        // Both codes share one codec shape: toJson wraps the JSONArray as {"data": array}, and
        // fromJson reads it back, giving null when "data" is missing or not an array.
        this.channelManager.registerMsgCodec(CODE_SEND_TO_SERVER_LXJ_IM_MESSAGE, new JsonConverter() {
            @Override
            public JSONObject toJson(Object data) {
                return wrapArray((JSONArray) data);
            }

            @Override
            public JSONArray fromJson(JSONObject json) {
                return json.optJSONArray("data");
            }

            public JSONObject wrapArray(JSONArray data) {
                try {
                    return new JSONObject().put("data", data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        this.channelManager.registerMsgCodec(CODE_TO_CLIENT_LXJ_IM_MESSAGE, new JsonConverter() {
            @Override
            public JSONObject toJson(Object data) {
                return wrapArray((JSONArray) data);
            }

            @Override
            public JSONArray fromJson(JSONObject json) {
                return json.optJSONArray("data");
            }

            public JSONObject wrapArray(JSONArray data) {
                try {
                    return new JSONObject().put("data", data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        this.imClient = ImClient.getInstance();
        // Registered here, before init adds the channel modules, so IM messages arriving early
        // find clients null and are stored instead.
        this.imClient.addListener(this.messageCallback);
    }

    public static LinkageFaresPlayer getInstance() {
        // The outer test skips the lock once built; the inner one stops two threads that both
        // passed the first test from building two instances.
        if (instance == null) {
            synchronized (LinkageFaresPlayer.class) {
                if (instance == null) {
                    instance = new LinkageFaresPlayer();
                }
            }
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat(LogTags.TAG, "%s", "[LinkageFaresPlayer] [init]");
        // The same ServerCallback object serves as client module and group listener.
        this.channelManager.addClientModule(this.serverCallback);
        this.channelManager.addServerModule(this.imCallback);
        this.channelManager.addGroupListener(this.serverCallback);
        markInited();
    }

    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(LogTags.TAG, "%s", "[LinkageFaresPlayer] [setPlayer]");
        // Null detaches stateHolder from the current player; null with no player set changes
        // nothing.
        if (player == null && this.player != null) {
            this.player.removeListener(this.stateHolder);
            this.player = null;
            return;
        }
        // Detaching first keeps stateHolder on at most one player; passing the same player again
        // removes and re-adds the listener.
        if (this.player != null) {
            this.player.removeListener(this.stateHolder);
        }
        this.player = player;
        if (player != null) {
            this.player.addListener(this.stateHolder);
        }
    }

    public void start() {
        Logger2.debugFormat(LogTags.TAG, "%s", "[LinkageFaresPlayer] [start]");
        // channelManager and ScreenManager are the two components handed to initAfter.
        initAfter(this.channelManager, ScreenManager.getInstance());
    }

    @Override
    public void onEvent(PlayerEvent event) {

    }

    @Override
    public void onPlayerStarted(ScheduleInfo info, boolean success) {

    }

    @Override
    public void onPlayerPrepared(ScheduleInfo info, boolean success) {

    }

    @Override
    public void onPlayerProgress(int progress) {

    }
}
