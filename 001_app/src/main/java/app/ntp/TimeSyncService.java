package app.ntp;

import android.os.Handler;
import android.os.Looper;

import app.core.IoUtils;
import app.core.Logger2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The time server of a sync group: answers NtpSyncer requests on UDP port 2333. A request is 32
 * bytes (token, sequence, then two slots); the reply is the same packet with the receive and send
 * times of this device's clock (TimeSource) written into the slots. start and stop are called on
 * one thread; the callback runs there too.
 */
public class TimeSyncService {
    public static final int PORT = Integer.getInteger("torralix.time_sync.port", 2333);
    /** Callback ret values. */
    public static final int RET_STARTED = 1;
    public static final int RET_ERROR = 2;

    public interface Callback {
        void onResult(int ret, int errorCode);
    }

    private final Handler handler;
    private DatagramSocket socket;
    private Thread thread;
    private Callback callback;

    public TimeSyncService() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public boolean isRunning() {
        return socket != null;
    }

    public void start(Callback callback) {
        if (socket != null) {
            return;
        }
        this.callback = callback;
        final DatagramSocket s;
        try {
            s = new DatagramSocket(PORT);
        } catch (SocketException e) {
            Logger2.warnFormat("torralix", "%s~ start failed: %s", "TimeSyncService", e);
            callback.onResult(RET_ERROR, 1);
            return;
        }
        socket = s;
        thread = new Thread("timeSyncService") {
            @Override
            public void run() {
                serve(s);
            }
        };
        thread.start();
        callback.onResult(RET_STARTED, 0);
    }

    public void stop() {
        if (socket == null) {
            return;
        }
        IoUtils.closeQuietly(socket);
        socket = null;
        thread = null;
        callback = null;
    }

    private void serve(DatagramSocket s) {
        byte[] buffer = new byte[32];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                s.receive(packet);
                long recvTime = TimeSource.now();
                if (packet.getLength() != buffer.length) {
                    continue;
                }
                writeLong(buffer, 16, recvTime);
                writeLong(buffer, 24, TimeSource.now());
                s.send(packet);
            }
        } catch (IOException e) {
            // A closed socket ends the loop; any other error is reported once.
            if (!s.isClosed()) {
                IoUtils.closeQuietly(s);
                handler.post(() -> {
                    if (socket == s) {
                        socket = null;
                        if (callback != null) callback.onResult(RET_ERROR, 2);
                    }
                });
            }
        }
    }

    private static void writeLong(byte[] target, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            target[offset + i] = (byte) (value >>> (56 - 8 * i));
        }
    }
}
