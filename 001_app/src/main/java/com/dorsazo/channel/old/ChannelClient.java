/*
 * Keeps a socket channel to a configured server and tracks its handshake through the five STATE_
 * constants. setup stores address and port, subscribes to network changes and calls connectIfNeed,
 * which opens a SocketWire. The wire listener then drives the rest: wireConnected sends Hello,
 * newMsg moves CONNECTED to READY on a HelloAck, and wireDisconnected schedules a retry on the
 * shared TaskExecutor. teardown clears the address and unsubscribes, and release closes the wire
 * and cancels any pending retry. Message types must be registered with their codecs before setup,
 * since registMsg refuses once a port is set.
 */
package com.dorsazo.channel.old;

import android.util.Log;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.ActionKey;
import app.download.TaskFactory;

import android.text.TextUtils;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import app.core.Logger2;
import app.core.ObserverList;
import app.core.NetworkMonitor;

import wire.MessageCodec;
import wire.MessageRegistry;
import wire.SocketWire;

import java.util.Iterator;

import com.dorsazo.player.base.app.AppContext;

import androidx.annotation.Keep;

@Keep
public class ChannelClient {
    private static final String TAG = "ChannelClient";
    private static final int RETRY_DELAY = 10000;

    public static final int STATE_STOP = 1;
    public static final int STATE_WAIT_NETWORK = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_READY = 5;

    private void connectIfNeed() {
        if (!mNetworkChangeHelper.isConnected() && !"0.0.0.0".equals(mServerIp) && !"127.0.0.1".equals(mServerIp)) {
            release();
            setState(STATE_WAIT_NETWORK);
            return;
        } else if (mServerIp == null) {
            release();
            setState(STATE_CONNECTING);
            return;
        }
        if (mSocketWire != null)
            return;
        mSocketWire = new SocketWire("channel",
                mServerIp, mServerPort, mWireListener, ChannelMessages.packetCodec);
        setState(STATE_CONNECTING);
    }

	/**
	 * Messages arrive already decoded; a HelloAck counts only while CONNECTED, so an ack in any
	 * other state is dropped and still returns before the listener loop.
	 */
	private void newMsg(int type, Object msg) {
		if (msg == null) {
			Logger2.warnFormat("channel", "%s~ newMsg from server, null msg, type:%d", TAG, type);
			return;
		}

		switch (type) {
			case ChannelMessages.MSG_TYPE_HELLO_ACK:
				if (mState == STATE_CONNECTED) {
					mServerVersion = ((ChannelMessages.HelloAck) msg).serverVersion;
					setState(STATE_READY);
				}
				return;
		}

		// ClientHandler declares no callbacks; a registered handler ends in a NullPointerException
		Iterator iterator = mClientListeners.iterator();
		if (iterator.hasNext()) {
			android.support.v4.media.session.b_2.a(iterator.next());
			throw null;
		}
	}

    /**
     * Always ends in STOP, so a caller such as connectIfNeed passes through STOP before setting
     * its own target state.
     */
    private void release() {
        if (mSocketWire != null) {
            mSocketWire.close();
            mSocketWire = null;
        }
        if (mRetryConnectTask != null) {
            mRetryConnectTask.cancel();
            mRetryConnectTask = null;
        }
        setState(STATE_STOP);
    }

	/**
	 * Clears the reference first so a later release or disconnect does not cancel a task that has
	 * already run.
	 */
	private void retryConnect() {
		mRetryConnectTask = null;
		connectIfNeed();
	}

	/**
	 * A repeated state is ignored, so nothing is logged for it.
	 */
	private void setState(int state) {
		if (mState == state)
			return;

		if (Logger2.isLoggable("channel", Log.DEBUG))
			Logger2.debugFormat("channel", "%s~ state changed: %s -> %s", TAG, stateToString(mState), stateToString(state));

		mState = state;
		// ClientHandler declares no callbacks; a registered handler ends in a NullPointerException
		Iterator iterator = mClientListeners.iterator();
		if (iterator.hasNext()) {
			android.support.v4.media.session.b_2.a(iterator.next());
			throw null;
		}
	}

    public static String stateToString(int state) {
        switch (state) {
            case STATE_STOP: return "stop";
            case STATE_WAIT_NETWORK: return "wait-network";
            case STATE_CONNECTING: return "connecting";
            case STATE_CONNECTED: return "connected";
            case STATE_READY: return "ready";
            default:return "unknow-" + state;
        }
    }

    /**
     * Hello carries mClientVersion and the app package name; the server's HelloAck is what newMsg
     * turns into READY.
     */
    private void wireConnected() {
        setState(STATE_CONNECTED);
        sendMsgToServer(ChannelMessages.MSG_TYPE_HELLO,
				new ChannelMessages.Hello(mClientVersion, AppContext.getPackageName()));
    }

