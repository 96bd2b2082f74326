/*
 * Estimates the offset between a server's clock and the local clock with NTP-style UDP exchanges
 * and gives the result to a SyncClock and a listener. start, on the main thread, spawns a worker
 * that keeps sending 32-byte requests and narrowing an interval that must contain the offset,
 * until the interval is narrow enough or the timeout has passed. The worker reports only through
 * messages to a main-looper Handler, so the listener and the SyncClock are touched only on the
 * main thread. release stops the worker by clearing the volatile running flag and closing the
 * socket, and results that arrive afterwards are dropped.
 */
package app.ntp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.security.SecureRandom;

public class NtpSyncer {

    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private String host;
    private int accuracy;

    private int timeout;
    /**
     * Written by start and release on the main thread and read by the worker between requests. No
     * result path clears it, so after a success or failure start does nothing until release is
     * called.
     */
    private volatile boolean running;
    /**
     * Set only when the worker's MSG_START_SYNC reaches the main thread, so that release can close
     * it and unblock a pending receive.
     */
    private DatagramSocket socket;
    private SyncListener listener;
    private SyncClock clock;
    private int token;
    private int state = STATE_IDLE;
    private static final int MSG_START_SYNC = 1;
    private static final int MSG_SYNC_FAILED = 2;
    private static final int MSG_SYNCED = 3;

    private static final int REASON_ERROR = 2;
    private static final int REASON_TIME_OUT = 1;

    private static final int STATE_IDLE = 1;
    private static final int STATE_SYNCING = 2;
    private static final int STATE_TIME_OUT = 3;
    private static final int STATE_FINISH = 4;
    private static final int STATE_ERROR = 5;
    /**
     * accuracy is the widest offset interval that counts as success, and timeout is how long the
     * worker may go on after an interval that is too wide, measured from the start of doSync.
     */
    public NtpSyncer(String host, int accuracy, int timeout, int token, SyncListener listener) {
        if (accuracy <= 0) {
            throw new IllegalArgumentException("accuracy must big than zero");
        }
        // The callback field's initializer has already run by this point, so the Handler gets a
        // non-null callback.
        handler = new Handler(Looper.getMainLooper(), callback);
        this.host = host;
        this.accuracy = accuracy;
        this.timeout = timeout;
        this.token = token;
        this.listener = listener;
    }

    public int getToken() {
        return token;
    }

    public interface SyncListener {
        void onSuccess(int accuracy, long clockOffset);

        void onFailure(int reason);
    }

    /**
     * If the server clock is ahead by offset, serverRecvTime - sendTime is offset plus the
     * outbound delay and serverSendTime - recvTime is offset minus the return delay, so the offset
     * lies between the two.
     */
    public static class SyncSample {
        public long sendTime;
        public long serverRecvTime;
        public long serverSendTime;

        public long recvTime;

        public SyncSample() {
        }

        /**
         * Lower bound on the offset. For example, send 1000, server receive 1530, server send 1532
         * and receive 1040 give min(530, 492) = 492.
         */
        public long minOneWay() {
            return Math.min(serverRecvTime - sendTime, serverSendTime - recvTime);
        }

        /**
         * Upper bound on the offset; the same example gives 530, so the offset lies in 492..530.
         */
        public long maxOneWay() {
            return Math.max(serverRecvTime - sendTime, serverSendTime - recvTime);
        }

