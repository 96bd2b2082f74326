/*
 * Picks one device on the local network as the server by UDP broadcast, then reports the chosen IP
 * to a ResolveListener. setup() on the owner loop takes a Wi-Fi multicast lock and creates a
 * receive executor and a send executor. startJoin() opens the socket on the receive executor,
 * which stays there reading packets and posting each parsed one back to the owner loop.
 * startResolving() then broadcasts WIS packets carrying a random card every 100 ms until a 5 s
 * timeout or an IAS packet settles the winner. runToken is swapped on setup and cleared on
 * teardown, so any task posted by an earlier run drops out.
 */
package app.cache3;

import android.util.Log;
import app.task.AsyncCallback;
import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventArgs2;
import app.task.EventHandler;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import app.core.IoUtils;
import app.core.Logger2;
import app.monitor.CommonUtils;
import app.screen.net.CommandRegistry;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Random;

public class MulticastResolver {
    /**
     * Executor that was current at construction; all fields besides runToken are touched only
     * here, and setup/teardown enforce it through assertOnLoop.
     */
    private final TaskExecutor      loop      = TaskExecutor.current();

    private static final int STATE_STOPED                = 1;
    /**
     * Read from a system property, falling back to 3334; the same port is used both to bind and to
     * send.
     */
    private static final int PORT = Integer.getInteger("cache3.resolver.port", 3334);
    private static final int STATE_JOINING_BROADCAST     = 2;
    private static final int STATE_JOINED_BROADCAST      = 3;
    private static final int STATE_SERVER_IP_RESOLVED    = 4;

    private final String          tag;
    private int                   state    = STATE_STOPED;

    /**
     * Volatile because receiveLoop reads it on the receive thread in its loop condition; teardown
     * nulls it so that loop and every queued task see a mismatch and stop.
     */
    private volatile Object       runToken;
    private TaskExecutor          receiveLoop;
    private MulticastSocket       multicastSocket;
    private TaskExecutor          sendLoop;
    private WifiManager.MulticastLock        multicastLock;

    private Task                  queryTask;

    private NetworkInterface      networkInterface;
    private String                localIp;

    /**
     * Highest card heard from another peer this round, or the winner's card once resolved; -1
     * means none yet.
     */
    private int                   bestCard;
    /**
     * This device's own card for the round; it is compared against peers' cards to decide who
     * wins.
     */
    private int                   nonce;

    private String                serverIp;
    private String                wisMessage;
    private String                iasMessage;
    private boolean               serverResolved;
    /**
     * Replaced by each startResolving, so send results belonging to an earlier round are ignored
     * in onSendResult.
     */
    private Object                sessionToken;

