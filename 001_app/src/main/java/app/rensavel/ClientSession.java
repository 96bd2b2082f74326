package app.rensavel;

import com.dorsazo.player.base.app.AppContext;

import api.mockscreen.ChannelServerResolver;
import app.core.Logger2;
import app.ntp.NtpSyncer;
import app.ntp.SyncClock;
import app.screen.net.MessageRouter;
import app.task.ActionKey;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import util.NetworkUtils;

import wire.Packets;

/**
 * The client side of a sync group's channel. It listens for the group server's broadcast
 * (ChannelServerResolver), connects to it on the link port, says hello (message 1), and on the
 * server's sync state (message 2) syncs its clock with the server's time service and reports the
 * result (message 3); from then on it is ready and carries messages both ways. A lost connection
 * goes back to listening for the server. Runs on the thread that created it.
 */
class ClientSession {
    private static final String TAG = "torralix";
    // The group link port; a run on one machine (the tests) points it elsewhere with -Dtorralix.link.port.
    private static final int LINK_PORT = Integer.getInteger("torralix.link.port", 2334);
    private static final long RETRY_DELAY = 3000L;
    private static final int SYNC_ACCURACY = 20;
    private static final int SYNC_TIMEOUT = 5000;

    static final int STATE_STOP = 1;
    static final int STATE_RESOLVING = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_SYNCING = 4;
    static final int STATE_READY = 5;

    interface Listener {
        /** Called when the session becomes ready and when it stops being ready. */
        void onReady();

        void onMessage(int msgType, Object msgObj);
    }

    private static final ActionKey retryOp = new ActionKey(ClientSession.class, "retry") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            ((ClientSession) target).retry();
            return null;
        }
    };

    private final Listener listener;
    private final SyncClock clock;
    private final MessageRouter router;
    private final TaskExecutor loop;
    private final ChannelServerResolver resolver;

    private int state = STATE_STOP;
    private long screenId;
    private long groupId;
    private String token;
    private String serverIp;
    private Packets wire;
    private NtpSyncer syncer;
    private Task retryTask;
    /** The server's time-sync token our clock was last synced under, 0 for none. */
    private int syncedToken;

    ClientSession(Listener listener, SyncClock clock, MessageRouter router) {
        this.listener = listener;
        this.clock = clock;
        this.router = router;
        this.loop = TaskExecutor.current();
        this.resolver = new ChannelServerResolver(resolverListener);
    }

    private final ChannelServerResolver.Listener resolverListener = new ChannelServerResolver.Listener() {
        @Override
        public void onPayload(String payload) {
            onServerFound(payload);
        }

        @Override
        public void onMessage(String message) {
        }
    };

    private final Packets.Listener wireListener = new Packets.Listener() {
        @Override
        public void onConnected(Packets w) {
            if (w != wire) return;
            NetworkUtils.LinkInfo info = NetworkUtils.getLinkInfo(AppContext.getContext());
            send(1, new ChannelManager.MsgHello(screenId, syncedToken, info.prefixLength, info.name));
        }

        @Override
        public void onError(Packets w, int errorType, String error) {
            if (w != wire) return;
            Logger2.warnFormat(TAG, "%s~ wire to %s lost: %s/%s", "ClientSession", serverIp,
                    Packets.describeCloseCode(errorType), error);
            wire = null;
            reconnectLater();
        }

        @Override
        public Object decodePacket(Packets w, Packets.Packet packet) {
            return router.handle(packet);
        }

        @Override
        public void onReceive(Packets w, Packets.Packet packet, Object msg) {
            if (w != wire || msg == null) return;
            onServerMessage(packet.id, msg);
        }
    };

    private void onServerMessage(int msgType, Object msg) {
        if (msgType == 2) {
            int serverToken = ((ChannelManager.MsgSyncState) msg).timeSyncToken;
            listener.onMessage(msgType, msg);
            if (serverToken == syncedToken && syncedToken != 0) {
                // Reconnected to the same server session: the clock is still good.
                send(3, new ChannelManager.MsgReportTimeSync(syncedToken, clock.getAccuracy()));
                setState(STATE_READY);
            } else {
                startTimeSync(serverToken);
            }
            return;
        }
        listener.onMessage(msgType, msg);
    }

    private void startTimeSync(final int serverToken) {
        releaseSyncer();
        setState(STATE_SYNCING);
        syncer = new NtpSyncer(serverIp, SYNC_ACCURACY, SYNC_TIMEOUT, serverToken, new NtpSyncer.SyncListener() {
            @Override
            public void onSuccess(int accuracy, long clockOffset) {
                if (state != STATE_SYNCING) return;
                syncedToken = serverToken;
                send(3, new ChannelManager.MsgReportTimeSync(serverToken, accuracy));
                setState(STATE_READY);
            }

            @Override
            public void onFailure(int reason) {
                if (state != STATE_SYNCING) return;
                // Drop the wire and start over, the server will see us again.
                closeWire();
                reconnectLater();
            }
        });
        syncer.start(clock);
    }

    private void onServerFound(String ip) {
        if (state != STATE_RESOLVING) return;
        serverIp = ip;
        resolver.stop();
        setState(STATE_CONNECTING);
        wire = new Packets(TAG, ip, LINK_PORT, wireListener, ChannelManager.wireOptions);
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasReady = state == STATE_READY;
        state = newState;
        Logger2.debugFormat(TAG, "%s~ state: %d, server:%s", "ClientSession", newState, serverIp);
        if (wasReady != (newState == STATE_READY)) {
            listener.onReady();
        }
    }

    private void reconnectLater() {
        releaseSyncer();
        setState(STATE_RESOLVING);
        cancelRetry();
        retryTask = loop.postDelayed(TaskFactory.create(retryOp, this).build(), RETRY_DELAY);
    }

    private void retry() {
        retryTask = null;
        if (state != STATE_RESOLVING) return;
        resolver.startListening(groupId, token);
    }

    private void cancelRetry() {
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    private void releaseSyncer() {
        if (syncer != null) {
            syncer.release();
            syncer = null;
        }
    }

    private void closeWire() {
        Packets w = wire;
        wire = null;
        if (w != null) {
            w.disconnectSelf();
        }
    }

    void start(long screenId, long groupId, String token) {
        if (state != STATE_STOP) return;
        this.screenId = screenId;
        this.groupId = groupId;
        this.token = token;
        setState(STATE_RESOLVING);
        resolver.startListening(groupId, token);
    }

    void stop() {
        if (state == STATE_STOP) return;
        cancelRetry();
        releaseSyncer();
        resolver.stop();
        closeWire();
        serverIp = null;
        setState(STATE_STOP);
    }

    /** Messages are dropped while not connected. */
    void send(int msgType, Object msgObj) {
        Packets w = wire;
        if (w == null || state < STATE_CONNECTING) {
            Logger2.warnFormat(TAG, "%s~ send ignored by no server, type:%d, msg:%s", "ClientSession", msgType, msgObj);
            return;
        }
        w.send(router.encode(msgType, msgObj));
    }

    boolean isRunning() {
        return state == STATE_READY;
    }

    boolean isStopped() {
        return state == STATE_STOP;
    }

    long getGroupId() {
        return groupId;
    }

    int getState() {
        return state;
    }
}