        /**
         * Network time only, 1040 - 1000 - (1532 - 1530) = 38, which here equals maxOneWay minus
         * minOneWay; it is used only for logging.
         */
        public long roundTrip() {
            return recvTime - sendTime - (serverSendTime - serverRecvTime);
        }


    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            processMessage(msg);
            return true;
        }
    };

    private Handler handler;

    /**
     * MSG_START_SYNC is handled even when running is false, so a socket opened by an already
     * stopped worker still gets closed. The result cases return early in that case because a
     * worker can post after release has run, for example the error raised when release closes the
     * socket.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_SYNC: {
                DatagramSocket s = (DatagramSocket) msg.obj;
                if (!running) {
                    IoUtils.closeQuietly(s);
                } else {
                    socket = s;
                }
                break;
            }
            case MSG_SYNC_FAILED: {
                if (!running) {
                    return;
                }
                // MSG_SYNC_FAILED carries only failures. arg1 is the reason, and obj is either an
                // IOException or {accuracy, offset} in that order.
                int reason = msg.arg1;
                if (reason == REASON_ERROR) {
                    IOException e = (IOException) msg.obj;
                    if (Logger2.isLoggable("torralix", Log.WARN)) {
                        Logger2.warnFormat("torralix", "%-15s~sync error:%s", "ntp-Syncer", e);
                    }
                    setState(STATE_ERROR);
                    listener.onFailure(REASON_ERROR);
                } else if (reason == REASON_TIME_OUT) {
                    Object[] objects = (Object[]) msg.obj;
                    int accuracy = (int) objects[0];
                    long clockOffset = (long) objects[1];
                    if (Logger2.isLoggable("torralix", Log.WARN)) {
                        Logger2.warnFormat("torralix", "%-15s~sync time out, accuracy:%dms, offset:%d", "ntp-Syncer", accuracy, clockOffset);
                    }
                    setState(STATE_TIME_OUT);
                    listener.onFailure(REASON_TIME_OUT);
                }

                break;
            }
            case MSG_SYNCED: {
                if (!running) {
                    return;
                }
                // MSG_SYNCED carries the successful result as {offset, accuracy, elapsed ms}.
                // This order must match what doSync packs.
                Object[] objects = (Object[]) msg.obj;
                long clockOffset = (long) objects[0];
                int accuracy = (int) objects[1];
                long useTime = (long) objects[2];
                if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                    Logger2.debugFormat("torralix", "%-15s~time synced, final accuracy:%dms, use time:%dms", "ntp-Syncer", accuracy, useTime);
                }
                // The clock is updated before onSuccess runs, so the listener can already read the
                // new offset.
                clock.setOffset(clockOffset);
                clock.accuracy = accuracy;
                clock.token = token;
                listener.onSuccess(accuracy, clockOffset);
                setState(STATE_FINISH);
            }
            break;
        }
    }


    private static long readLong(byte[] arr, int offset) {
        return ((long) arr[offset] & 0xff) << 56 |
                ((long) arr[offset + 1] & 0xff) << 48 |
                ((long) arr[offset + 2] & 0xff) << 40 |
                ((long) arr[offset + 3] & 0xff) << 32 |
                ((long) arr[offset + 4] & 0xff) << 24L |
                ((long) arr[offset + 5] & 0xff) << 16L |
                ((long) arr[offset + 6] & 0xff) << 8L |
                arr[offset + 7] & 0xff;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
    }

    // Packet layout: token, sequence, server receive time, server send time (8 bytes each)
    private void doSync(String host, final int accuracy, final int checkTimeOut) {
        // A new random token for each run; any reply whose first eight bytes differ from it is
        // ignored.
        long tmpToken = new SecureRandom().nextLong();
        long originTime = SystemClock.elapsedRealtime();
        // One buffer holds both the request and the reply, so the token and sequence are written
        // again before every send. Bytes 16 to 31 of an accepted reply are read as the server's
        // receive and send times.
        byte[] packet = new byte[32];
        DatagramSocket datagramSocket = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            DatagramPacket sendPacket = new DatagramPacket(packet, packet.length,
                    inetAddress, TimeSyncService.PORT);
            DatagramPacket receivePacket = new DatagramPacket(packet, packet.length);
            datagramSocket = new DatagramSocket();
            // After a 500 ms receive timeout the sequence is bumped and a new request goes out.
            datagramSocket.setSoTimeout(500);
            long seq = 1L;
            // Hands the socket to the main thread. Closing it there makes a blocked receive throw,
            // which ends the worker through the IOException path.
            handler.obtainMessage(MSG_START_SYNC, datagramSocket).sendToTarget();

            SyncSample best = new SyncSample();

            // Start with the widest possible interval, so the first accepted reply sets both
            // bounds.
            long leftTime = Long.MIN_VALUE;
            long rightTime = Long.MAX_VALUE;
            sync:
            while (running) {
                writeLong(packet, 0, tmpToken);
                writeLong(packet, 8, seq);
                best.sendTime = TimeSource.now();
                try {
                    datagramSocket.send(sendPacket);
                } catch (SocketTimeoutException ignore) {
                    if (Logger2.isLoggable("torralix", Log.WARN)) {
                        Logger2.warnFormat("torralix", "%-15s~Receive peer ntp response time out, send new request!", "ntp-Syncer");
                    }
                    seq++;
                    continue;
                }
                receive:
                while (running) {
                    try {
                        datagramSocket.receive(receivePacket);
                        long recvTime = TimeSource.now();
                        long currentToken = readLong(packet, 0);
                        long currentSeq = readLong(packet, 8);
                        if (currentToken != tmpToken) {
                            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                                Logger2.debugFormat("torralix", "%-15s~ntp response token mismatch: %d vs %d, ignore... ", "ntp-Syncer", tmpToken, currentToken);
                            }
                        } else if (currentSeq < seq) {
                            if (Logger2.isLoggable("torralix", Log.DEBUG)) {
                                Logger2.debugFormat("torralix", "%-15s~ignore old ntp response: %d vs %d", "ntp-Syncer", seq, currentSeq);
                            }
                        } else {
                            //accept
                            best.recvTime = recvTime;
                            best.serverRecvTime = readLong(packet, 16);
                            best.serverSendTime = readLong(packet, 24);
                            break receive;
                        }
                    } catch (SocketTimeoutException ignore) {
                        if (Logger2.isLoggable("torralix", Log.WARN)) {
                            Logger2.warnFormat("torralix", "%-15s~Receive peer ntp response time out, send new request!", "ntp-Syncer");
                        }
                        seq++;
                        continue sync;
                    }
                }

                // The offset must fit every sample, so the bounds are the largest lower bound and
                // the smallest upper bound seen so far. For example, 492..530 followed by 500..525
                // gives 500..525.
                if (best.minOneWay() > leftTime) {
                    leftTime = best.minOneWay();
                }

                if (best.maxOneWay() < rightTime) {
                    rightTime = best.maxOneWay();
                }

                // With 500..525 the width is 25. Against a target of 30 the run succeeds with
                // offset (500 + 525) / 2 = 512, using integer division.
                int finalAccuracy = (int) (rightTime - leftTime);
                if (Logger2.isLoggable("torralix", Log.VERBOSE)) {
                    Logger2.verboseFormat("torralix", "%-15s~request %d, roundTrip:%dms, final acc:%d, min:%d, max:%d, left:%d, right:%d",
                            "ntp-Syncer", seq, best.roundTrip(), finalAccuracy, leftTime, rightTime, best.minOneWay(), best.maxOneWay());
                }
                // The timeout is checked only after an accepted reply and only while the interval
                // is still too wide.
                if (finalAccuracy > accuracy && SystemClock.elapsedRealtime() - originTime > checkTimeOut) {
                    long clockOffset = (leftTime + rightTime) / 2;

                    // The casts in processMessage unbox these values, so their order and types
                    // must match {Integer, Long}.
                    handler.obtainMessage(MSG_SYNC_FAILED, REASON_TIME_OUT, 0, new Object[]{finalAccuracy, clockOffset})
                            .sendToTarget();
                    break;
                }

                if (finalAccuracy <= accuracy) {
                    long clockOffset = (leftTime + rightTime) / 2;
                    long intervalFromStart = SystemClock.elapsedRealtime() - originTime;
                    handler.obtainMessage(MSG_SYNCED, new Object[]{clockOffset,
                            finalAccuracy, intervalFromStart}).sendToTarget();
                    break;
                }
                // With the next sequence, a late duplicate of this reply is dropped as old.
                seq++;
            }


        } catch (IOException e) {
            // This covers the host lookup, socket creation, and send and receive failures,
            // including the one caused when release closes the socket.
            handler.obtainMessage(MSG_SYNC_FAILED, REASON_ERROR, 0, e).sendToTarget();
        } finally {
            IoUtils.closeQuietly(datagramSocket);
        }
    }

    private static void writeLong(byte[] target, int offset, long value) {
        target[offset] = (byte) (value >>> 56);
        target[offset + 1] = (byte) (value >>> 48);
        target[offset + 2] = (byte) (value >>> 40);
        target[offset + 3] = (byte) (value >>> 32);
        target[offset + 4] = (byte) (value >>> 24);
        target[offset + 5] = (byte) (value >>> 16);
        target[offset + 6] = (byte) (value >>> 8);
        target[offset + 7] = (byte) (value);
    }

    /**
     * running is cleared before the socket is closed, so the receive failure that follows is
     * ignored. A MSG_START_SYNC still in the queue is kept, so it closes the socket it carries.
     */
    public void release() {
        StringUtils.assertMainThread();
        if (!running) {
            return;
        }
        running = false;
        IoUtils.closeQuietly(socket);
        socket = null;
        handler.removeMessages(MSG_SYNC_FAILED);
        handler.removeMessages(MSG_SYNCED);
        setState(STATE_IDLE);
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%-15s~release", "ntp-Syncer");
        }
    }

    /**
     * clock must not be null because the success path writes to it. Each call that gets past the
     * running check starts a new thread with its own socket and token.
     */
    public void start(SyncClock clock) {
        StringUtils.assertMainThread();
        if (running) {
            return;
        }
        running = true;
        this.clock = clock;
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%-15s~sync time with server[%s], target accuracy:%dms, timeout:%dms, sync token:%d",
                    "ntp-Syncer", host, accuracy, timeout, token);
        }
        setState(STATE_SYNCING);
        final Thread computeJob = new Thread("timeSyncer") {
            @Override
            public void run() {
                doSync(host, accuracy, timeout);
            }
        };
        computeJob.start();

    }
}
