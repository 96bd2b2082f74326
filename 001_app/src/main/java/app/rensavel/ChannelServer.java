/*
 * Runs the host side of a screen group: it accepts TCP sockets on LINK_PORT and lets each send a
 * type-1 hello within three seconds. A hello is accepted only if its screenId belongs to one of
 * the peers given to startChannel, and the socket is then bound to that peer's ClientInfo2.
 * startChannel fills the peer tables and calls setupServer, which waits for a network, starts the
 * accepter and time sync, and reaches STARTED when the accepter reports ready. Each client state
 * change is passed to the ClientListener and rechecks whether every client is time-synced, which
 * turns the resolver's broadcast on or off. stopChannel undoes all of this.
 */
package app.rensavel;

import app.screen.net.PacketHandler;
import app.screen.net.SocketAccepter;
import wire.Packets;
import com.dorsazo.player.base.app.AppContext;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;
import api.mockscreen.ChannelServerResolver;
import app.core.Logger2;
import app.core.NetworkMonitor;
import app.ntp.TimeSyncService;
import torralix.TorralixPlayList;
import util.NetworkUtils;
import util.NetworkUtils.LinkInfo;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ChannelServer {
    /**
     * Task method bound once per accepted socket in onNewSocket, with the ClientSession as its
     * data; if it is not cancelled before the delay ends, it calls releasePending and the
     * unregistered socket is closed.
     */
    private static final AsyncMethod registTimeoutField = new AsyncMethod(ChannelServer.class, "didWaitRegistTimeout") {
        @Override
        public Object invoke(Object thiz, EventArgs _args) {
            return onTimeout((ChannelServer) thiz, (DataEventArgs) _args);
        }

        public Void onTimeout(ChannelServer thiz, DataEventArgs args) {
            thiz.releasePending((ClientSession) args.data);
            return null;
        }
    };

    /**
     * Mirrors whether state equals STATE_STARTED; it is kept separately so that setState calls the
     * listener only when this boolean flips.
     */
    private boolean started;
    /**
     * Random value sent to each client in MsgSyncState when it registers; it is drawn again in
     * both startChannel and stopChannel.
     */
    private int token;
    private long sessionId;
    private long localId;
    private String broadcastTag;
    /**
     * Layouts from startChannel; isSameSession compares against them and stopChannel clears them.
     */
    private final List<TorralixPlayList.ScreenLayout> peers = new ArrayList<>();
    /**
     * Lookup by screenId, used to accept a hello only from an expected screen.
     */
    private final LongSparseArray<ChannelManager.ClientInfo2> clientsById = new LongSparseArray<>();
    private final List<ChannelManager.ClientInfo2> clientList = new ArrayList<>();
    /**
     * Registered connections mapped to their client; the local screen has no connection and sits
     * under the null key.
     */
    private final HashMap<Object, ChannelManager.ClientInfo2> clientsByKey = new HashMap<>();
    /**
     * Sockets that are accepted but not yet registered, each with the session that holds its
     * timeout.
     */
    private final HashMap<Packets, ClientSession> pendingConnections = new HashMap<>();
    private final PacketHandler sender;
    private final ClientListener listener;
    private final ChannelServerResolver broadcaster;
    private int state = STATE_STOP;
    private ChannelManager.ClientInfo2 localClient;
    private final TimeSyncService timeSync;
    private final SocketAccepter socketServer;
    private final NetworkMonitor networkMonitor;
    private final TaskExecutor taskRunner;

    /**
     * Nothing starts here; sockets are accepted only after startChannel calls setupServer.
     */
    public ChannelServer(ClientListener listener, PacketHandler sender) {
        this.listener = listener;
        this.sender = sender;
        this.broadcaster = new ChannelServerResolver(emptyListener);
        this.timeSync = new TimeSyncService();
        this.socketServer = new SocketAccepter(TAG, "ChannelServer");
        this.networkMonitor = NetworkMonitor.getInstance();
        this.taskRunner = TaskExecutor.getInstance();
    }

    /**
     * Every transition is logged, but onServerStateChanged fires only when entering or leaving
     * STATE_STARTED: STARTING to WAIT_NETWORK changes state silently, and STARTING to STARTED
     * reports true.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ state changed: %s -> %s",
                    "ChannelServer", stateName(state), stateName(newState));
        }
        state = newState;
        final boolean started2 = (newState == STATE_STARTED);
        if (started2 == started) return;
        started = started2;
        listener.onServerStateChanged(started2);
    }

    /**
     * Called from startChannel and on every network change. While STARTED or STARTING a repeated
     * event returns early, so the accepter is not restarted; with no network the accepter and time
     * sync are torn down and the state parks in WAIT_NETWORK until the next change.
     */
    private void setupServer() {
        if (networkMonitor.isConnected()) {
            if (state == STATE_STARTED || state == STATE_STARTING) return;
            socketServer.start(LINK_PORT, socketListener);
            timeSync.start(netListener);
            // If the local client's ip was read while the link was unknown, it is read again now
            // that the network is up.
            if (localClient != null && TextUtils.equals(localClient.ip, LinkInfo.UNKNOWN.ip)) {
                refreshLocalClient();
            }
            // STARTED is set later by onServerReady, once the accepter reports state 3.
            setState(STATE_STARTING);
        } else {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG, "%s~ setupServer hold on by no network", "ChannelServer");
            }
            socketServer.teardown();
            timeSync.stop();
            setState(STATE_WAIT_NETWORK);
        }
    }

    /**
     * Any value outside the four constants gives "unknow-" plus the number; for example, 7 gives
     * "unknow-7".
     */
    public static String stateName(int state) {
        switch (state) {
            case STATE_STOP:
                return "stop";
            case STATE_STARTING:
                return "starting";
            case STATE_STARTED:
                return "started";
            case STATE_WAIT_NETWORK:
                return "wait-network";
        }
        return "unknow-" + state;
    }

    /**
     * Registration window for a newly accepted socket: 3 * 1000 = 3000 ms.
     */
    private static final long TIMEOUT_REGIST = 3 * 1000L;
    public static final int STATE_STOP = 1;
    public static final int STATE_STARTING = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_WAIT_NETWORK = 4;

    // 有新的 socket 连进来，设置一个定时器.
    // 规定的时间内必须收到注册消息，否则认为客户端不合法.
    private void onNewSocket(Socket socket) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ new client socket:%s", "ChannelServer", socket);
        }
        // Each socket gets its own Packets wire, but all of them share serverCallback, so every
        // connection reports into onClientMessage and is told apart by its wire.
        final Packets wire = new Packets(TAG, socket, serverCallback, ChannelManager.wireOptions);
        final ClientSession session = new ClientSession(wire);
        pendingConnections.put(wire, session);
        // The task is stored on the session so that a good hello can cancel it; otherwise
        // releasePending runs after TIMEOUT_REGIST.
        final ScheduledTask timeoutTask = (ScheduledTask) (session.timeoutTask =
                TaskFactory.bind(registTimeoutField, ChannelServer.this, session).build());
        taskRunner.postDelayed(timeoutTask, TIMEOUT_REGIST);
    }

    /**
     * Per-socket record kept while the socket waits to register; remoteAddress is read once, at
     * construction.
     */
    private static class ClientSession {
        public final Packets connection;
        public final String remoteAddress;

        /**
         * The field is cleared after cancelling, so a second call does nothing.
         */
        public void cancelTimeout() {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        private ClientSession(Packets connection) {
            this.connection = connection;
            this.remoteAddress = connection.getHost();
        }

        Task timeoutTask;
    }

    /**
     * Only registered wires are found in clientsByKey, so connect events from pending sockets are
     * ignored.
     */
    private void onSocketConnected(Packets wire) {
        final ChannelManager.ClientInfo2 clientInfo = clientsByKey.get(wire);
        if (clientInfo == null) return;
        markClientState(clientInfo, 2);
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ client[%s] connected!", "ChannelServer", clientInfo.ip);
        }
    }

    /**
     * A wire that fails before registering is not in clientsByKey and stays in pendingConnections
     * until its timeout releases it. A registered one is unmapped first and its client is set to
     * state 1, with the close-code text and the message joined by "/".
     */
    private void onSocketDisconnected(Packets wire, int state, String message) {
        final ChannelManager.ClientInfo2 clientInfo = clientsByKey.remove(wire);
        if (clientInfo == null) return;
        updateClientState(clientInfo, 1, Packets.describeCloseCode(state) + "/" + message);
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ client[%s] disconnected!", "ChannelServer", clientInfo.ip);
        }
    }

    /**
     * Adapts the Packets callbacks to this server's methods; onError is handled as a disconnect.
     */
    private class ClientListener2 implements Packets.Listener {
        @Override
        public void onConnected(Packets wire) {
            onSocketConnected(wire);
        }

        @Override
        public void onError(Packets wire, int errorType, String error) {
            onSocketDisconnected(wire, errorType, error);
        }

        @Override
        public Object decodePacket(Packets socket, Packets.Packet message) {
            // The PacketHandler decodes the message body; the result comes back in onReceive.
            return sender.handle(message);
        }

        @Override
        public void onReceive(Packets wire, Packets.Packet message, Object payload) {
            onClientMessage(wire, message.id, payload);
        }
    }

    /**
     * Runs from the registration timeout: it closes the socket and forgets its session.
     */
    private void releasePending(ClientSession session) {
        session.connection.disconnectSelf();
        pendingConnections.remove(session.connection);
    }

    private static final String TAG = "torralix";

    // 有未完成时间同步的客户端时持续广播，否则停止广播
    private void checkAllClientsOnline() {
        boolean allClientOnline = true;
        // The loop stops at the first entry that is not in state 4. Every entry, the local one
        // included, must reach 4 before broadcasting stops, and an empty list also stops it.
        for (ChannelManager.ClientInfo2 entry : clientList) {
            // 4: time synced
            if (entry.state == 4) continue;
            allClientOnline = false;
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG, "%-15s~ not all client online, start broadcast self", "ChannelServer");
            }
            broadcaster.startBroadcasting(sessionId, broadcastTag);
            break;
        }
        if (allClientOnline) {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG, "%s~ all client online, stop broadcast", "ChannelServer");
            }
            broadcaster.stop();
        }
    }

    // The group link port; a run on one machine (the tests) points it elsewhere with -Dtorralix.link.port.
    private static final int LINK_PORT = Integer.getInteger("torralix.link.port", 2334);

    /**
     * The resolver is only asked to start or stop broadcasting, so its payload and message
     * callbacks do nothing.
     */
    private final ChannelServerResolver.Listener emptyListener = new ChannelServerResolver.Listener() {
        @Override
        public void onPayload(String payload) {

        }

        @Override
        public void onMessage(String message) {

        }
    };

    /**
     * Time sync results are discarded here; a client's sync status arrives instead as a type-3
     * message.
     */
    private final TimeSyncService.Callback netListener = (ret, errorCode) -> ignoreCallback(ret, errorCode);

    private static void ignoreCallback(int ret, int errCode) {
    }

    /**
     * Added in startChannel and removed in stopChannel; every change reruns setupServer, whatever
     * its arguments.
     */
    private final NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connected, String link, String linkInfo) {
            setupServer();
        }
    };

    /**
     * Callbacks to the owner; the client callbacks are not made while state is STATE_STOP.
     */
    public interface ClientListener {
        void onServerStateChanged(boolean started);

        void onClientStateChanged(ChannelManager.ClientInfo2 client, String message);

        void onClientMessageReceived(ChannelManager.ClientInfo2 client, int type, Object msg);
    }

    private final Packets.Listener serverCallback = new ClientListener2();

    /**
     * A null payload is dropped before any lookup. A pending socket may send only type 1; any
     * other type is logged and dropped, and the socket stays pending until its timeout.
     */
    private void onClientMessage(Packets wire, int type, Object msg) {
        if (msg == null) {
            Logger2.warnFormat(TAG, "%s~ newClientMsg[%s], null msg, type:%d", "ChannelServer", wire.getHost(), type);
            return;
        }

        final ClientSession session = pendingConnections.get(wire);
        final String remoteAddress = wire.getHost();
        if (session != null) {
            // 1: register
            if (type == 1) {
                final ChannelManager.MsgHello hello = (ChannelManager.MsgHello) msg;
                // A screenId that no peer declared gets the socket closed and unmapped at once,
                // without waiting for the timeout.
                final ChannelManager.ClientInfo2 newClient = clientsById.get(hello.screenId);
                if (newClient == null) {
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.debugFormat(TAG, "%s~ client[%s] not excepted:%s, disconnect!",
                                "ChannelServer", remoteAddress, hello.screenId);
                    }
                    wire.disconnectSelf();
                    pendingConnections.remove(wire);
                    return;
                }
                clientsByKey.put(wire, newClient);
                pendingConnections.remove(wire);
                // Regist ok
                newClient.ip = remoteAddress;
                // When a screen reconnects, the old wire is unmapped before it is closed, so its
                // disconnect callback finds nothing and does not set the client back to state 1.
                final Packets oldWire = newClient.socketWire;
                if (oldWire != null) {
                    clientsByKey.remove(oldWire);
                    oldWire.disconnectSelf();
                    Logger2.debugFormat(TAG, "%s old client[%s:%d](%d) replace by new client[%s:%d]", "ChannelServer",
                            oldWire.getHost(), oldWire.getPort(),
                            hello.screenId, wire.getHost(), wire.getPort());
                }
                newClient.socketWire = wire;
                // frameRate takes the hello's networkPrefix and falls back to this host's prefix
                // length when that is 0; an empty networkType becomes "unknow".
                newClient.frameRate = hello.networkPrefix;
                newClient.networkTypeName = hello.networkType;
                if (hello.networkPrefix == 0 || TextUtils.isEmpty(hello.networkType)) {
                    // if no info use local
                    LinkInfo info = NetworkUtils.getLinkInfo(AppContext.get());
                    if (newClient.frameRate == 0)
                        newClient.frameRate = info.prefixLength;
                    if (TextUtils.isEmpty(newClient.networkTypeName))
                        newClient.networkTypeName = "unknow";
                }
                session.cancelTimeout();
                markClientState(newClient, 3);
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.debugFormat(TAG, "%s~ client[%s] register with screenId:%s",
                            "ChannelServer", newClient.ip, newClient.screenId);
                }
                // The reply, message type 2, carries the current token and the client's layout
                // index.
                sendMsgToClient(newClient, 2,
                        new ChannelManager.MsgSyncState(token, newClient.screenLayout.index));
            } else {
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.debugFormat(TAG, "%s~ client[%s] not excepted msg before regist:%s",
                            "ChannelServer", remoteAddress, msg);
                }
            }
        } else {
            // After registration, the wire is looked up in clientsByKey; messages from a wire that
            // was replaced or has disconnected are dropped here.
            final ChannelManager.ClientInfo2 newClient = clientsByKey.get(wire);
            if (newClient == null) return;
            switch (type) {
                case 3: {
                    final ChannelManager.MsgReportTimeSync report = (ChannelManager.MsgReportTimeSync) msg;
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.debugFormat(TAG, "%s~ client[%s] time synced, accuracy:%d",
                                "ChannelServer", remoteAddress, report.accuracy);
                    }
                    // Moving to state 4 reruns checkAllClientsOnline, which may stop the
                    // broadcast.
                    markClientState(newClient, 4);
                } break;
                case 4: {
                    ChannelManager.MsgPlayState report = (ChannelManager.MsgPlayState) msg;
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.debugFormat(TAG, "%s~ client[%s] play state changed, playStart:%b",
                                "ChannelServer", remoteAddress, report.playStart);
                    }
                    newClient.startPlay = report.playStart;
                    // A play state change updates startPlay and is reported with a null message,
                    // without changing the client state.
                    if (state != STATE_STOP) listener.onClientStateChanged(newClient, null);
                } break;
                default: {
                    if (state != STATE_STOP) listener.onClientMessageReceived(newClient, type, msg);
                    break;
                }
            }
        }
    }

    /**
     * peers and the maps are appended to, not replaced, so calling again without stopChannel keeps
     * the old entries. Returns the entry whose screenId equals localId, or null if no layout
     * matches; that entry gets this host's link info and the null key.
     */
    public ChannelManager.ClientInfo2 startChannel(long localId, long sessionId,
                                                   String broadcastTag,
                                                   List<TorralixPlayList.ScreenLayout> peers) {
        this.localId = localId;
        this.sessionId = sessionId;
        this.broadcastTag = broadcastTag;
        // Seeded from uptime; drawn again in stopChannel, so each channel start sends a new value.
        token = new Random(SystemClock.elapsedRealtime()).nextInt();
        this.peers.addAll(peers);
        networkMonitor.addListener(networkListener);
        ChannelManager.ClientInfo2 localInfo = null;
        for (TorralixPlayList.ScreenLayout layout : peers) {
            final ChannelManager.ClientInfo2 newClient = new ChannelManager.ClientInfo2(layout, layout.screenId, localId  == layout.screenId);
            clientsById.put(newClient.screenId, newClient);
            clientList.add(newClient);
            if (localId == layout.screenId) {
                LinkInfo info = NetworkUtils.getLinkInfo(AppContext.get());
                newClient.ip = info.ip;
                newClient.frameRate = info.prefixLength;
                newClient.networkTypeName = info.name;
                clientsByKey.put(null, newClient);
                localInfo = newClient;
            }
        }
        setupServer();
        return this.localClient = localInfo;
    }

    /**
     * setState(STATE_STOP) runs before the connections are closed, so the client state changes
     * they cause are not reported to the listener.
     */
    public void stopChannel() {
        broadcaster.stop();
        timeSync.stop();
        socketServer.teardown();
        networkMonitor.removeListener(networkListener);
        peers.clear();
        clientsById.clear();
        clientList.clear();
        token = new Random(SystemClock.elapsedRealtime()).nextInt();
        setState(STATE_STOP);
        for (ClientSession session : pendingConnections.values()) {
            session.connection.disconnectSelf();
            session.cancelTimeout();
        }
        pendingConnections.clear();
        // A fresh iterator is taken on each pass because the disconnect callback may change the
        // map mid-loop; the local entry has no wire and is simply removed.
        while (!clientsByKey.isEmpty()) {
            final int total = clientsByKey.size();
            final Iterator<ChannelManager.ClientInfo2> itor = clientsByKey.values().iterator();
            final ChannelManager.ClientInfo2 clientInfo = itor.next();
            if (clientInfo.local) {
                itor.remove();
                continue;
            }
            // closing the wire may already have removed the entry
            clientInfo.socketWire.disconnectSelf();
            // An unchanged size means the callback did not remove this entry, so the iterator
            // removes it and the map still shrinks on this pass.
            if (clientsByKey.size() == total && total > 0) {
                itor.remove();
            }
        }
        clientsByKey.clear();
        sessionId = 0;
        broadcastTag = null;
    }

    public ChannelManager.ClientInfo2 getClientById(long id) {
        return clientsById.get(id);
    }

    /**
     * Returns the live list, not a copy; stopChannel empties it.
     */
    public List<ChannelManager.ClientInfo2> getClients() {
        return clientList;
    }

    /**
     * Needs both an equal sessionId and a peer list equal element by element in the same order.
     */
    public boolean isSameSession(long sessionId, List<TorralixPlayList.ScreenLayout> nodes) {
        return this.sessionId == sessionId && peers.equals(nodes);
    }

    /**
     * True only in STATE_STARTED; STARTING and WAIT_NETWORK are neither started nor stopped.
     */
    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return state == STATE_STOP;
    }

    /**
     * The message is dropped with a warning unless the server is STARTED and the client has a
     * wire; otherwise the PacketHandler encodes the type and body into one packet.
     */
    public void sendMsgToClient(ChannelManager.ClientInfo2 client, int type, Object message) {
        if (state != STATE_STARTED) {
            if (Logger2.isLoggable(TAG, Log.WARN)) {
                Logger2.warnFormat(TAG, "%-15s~ can't send msg by state:%s",
                        "ChannelServer", stateName(state));
            }
            return;
        }
        if (client.socketWire == null) {
            Logger2.warnFormat(TAG, "%s~ sendMsgToClient ignored by socket wire not ready! " +
                            "client:%s type:%d, msg:%s", "ChannelServer",
                    client, type, message);
            return;
        }
        final Packets.Packet packet = sender.encode(type, message);
        client.socketWire.send(packet);
    }

    private void markClientState(ChannelManager.ClientInfo2 client, int state) {
        updateClientState(client, state, null);
    }

    // 更新状态和消息提示
    private void updateClientState(ChannelManager.ClientInfo2 client, int state, String moreInfo) {
        // Setting the current state again does nothing, so neither the listener nor the broadcast
        // check runs.
        if (client.state == state) return;
        client.state = state;
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ new client[%d] state: %s",
                    "ChannelServer", client.screenId, ChannelManager.ClientInfo2.stateName(state));
        }
        if (this.state != STATE_STOP) {
            listener.onClientStateChanged(client, moreInfo);
        }
        // Runs even while stopped; once stopChannel has emptied clientList, it stops the
        // broadcast.
        checkAllClientsOnline();
    }

    private final SocketAccepter.AccepterListener socketListener = new SocketAccepter.AccepterListener() {
        @Override
        public void onSocketAccepted(Socket socket, String ip, int port) {
            ChannelServer.this.onNewSocket(socket);
        }

        @Override
        public void onStateChanged(int state) {
            // 3: accepter started
            if (state == 3) {
                onServerReady();
            }
        }
    };

    // socketServer ready.
    private void onServerReady() {
        // Broadcasting starts here without a check; later client state changes decide through
        // checkAllClientsOnline whether it continues.
        broadcaster.startBroadcasting(sessionId, broadcastTag);
        if (localClient != null) {
            refreshLocalClient();
        }
        setState(STATE_STARTED);
    }

    // Reads the local client's link info again.
    private void refreshLocalClient() {
        // Both callers check that localClient is non-null first, because it is dereferenced here
        // without a check; the null-key entry is taken out and put back around the update.
        clientsByKey.remove(null);
        // ip地址被修改, 重新更新值
        ChannelManager.ClientInfo2 newLocalClient = localClient;
        LinkInfo info = NetworkUtils.getLinkInfo(AppContext.get());
        newLocalClient.ip = info.ip;
        newLocalClient.frameRate = info.prefixLength;
        newLocalClient.networkTypeName = info.name;
        clientsByKey.put(null, newLocalClient);
    }
}
