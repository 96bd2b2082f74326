/*
 * Keeps one shared ASocket that runs as a UDP client or a UDP server and exchanges UDPCmdData with
 * peers as JSON text. Received bytes, outgoing commands and restart requests are all posted to one
 * background HandlerThread, so decoding, writing and restarts happen one at a time on that thread.
 * Network changes start or close the socket, and socket exceptions schedule a restart after five
 * seconds, unless stopUdp has set mStopped. Registered UdpSocketListeners are told when the socket
 * starts and get each decoded command. A start method must run first; until then sendUdpMulticast
 * does nothing.
 */
package com.dorsazo.udplib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.core.Logger2;
import app.core.NetworkMonitor;

import com.google.gson.Gson;
import com.dorsazo.udplib.bean.UDPCmdData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpManager {
    /**
     * Volatile so the unlocked check in get() sees a fully built instance.
     */
    private static volatile UdpManager instance;
    private final String TAG = "UdpManager";
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private Gson mGson = new Gson();
    /**
     * Static and created only by the first start call, so whichever of startUdpClient or
     * startUdpServer runs first fixes the role for the life of the process; the other start method
     * then reuses that socket.
     */
    private static ASocket aSocket;
    // the broadcast address and ports of the live link; settings can point them elsewhere (e.g. loopback)
    private String UDP_ADDRESS = SystemProperties.get("persist.sys.udp_live_address", "255.255.255.255");
    /**
     * The client and server constructors get these two ports in swapped order, so each side is
     * given the other's port pair reversed.
     */
    private final int UDP_SERVER_PORT = SystemProperties.getInt("persist.sys.udp_live_server_port", 34348);
    private final int UDP_CLIENT_PORT = SystemProperties.getInt("persist.sys.udp_live_client_port", 34347);
    private static final int WHAT_RECEIVE = 17;
    private static final int WHAT_SEND = 18;
    private static final int WHAT_EX = 19;
    /**
     * Started in the constructor, which get() runs only once; a second start() on a HandlerThread
     * would throw.
     */
    private static final HandlerThread handlerThread = new HandlerThread("ASocket");
    private static Handler mHandler;
    private volatile boolean mStopped;

    public static UdpManager get() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (UdpManager.class) {
                if (instance == null) {
                    instance = new UdpManager();
                }
            }
            return instance;
        }
    }

    private UdpManager() {
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), callback);
        mNetwork.addListener(mNetworkListener);
    }

    /**
     * Ignores events before any start method or after stopUdp. On reconnect it leaves an already
     * connected socket alone; on loss it closes the socket.
     */
    private final NetworkMonitor.NetworkChangeListener mNetworkListener = (connected, type, extra) -> {
        if (aSocket == null || mStopped) {
            return;
        }
        if (connected) {
            if (aSocket.isConnected()) {
                return;
            }
            aSocket.start();
        } else {
            aSocket.close();
        }
    };


    /**
     * 添加Udp Socket状态监听器
     */
    public void addUdpSocketListener(UdpSocketListener listener) {
        listenerList.add(listener);
    }

    /**
     * 移除Udp Socket状态监听器
     */
    public void removeUdpSocketListener(UdpSocketListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Runs every queued step on the ASocket thread.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RECEIVE:
                    byte[] data = (byte[]) msg.obj;
                    socketReceive(data);
                    break;
                case WHAT_SEND:
                    UDPCmdData cmdData = (UDPCmdData) msg.obj;
                    socketWrite(cmdData);
                    break;
                // Rebuilds the socket with close() then start(), skipped when stopUdp has been
                // called since the restart was queued.
                case WHAT_EX:
                    if (aSocket != null && !mStopped) {
                        aSocket.close();
                        aSocket.start();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    ISocket.OnSocketStateListener onSocketStateListener = new ISocket.OnSocketStateListener() {
        @Override
        public void onStarted() {
            Logger2.debug(TAG, " [ASocket] onStarted() ");
            socketStarted();
        }

        @Override
        public void onClosed() {
            Log.d(TAG, " [ASocket] onClosed()");
        }

        @Override
        public void onException(Exception e) {
            Logger2.debug(TAG, " [ASocket] onException() " + e.getMessage());
            // Restarts only while the network is up. If the network is down, mNetworkListener
            // starts the socket when it comes back.
            if (mNetwork.isConnected()) {
                // Removing pending restarts first collapses a burst of exceptions into one
                // restart, five seconds after the last one.
                mHandler.removeMessages(WHAT_EX);
                mHandler.sendEmptyMessageDelayed(WHAT_EX, 5 * 1000);
            }
        }
    };

    ISocket.OnMessageReceivedListener messageReceivedListener = new ISocket.OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(byte[] data) {
            LogUtils.d("UdpManager data: " + new String(data));
            // Hands the bytes to the handler thread so parsing and listener callbacks run there.
            mHandler.sendMessage(mHandler.obtainMessage(WHAT_RECEIVE, data));
        }
    };

    /**
     * Copy-on-write lets listeners be added or removed from any thread while a callback loop is
     * iterating.
     */
    private final List<UdpSocketListener> listenerList = new CopyOnWriteArrayList<>();

    private void receiveUdpMulticast(UDPCmdData data) {
        for (UdpSocketListener listener : listenerList) {
            listener.receiveUdpMulticast(data);
        }

    }

    private void socketReceive(byte[] data) {
        // Decoded with the platform default charset, while socketWrite encodes as UTF-8.
        String msg = new String(data);
        LogUtils.d("UdpManager Socket ReceiveMsg = " + msg);
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Malformed JSON is caught and logged, so one bad datagram does not stop the handler
        // thread.
        try {
            UDPCmdData cmdData = mGson.fromJson(msg, UDPCmdData.class);
            receiveUdpMulticast(cmdData);
        } catch (Exception e) {
            LogUtils.d("UdpManager socketReceive " + e.getMessage());
        }
    }

    private void socketStarted() {
        for (UdpSocketListener listener : listenerList) {
            listener.socketStarted();
        }
    }

    private void socketWrite(UDPCmdData data) {
        if (aSocket != null) {
            String content = mGson.toJson(data);
            LogUtils.d("UdpManager socketWrite: msg = " + content);
            aSocket.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Dropped silently if no start method has run. Otherwise it is queued whether or not the
     * socket is connected at that moment.
     */
    public void sendUdpMulticast(UDPCmdData data) {
        if (aSocket != null) {
            LogUtils.e("UdpManager sendUdpMulticast: aSocket.isConnected() = " + aSocket.isStart());
            mHandler.sendMessage(mHandler.obtainMessage(WHAT_SEND, data));
        }
    }

    public void startUdpClient() {
        // Clearing the flag lets network changes and exception restarts act on the socket again.
        mStopped = false;
        if (aSocket == null) {
            UDPClient client = new UDPClient(UDP_ADDRESS, UDP_SERVER_PORT, UDP_CLIENT_PORT);
            aSocket = new ASocket(client);
        }
        // An already connected socket keeps the listeners it had and is not started again.
        if (aSocket.isConnected()) {
            return;
        }
        aSocket.setOnMessageReceivedListener(messageReceivedListener);
        aSocket.setOnSocketStateListener(onSocketStateListener);
        aSocket.start();
    }

    public void startUdpServer() {
        mStopped = false;
        if (aSocket == null) {
            UDPServer server = new UDPServer(UDP_ADDRESS, UDP_CLIENT_PORT, UDP_SERVER_PORT);
            aSocket = new ASocket(server);
        }
        if (aSocket.isConnected()) {
            return;
        }
        aSocket.setOnMessageReceivedListener(messageReceivedListener);
        aSocket.setOnSocketStateListener(onSocketStateListener);
        aSocket.start();
    }

    public void stopUdp() {
        // The flag is set before removing pending restarts, so a restart already running checks it
        // and skips. The socket object is kept for a later start call.
        mStopped = true;
        mHandler.removeMessages(WHAT_EX);
        if (aSocket != null) {
            aSocket.close();
        }
    }


    /**
     * UDP Socket 状态监听器
     */
    public interface UdpSocketListener {
        void socketStarted();

        void receiveUdpMulticast(UDPCmdData data);
    }
}
