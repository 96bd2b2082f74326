/*
 * Keeps one socket connection to a server over a Packets wire and moves it through five states:
 * stop, waiting for network, connecting, connected and ready. setup stores the server address,
 * subscribes to network changes and calls connectIfNeed, which opens a wire once the network is
 * up; the wire listener then feeds connect, error, decode and receive events back into this
 * object. On connect the client sends a hello (id 1), and it becomes ready only when the hello ack
 * (id 2) arrives while it is connected. Disconnect codes 1, 2, 3 and 5 schedule a reconnect ten
 * seconds later on the executor captured at construction; release and teardown close the wire,
 * cancel that retry and return to stop.
 */
package com.dorsazo.common.callnumber.core;

import android.util.Log;
import wire.Packets;
import app.screen.net.MessageRouter;

import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import app.core.NetworkMonitor;
import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;

import app.json.JsonConverter;

import com.dorsazo.player.base.app.AppContext;

import androidx.annotation.Keep;

@Keep
public class ChannelClient {
    private static final String TAG = "ChannelClient";

    /**
     * State codes run from 1 to 5 in the order a connection progresses; stateToString maps any
     * other value to "unknow-" plus the number, e.g. 7 gives "unknow-7".
     */
    public static final int STATE_STOP = 1;
    public static final int STATE_WAIT_NETWORK = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_READY = 5;

    /**
     * Delay in milliseconds before reconnecting after a retryable disconnect: 10 * 1000 = 10000,
     * i.e. ten seconds.
     */
    private static final int RETRY_DELAY = 10 * 1000;

    public static String stateToString(int state) {
        switch (state) {
        case STATE_STOP:
            return "stop";
        case STATE_WAIT_NETWORK:
            return "wait-network";
        case STATE_CONNECTING:
            return "connecting";
        case STATE_CONNECTED:
            return "connected";
        case STATE_READY:
            return "ready";
        default:
            return "unknow-" + state;
        }
    }

    /**
     * Maps message ids to JSON converters; used both to encode outgoing messages and to decode
     * incoming packets in the wire listener.
     */
    private final MessageRouter mPacketConvert = new MessageRouter("channel");
    private final NetworkMonitor mNetworkChangeHelper;
    /**
     * Executor of the thread that built the client; reconnect tasks are posted here, so build the
     * client on the thread whose loop should run retries.
     */
    private final TaskExecutor mCreateLoop;
    private final long mClientVersion;

    private int mState = STATE_STOP;
    /**
     * Null whenever no wire exists; connectIfNeed treats null as the cue to create one, and
     * sendMsgToServer drops messages while it is null.
     */
    private Packets mSocketWire;
    private String mServerIp;
    private int mServerPort;
    private long mServerVersion;
    /**
     * Pending delayed reconnect, or null; at most one is kept because wireDisconnected cancels any
     * earlier one before posting a new one.
     */
    private Task mRetryConnectTask;
    private ObserverList mClientListeners = new ObserverList();

    public ChannelClient(long clientVersion) {
        mClientVersion = clientVersion;
        mNetworkChangeHelper = NetworkMonitor.getInstance();
        mCreateLoop = TaskExecutor.current();

        // Hello and hello ack are registered here so the handshake can be decoded before any ids
        // added through registMsg.
        mPacketConvert.registerJson(1, MessageCodecs.helloConverter);
        mPacketConvert.registerJson(2, MessageCodecs.helloAckConverter);
    }

    public void addClientHandler(ClientHandler handler) {
        mClientListeners.add(handler);
    };

    /**
     * With no network it closes everything and waits for the network listener to call again; with
     * no address it closes everything and reports connecting; with a wire already present it does
     * nothing, so repeated network events never open a second wire; otherwise it opens a wire and
     * reports connecting, and connected follows from the wire listener. Because release first sets
     * stop, listeners see stop before the new state.
     */
    private void connectIfNeed() {
        if (!mNetworkChangeHelper.isConnected()) {
            release();
            setState(STATE_WAIT_NETWORK);
            return;
        }
        if (mServerIp == null) {
            release();
            setState(STATE_CONNECTING);
            return;
        }
        if (mSocketWire != null) {
            return;
        }

        mSocketWire = new Packets("channel", mServerIp, mServerPort, mWireListener, MessageCodecs.wireCodec);
        setState(STATE_CONNECTING);
    }