    /**
     * The wire is dropped first so the next connectIfNeed builds a new one. Reasons 1, 2, 3 and 5
     * go to CONNECTING. With network up, retryConnect is scheduled after RETRY_DELAY (10000 ms)
     * and replaces any pending retry; without network the network listener reconnects instead. Any
     * other reason leaves the state as it was.
     */
    private void wireDisconnected(int reason, String desc) {
        mSocketWire = null;
        switch (reason) {
            case 1:
            case 2:
            case 3:
            case 5:
                setState(STATE_CONNECTING);
                if (mNetworkChangeHelper.isConnected()) {
                    if (Logger2.isLoggable("channel", Log.DEBUG))
                        Logger2.debugFormat("channel", "%s~ server disconnected, retry after %dms", TAG, RETRY_DELAY);
                    if (mRetryConnectTask != null)
                        mRetryConnectTask.cancel();
                    mRetryConnectTask = TaskFactory.createDelayedTask(retryConnect, this);
                    mCreateLoop.schedule((DelayedTask) mRetryConnectTask, RETRY_DELAY);
                } else {
                    if (Logger2.isLoggable("channel", Log.DEBUG))
                        Logger2.debugFormat("channel", "%s~ server disconnected, hold on by no network", TAG);
                }
                break;
        }
    }

	/**
	 * Static key; TaskFactory.createDelayedTask binds it to the client, which arrives here as
	 * receiver.
	 */
	private static final ActionKey retryConnect = new ActionKey(ChannelClient.class, "retryConnect") {
		@Override
		public Object invoke(Object receiver, EventArgs arg) {
			return handle((ChannelClient)receiver, (EmptyEventArgs)arg);
		}
		public Void handle(ChannelClient receiver, EmptyEventArgs arg) {
			receiver.retryConnect();
			return null;
		}
	};

    private final long mClientVersion;
    private final NetworkMonitor mNetworkChangeHelper;
    private final TaskExecutor mCreateLoop;
    private final MessageRegistry mPacketConvert = new MessageRegistry();
    private String mServerIp;
    private int mServerPort;
    private long mServerVersion;
    private int mState = STATE_STOP;
	private Task mRetryConnectTask;
    private SocketWire mSocketWire;
    private ObserverList mClientListeners = new ObserverList();

    /**
     * Every network change, up or down, re-evaluates the connection through connectIfNeed.
     */
    private NetworkMonitor.NetworkChangeListener mNetworkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connected, String type, String subType) {
            connectIfNeed();
        }
    };

    private SocketWire.Listener mWireListener = new SocketWire.Listener() {
        @Override
        public void onDisconnected(SocketWire wire, int reason, String desc) {
            wireDisconnected(reason, desc);
        }

        @Override
        public void onPacketReceived(SocketWire wire, SocketWire.Packet packet) {
            mPacketConvert.handle(packet);
        }

        @Override
        public void onMessage(SocketWire wire, SocketWire.Packet packet) {
            newMsg(packet.type, packet.body);
        }

        @Override
        public void onConnected(SocketWire wire) {
            wireConnected();
        }
    };

    /**
     * Only Hello and HelloAck codecs are registered here; further types come through registMsg.
     */
    public ChannelClient(long version) {
        mClientVersion = version;
        mNetworkChangeHelper = NetworkMonitor.getInstance();
        mCreateLoop = TaskExecutor.getInstance();

        mPacketConvert.register(ChannelMessages.MSG_TYPE_HELLO, ChannelMessages.helloConverter);
        mPacketConvert.register(ChannelMessages.MSG_TYPE_HELLO_ACK, ChannelMessages.helloAckConverter);
    }

    public void addClientHandler(ClientHandler handler) {
        mClientListeners.add(handler);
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
     * Throws IllegalAccessError once setup has stored a positive port. teardown does not reset
     * mServerPort, so registration stays closed after the first such setup.
     */
    public <T> void registMsg(int type, MessageCodec converter) {
        if (mServerPort > 0)
            throw new IllegalAccessError("Must access before setup!");
        mPacketConvert.register(type, converter);
    }

    public void removeClientHandler(ClientHandler handler) {
        mClientListeners.remove(handler);
    }

    /**
     * With no wire it only logs a warning, so messages sent while waiting for network or after
     * teardown are lost. Packets go out with kind 4, which PacketFormatter prints as type-body.
     */
    public void sendMsgToServer(int msgType, Object msgObject) {
        final SocketWire sw = mSocketWire;
        if (sw == null)  {
            Logger2.warnFormat("channel", "%s~ sendMsgToServer ignored by socket wire not ready! type:%d, msg:%s", TAG, msgType, msgObject);
            return;
        }
        SocketWire.Packet packet = SocketWire.Packet.create((byte) 4, msgType);
		packet.setBody(msgObject);
		mSocketWire.send(packet);
    }

    /**
     * The same ip and port is a no-op, and TextUtils.equals counts two nulls as equal. Otherwise
     * the old connection is fully torn down before the new address is stored, so a change of port
     * alone also reconnects.
     */
    public void setup(String ip, int port) {
		if (TextUtils.equals(ip, mServerIp)) {
			if (port == mServerPort) {
                return;
			}
		}

		teardown();

		if (Logger2.isLoggable("channel", Log.DEBUG))
            Logger2.debugFormat("channel", "%s~ setup: %s:%d", TAG, ip, port);

        mServerIp = ip;
        mServerPort = port;
        mNetworkChangeHelper.registerListener(mNetworkListener);
        connectIfNeed();
    }

    /**
     * Nulling mServerIp also makes a later setup with the previous address count as a change.
     */
    public void teardown() {
        if (Logger2.isLoggable("channel", Log.DEBUG))
            Logger2.debugFormat("channel", "%s~ teardown", TAG);
        mServerIp = null;
        mNetworkChangeHelper.unregisterListener(mNetworkListener);
        release();
    }

    public interface ClientHandler {
    }
}