    /**
     * Runs on the receive executor and never returns while the socket is open, because receiveLoop
     * blocks there reading packets.
     */
    private static final AsyncCallback joinBroadcastCall    = new AsyncCallback(MulticastResolver.class, "joinBroadcast") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (ErrorArgs) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, ErrorArgs params) {
            resolver.receiveLoop(params.first, (NetworkInterface) params.second);
            return null;
        }

    };

    /**
     * Carries the join outcome (socket or IOException) from the receive executor back to the owner
     * loop.
     */
    private static final ReceiveEvent didJoinCall            = new ReceiveEvent(MulticastResolver.class, "didJoinBroadcast") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (ReceiveEventArgs) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, ReceiveEventArgs params) {
            resolver.onJoinResult(params.first, (MulticastSocket) params.second, (IOException) params.third);
            return null;
        }

    };

    /**
     * Fired on the owner loop 5 s after startResolving unless a resolution cancels it first.
     */
    private static final ActionKey resolveTimeoutCall        = new ActionKey(MulticastResolver.class, "didResolveServerTimeout") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (EmptyEventArgs) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, EmptyEventArgs params) {
            resolver.onResolveTimeout();
            return null;
        }

    };

    /**
     * Delivers one parsed cmd#card#ip#tag packet from the receive thread to the owner loop.
     */
    private static final EventHandler receiverServerInfoCall = new EventHandler(MulticastResolver.class, "didReceiverServerInfo") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (EventArgs2) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, EventArgs2 params) {
            resolver.onServerInfo(params.first, (String) params.second, (String) params.third,
                    EventUtils.toInt((Integer) params.fourth));
            return null;
        }

    };

    /**
     * Performs a broadcast send on the send executor so socket I/O never blocks the owner loop.
     */
    private static final EventHandler sendMsgCall            = new EventHandler(MulticastResolver.class, "sendMsg") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (EventArgs2) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, EventArgs2 params) {
            resolver.sendMessage(params.first, params.second, (MulticastSocket) params.third, (String) params.fourth);
            return null;
        }

    };

    /**
     * Reports a successful send back to the owner loop; failed sends post nothing.
     */
    private static final ReceiveEvent didSendMsgCall         = new ReceiveEvent(MulticastResolver.class, "didSendMsg") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((MulticastResolver) thisObject, (ReceiveEventArgs) args);
        }

        @SuppressWarnings("unused")
        public Void handle(MulticastResolver resolver, ReceiveEventArgs params) {
            resolver.onSendResult(params.first, params.second, (String) params.third);
            return null;
        }

    };

    public MulticastResolver(String tag) {
        this.tag = tag;
    }

    /**
     * Throws IllegalAccessError, not an exception subclass, when called from any executor other
     * than the constructing one.
     */
    private void assertOnLoop() {
        if (TaskExecutor.current() != loop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on " + loop + ", current is:"
                    + TaskExecutor.current());
        }
    }

    private void cancelQueryTask() {
        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }
    }

    private void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * A stale token means teardown or a new setup happened meanwhile, so the socket is closed here
     * instead of being kept. A failed join is retried at once with no delay; a success stores the
     * socket and starts a resolve round.
     */
    private void onJoinResult(Object token, MulticastSocket socket, IOException error) {
        if (token != runToken) {
            IoUtils.closeSocket(socket);
            return;
        }
        if (socket == null && error != null) {
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ join broadcast on port %d failed, caused by %s, try again!",
                        "resolver", PORT, error);
            }
            startJoin();
        } else if (socket != null && error == null) {
            multicastSocket = socket;
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ join broadcast on port %d succeed!", "resolver",
                        PORT);
            }
            setState(STATE_JOINED_BROADCAST);
            startResolving();
        }
    }

    /**
     * Packets whose IP equals localIp are this device's own broadcasts and are skipped. WIS while
     * this device has won gets an IAS reply, so a late peer learns the server; otherwise the
     * highest card is tracked. IAS resolves immediately unless already resolved with a card at
     * least as high, e.g. resolved at 500 ignores IAS card 300 but adopts IAS card 700.
     */
    private void onServerInfo(Object token, String cmd, String serverIp, int card) {
        if (token != runToken) {
            return;
        }
        if (Logger2.isLoggable("master", Log.DEBUG)) {
            Logger2.debugFormat("master", "%-15s~ didReceiverServerInfo, cmd:%s, ip:%s, card:%d", "resolver", cmd,
                    serverIp, card);
        }
        if (serverIp.equals(localIp)) {
            return;
        }
        if ("WIS".equals(cmd)) {
            if (serverResolved) {
                // Reply goes through the send executor with the current session token, so its
                // result is matched to this round.
                ScheduledTask task = TaskFactory.createTask(sendMsgCall, this, runToken, sessionToken, multicastSocket, iasMessage)
                        .build();
                sendLoop.post(task);
            } else {
                // Same card as ours: pick a new one so the two peers can be told apart
                if (card == nonce) {
                    refreshMessages();
                }
                // bestCard starts at -1 each round, so the first peer heard always becomes the
                // provisional candidate.
                if (card > bestCard) {
                    bestCard = card;
                    this.serverIp = serverIp;
                }
            }
        } else if ("IAS".equals(cmd)) {
            if (state == STATE_SERVER_IP_RESOLVED && bestCard >= card) {
                return;
            }
            onServerResolved(serverIp, card);
        }
    }

    /**
     * Clears timeoutTask first so onServerResolved's cancel does not cancel the task now running.
     * Example: own nonce 400, best peer card 900 picks the peer's IP; best peer card 200 picks
     * localIp.
     */
    private void onResolveTimeout() {
        timeoutTask = null;
        if (networkInterface == null) {
            return;
        }
        // The highest card seen wins; fall back to this device
        if (bestCard > nonce) {
            onServerResolved(serverIp, bestCard);
        } else {
            onServerResolved(localIp, nonce);
        }
    }

    /**
     * While joined, each successful WIS send schedules the next one 100 ms later and keeps it in
     * queryTask so resolution or teardown can cancel it. Since failed sends post nothing, an I/O
     * error ends this repetition.
     */
    private void onSendResult(Object token, Object tokenSession, String message) {
        if (token != runToken || TextUtils.isEmpty(message)) {
            return;
        }
        if (tokenSession != sessionToken) {
            return;
        }

        switch (state) {
        case STATE_JOINED_BROADCAST:
            if (message.startsWith("WIS")) {
                ScheduledTask task = TaskFactory.createTask(sendMsgCall, this, runToken, sessionToken, multicastSocket,
                        wisMessage).build();
                queryTask = task;
                sendLoop.postDelayed(task, 100L);
            }
            break;
        case STATE_SERVER_IP_RESOLVED:
            if (serverResolved && message.startsWith("IAS")) {
            }
            break;
        default:
            break;
        }
    }

    private InetAddress createBroadcastAddress(Context context) {

        InetAddress broadcastAddr = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            try {
                broadcastAddr = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
            }
            return broadcastAddr;
        }

        // Directed broadcast address of the current subnet, little-endian as DhcpInfo stores it
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Byte k takes bits 8k..8k+7, so the lowest byte becomes the first octet.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        try {
            broadcastAddr = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return broadcastAddr;
    }

    /**
     * Runs on the receive executor. It opens the socket, posts the join result, then loops
     * receiving until runToken changes. Teardown closing the socket makes receive throw, which
     * ends the loop through the catch below.
     */
    private void receiveLoop(Object token, NetworkInterface networkInterface) {
        if (token != runToken) {
            return;
        }
        MulticastSocket ms = null;
        try {
            InetAddress ia = createBroadcastAddress(AppContext.getApplication());
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ join broadcast %s:%d on %s", "resolver", ia.getHostName(),
                        PORT, networkInterface);
            }
            ms = new MulticastSocket(PORT);
            CommandRegistry.register(ms, MasterManager.class, 0);
            ms.setNetworkInterface(networkInterface);
            ms.setBroadcast(true);
            // Posted before the loop starts so the owner loop has the socket for sending while
            // this thread stays blocked in receive.
            loop.post(TaskFactory.createTask(didJoinCall, this, token, ms, null).build());
        } catch (IOException e) {
            IoUtils.closeSocket(ms);
            loop.post(TaskFactory.createTask(didJoinCall, this, token, null, e).build());
            return;
        }

        // Datagrams longer than 1024 bytes are truncated to the buffer by DatagramSocket; the
        // packet object is reused across receives.
        byte[] inBuf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(inBuf, inBuf.length);
        try {
            for (; token == runToken;) {
                ms.receive(packet);
                String data = new String(packet.getData(), 0, packet.getLength()).trim();
                if (TextUtils.isEmpty(data)) {
                    if (Logger2.isLoggable("master", Log.WARN)) {
                        Logger2.warnFormat("master", "%-15s~ receive empty packet!", "resolver");
                    }
                    continue;
                }
                // Message format: cmd#card#ip#tag
                String[] messages = data.split("#");
                // Anything not split into exactly four fields is ignored, including text whose
                // fields themselves contain '#'.
                if (messages.length != 4) {
                    continue;
                }
                String cmd = messages[0];
                int card = parseIntOrDefault(messages[1], -1);
                String serverIp = messages[2];
                String tag = messages[3];
                // -1 marks an unparsable card; a different tag belongs to another resolver group
                // sharing the port.
                if (card == -1 || !this.tag.equals(tag)) {
                    continue;
                }
                ScheduledTask task = TaskFactory.createTask(receiverServerInfoCall, this, token, cmd, serverIp, card)
                        .build();
                loop.post(task);
            }
        } catch (IOException e) {
            if (Logger2.isLoggable("master", Log.WARN)) {
                Logger2.warnFormat("master", "%-15s~ receive packet error:%s", "resolver", e);
            }
        }
    }

    /**
     * Returns the fallback for null-free non-numeric text; callers use -1 as the reject marker.
     */
    private static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Draws a new card from a clock-seeded Random and rebuilds both outgoing messages; localIp is
     * looked up once per run and reset only by teardown.
     */
    private void refreshMessages() {
        Random random = new Random(SystemClock.elapsedRealtime());
        nonce = Math.abs(random.nextInt());
        if (localIp == null) {
            localIp = CommonUtils.getIpv4Address(networkInterface);
        }
        wisMessage = String.format(Locale.CHINA, "%s#%d#%s#%s", "WIS", nonce, localIp, tag);
        iasMessage = String.format(Locale.CHINA, "%s#%d#%s#%s", "IAS", nonce, localIp, tag);
    }

    /**
     * Runs on the send executor and always targets the limited broadcast address on PORT. Only a
     * successful send posts back to the owner loop; a failure is just logged.
     */
    private void sendMessage(Object token, Object tokenSession, MulticastSocket ms, String message) {
        if (token != runToken) {
            return;
        }
        try {
            InetAddress ipAddress = InetAddress.getByName("255.255.255.255");
            byte[] outBuf = message.getBytes();
            DatagramPacket send = new DatagramPacket(outBuf, outBuf.length, ipAddress, PORT);
            ms.send(send);
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ send broadcast [%s] succeed!", "resolver", message);
            }
            loop.post(TaskFactory.createTask(didSendMsgCall, this, token, tokenSession, message).build());
        } catch (IOException e) {
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ send broadcast [%s] failed, caused by %s", "resolver", message,
                        e);
            }
        }
    }

    /**
     * serverResolved is true only when the winner is this device, which is what makes onServerInfo
     * answer WIS with IAS. It may run more than once per round, since a higher IAS card overrides,
     * and the listener hears each one.
     */
    private void onServerResolved(String serverIpResolved, int card) {
        this.serverIp = serverIpResolved;
        this.bestCard = card;
        this.serverResolved = serverIpResolved.equals(localIp);
        setState(STATE_SERVER_IP_RESOLVED);
        cancelTimeoutTask();
        cancelQueryTask();
        if (Logger2.isLoggable("master", Log.DEBUG)) {
            Logger2.debugFormat("master", "%-15s~ serverIpResolved[%s-%d]", "resolver", serverIpResolved, card);
        }
        if (listener != null) {
            listener.onResolved(serverIpResolved, serverResolved);
        }
    }

    /**
     * Only logs and stores; unlike SocketAccepter this class does not report state changes to the
     * listener.
     */
    private void setState(int newState) {

        if (state == newState) {
            return;
        }
        if (Logger2.isLoggable("master", Log.DEBUG)) {
            Logger2.debugFormat("master", "%-15s~ setState: %s -> %s", "resolver", stateName(state), stateName(newState));
        }
        state = newState;
    }

    /**
     * Starts a fresh round: cancels leftover timers, draws a new card, resets the candidate, arms
     * the 5 s timeout and sends the first WIS. The new session token is created before the send so
     * that send's result is accepted.
     */
    private void startResolving() {
        cancelTimeoutTask();
        cancelQueryTask();
        refreshMessages();
        sessionToken = new Object();
        serverIp = null;
        bestCard = -1;
        serverResolved = false;
        ScheduledTask timeoutTask = TaskFactory.createTask(resolveTimeoutCall, this).build();
        this.timeoutTask = timeoutTask;
        loop.postDelayed(timeoutTask, 5000L);
        ScheduledTask task = TaskFactory.createTask(sendMsgCall, this, runToken, sessionToken, multicastSocket, wisMessage)
                .build();
        sendLoop.post(task);
    }

    /**
     * Posts the join with the current token and interface onto the receive executor.
     */
    private void startJoin() {
        setState(STATE_JOINING_BROADCAST);
        ScheduledTask task = TaskFactory.createTask(joinBroadcastCall, this, runToken, networkInterface).build();
        receiveLoop.post(task);
    }

    private ResolveListener listener;
    private Task      timeoutTask;

    public static interface ResolveListener {

        void onResolved(String serverIp, boolean isLocalIp);

    }

    public static String stateName(int state_) {
        switch (state_) {
        case STATE_STOPED:
            return "stoped";
        case STATE_JOINING_BROADCAST:
            return "joining-broadcast";
        case STATE_JOINED_BROADCAST:
            return "joined-broadcast";
        case STATE_SERVER_IP_RESOLVED:
            return "server-resolved";
        default:
            return "unknow-" + state_;
        }
    }

    public String getServerIp() {
        // Returns null until a round has resolved, even if a candidate IP is already held.
        return state == STATE_SERVER_IP_RESOLVED ? serverIp : null;
    }

    public boolean isServerResolved() {
        return state == STATE_SERVER_IP_RESOLVED && serverResolved;
    }

    /**
     * Must be called on the constructing loop and only from the stopped state; a repeat call logs
     * an error and returns. The multicast lock is held until teardown.
     */
    public void setup(ResolveListener listener, NetworkInterface networkInterface) {
        assertOnLoop();
        if (state != STATE_STOPED) {
            Logger2.errorFormat("master", "%-15s~ setup already setup!", "resolver");
            return;
        }
        this.networkInterface = networkInterface;
        this.listener = listener;
        this.runToken = new Object();
        this.receiveLoop = TaskExecutor.create("resolver-receiver");
        this.sendLoop = TaskExecutor.create("resolver-send");
        WifiManager manager = (WifiManager) AppContext.getApplication().getSystemService(Context.WIFI_SERVICE);
        multicastLock = manager.createMulticastLock("resolver");
        multicastLock.acquire();
        startJoin();
    }

    /**
     * Clears runToken before quitting the executors so tasks already queued on them drop out.
     * Closing the socket unblocks the receive thread. A no-op when already stopped.
     */
    public void teardown() {
        assertOnLoop();
        if (state == STATE_STOPED) {
            return;
        }
        this.runToken = null;
        this.receiveLoop.quit();
        this.receiveLoop = null;
        this.sendLoop.quit();
        this.sendLoop = null;
        this.localIp = null;
        IoUtils.closeSocket(multicastSocket);
        multicastSocket = null;
        multicastLock.release();
        multicastLock = null;

        cancelTimeoutTask();
        cancelQueryTask();
        setState(STATE_STOPED);
    }

}