    public String getServerIp() {
        return mServerIp;
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public int getState() {
        return mState;
    }

    public boolean isReady() {
        return mState == STATE_READY;
    }

    public boolean isStoped() {
        return mState == STATE_STOP;
    }

    /**
     * Extra ids must be registered before setup stores a positive port; teardown does not clear
     * the port, so registration keeps throwing after that.
     */
    public void registMsg(int msgId, JsonConverter converter) {
        if (mServerPort > 0) {
            throw new IllegalAccessError("Must access before setup!");
        }
        mPacketConvert.registerJson(msgId, converter);
    }

    public void removeClientHandler(ClientHandler handler) {
        mClientListeners.remove(handler);
    }

    /**
     * A null message is logged and dropped. A hello ack moves connected to ready and records the
     * server version; in any other state it is ignored, so a second ack after ready changes
     * nothing.
     */
    private void newMsg(int msgId, Object msg) {
        if (msg == null) {
            Logger2.warnFormat("channel", "%s~ newMsg from server, null msg, type:%d", TAG, msgId);
            return;
        }

        switch (msgId) {
        case 2:
            if (mState == STATE_CONNECTED) {
                mServerVersion = ((MessageCodecs.MsgHelloAck)msg).serverVersion;
                setState(STATE_READY);
            }
            return;

        default:
            break;
        }

        // ClientHandler has no callbacks; any registered handler fails here.
        for (Object o : mClientListeners) {
            throw null;
        }
    }

    /**
     * Does not clear the address or remove the network listener, so a later network change can
     * reconnect; teardown does both.
     */
    private void release() {
        if (mSocketWire != null) {
            mSocketWire.disconnectSelf();
            mSocketWire = null;
        }
        if (mRetryConnectTask != null) {
            mRetryConnectTask.cancel();
            mRetryConnectTask = null;
        }
        setState(STATE_STOP);
    }

    /**
     * The message goes through the router's encoder onto the current wire; with no wire it is
     * logged and lost, not queued.
     */
    public void sendMsgToServer(int type, Object msg) {
        if (mSocketWire == null) {
            Logger2.warnFormat("channel", "%s~ sendMsgToServer ignored by socket wire not ready! type:%d, msg:%s", TAG, type, msg);
            return;
        }

        mSocketWire.send(mPacketConvert.encode(type, msg));
    }

    /**
     * The same address and port is a no-op, keeping an existing connection. A new address first
     * tears down the old connection, which removes the network listener, and then adds it back
     * once before connecting.
     */
    public void setup(String serverIp, int serverPort) {
        if (StringUtils.equalsSafe(serverIp, mServerIp) && serverPort == mServerPort) {
            return;
        }

        teardown();
        if (Logger2.isLoggable("channel", Log.DEBUG)) {
            Logger2.debugFormat("channel", "%s~ setup: %s:%d", TAG, serverIp, serverPort);
        }
        mServerIp = serverIp;
        mServerPort = serverPort;
        mNetworkChangeHelper.addListener(mNetworkListener);
        connectIfNeed();
    }

    /**
     * A transition to the current state is ignored, so nothing is logged for it.
     */
    private void setState(int state) {
        if (mState == state) {
            return;
        }
        if (Logger2.isLoggable("channel", Log.DEBUG)) {
            Logger2.debugFormat("channel", "%s~ state changed: %s -> %s", TAG, stateToString(mState), stateToString(state));
        }
        mState = state;
        // ClientHandler has no callbacks; any registered handler fails here.
        for (Object o : mClientListeners) {
            throw null;
        }
    }

    /**
     * Clearing the address and removing the network listener before release, which cancels any
     * retry, means nothing reconnects until setup is called again.
     */
    public void teardown() {
        if (Logger2.isLoggable("channel", Log.DEBUG)) {
            Logger2.debugFormat("channel", "%s~ teardown", TAG);
        }

        mServerIp = null;
        mNetworkChangeHelper.removeListener(mNetworkListener);
        release();
    }

    /**
     * First handshake step: the client is connected but not ready until the server answers this
     * hello with message id 2.
     */
    private void wireConnected() {
        setState(STATE_CONNECTED);
        sendMsgToServer(1, new MessageCodecs.MsgHello(mClientVersion, AppContext.getPackageName()));
    }

    /**
     * The wire is dropped first so connectIfNeed can open a new one. Any code other than 1, 2, 3
     * or 5 returns with the state unchanged and no retry. With no network the client stays
     * connecting and the network listener reconnects it; otherwise a retry is posted 10000 ms
     * later.
     */
    private void wireDisconnected(int code, String reason) {
        mSocketWire = null;
        switch (code) {
        case 1:
        case 2:
        case 3:
        case 5:
            break;
        default:
            return;
        }

        setState(STATE_CONNECTING);
        if (!mNetworkChangeHelper.isConnected()) {
            if (Logger2.isLoggable("channel", Log.DEBUG)) {
                Logger2.debugFormat("channel", "%s~ server disconnected, hold on by no network", TAG);
            }
            return;
        }

        if (Logger2.isLoggable("channel", Log.DEBUG)) {
            Logger2.debugFormat("channel", "%s~ server disconnected, retry after %dms", TAG, RETRY_DELAY);
        }
        if (mRetryConnectTask != null) {
            mRetryConnectTask.cancel();
        }
        mRetryConnectTask = TaskFactory.create(retryConnect, this).build();
        mCreateLoop.postTaskDelayed((ScheduledTask)mRetryConnectTask, RETRY_DELAY);
    }

    /**
     * Clears the finished task before reconnecting so a later release does not cancel a task that
     * already ran.
     */
    private void retryConnect() {
        mRetryConnectTask = null;
        connectIfNeed();
    }

    /**
     * Every network change, whether up or down, re-runs connectIfNeed, which either waits or opens
     * a wire.
     */
    private NetworkMonitor.NetworkChangeListener mNetworkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, String networkType, String wifiSSID) {
            connectIfNeed();
        }
    };

    /**
     * Routes wire events into this client: connect starts the handshake, errors go to
     * wireDisconnected, raw packets are decoded by the router, and decoded messages reach newMsg
     * with their packet id.
     */
    private Packets.Listener mWireListener = new Packets.Listener() {
        @Override
        public void onConnected(Packets wire) {
            wireConnected();
        }

        @Override
        public void onError(Packets wire, int code, String reason) {
            wireDisconnected(code, reason);
        }

        @Override
        public Object decodePacket(Packets wire, Packets.Packet packet) {
            return mPacketConvert.handle(packet);
        }

        @Override
        public void onReceive(Packets wire, Packets.Packet packet, Object msg) {
            newMsg(packet.id, msg);
        }
    };

    /**
     * Static task key that calls retryConnect on the client passed as the task tag;
     * wireDisconnected builds each retry with this client as that tag.
     */
    private static final ActionKey retryConnect = new ActionKey(ChannelClient.class, "retryConnect") {
        @Override
        public Object run(Object tag, EventArgs param) {
            ChannelClient that = (ChannelClient)tag;
            EmptyEventArgs args = (EmptyEventArgs)param;

            that.retryConnect();
            return null;
        }
    };

    public interface ClientHandler {
    }
}
