package app.screen.net;

import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Traffic accounting by network user. A class is registered once with a name and a type (1..256
 * API requests, 0x101 and up the cache loaders, ...); its threads and sockets are then tagged with
 * that type (plus an offset) through TrafficStats, and getTrafficRecords gives back what the
 * kernel counted for this app under each tag.
 */
public final class CommandRegistry {
    private static final String TAG = "TrafficRegistry";
    /** Per-tag counters of the kernel's socket tagging (qtaguid). */
    private static final String STATS_FILE = "/proc/net/xt_qtaguid/stats";
    private static final HashMap<Class<?>, Integer> types = new HashMap<>();
    private static final HashMap<Class<?>, String> names = new HashMap<>();

    /** Bytes (received and sent) and packets counted under one tag. */
    public static class TrafficRecord {
        public final int type;
        public long size;
        public long count;

        TrafficRecord(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "TrafficRecord{type=" + type + ", size=" + size + ", count=" + count + "}";
        }
    }

    private CommandRegistry() {
    }

    public static synchronized void register(Class<?> owner, String name, int type) {
        types.put(owner, type);
        names.put(owner, name);
    }

    /** Tags the traffic of the calling thread as the owner's. */
    public static void register(Class<?> owner, int offset) {
        TrafficStats.setThreadStatsTag(tagOf(owner, offset));
    }

    public static void register(Socket socket, Class<?> owner, int offset) {
        tagSocket(socket, owner, offset);
    }

    public static void register(DatagramSocket socket, Class<?> owner, int offset) {
        TrafficStats.setThreadStatsTag(tagOf(owner, offset));
        try {
            TrafficStats.tagDatagramSocket(socket);
        } catch (SocketException e) {
            Log.w(TAG, "tag " + socket + " failed", e);
        } finally {
            TrafficStats.clearThreadStatsTag();
        }
    }

    public static void tagSocket(Socket socket, Class<?> owner, int offset) {
        TrafficStats.setThreadStatsTag(tagOf(owner, offset));
        try {
            TrafficStats.tagSocket(socket);
        } catch (SocketException e) {
            Log.w(TAG, "tag " + socket + " failed", e);
        } finally {
            TrafficStats.clearThreadStatsTag();
        }
    }

    public static void untagSocket(Socket socket) {
        try {
            TrafficStats.untagSocket(socket);
        } catch (SocketException e) {
            Log.w(TAG, "untag " + socket + " failed", e);
        }
    }

    public static void unregister(Socket socket) {
        untagSocket(socket);
    }

    public static void unregister(DatagramSocket socket) {
        try {
            TrafficStats.untagDatagramSocket(socket);
        } catch (SocketException e) {
            Log.w(TAG, "untag " + socket + " failed", e);
        }
    }

    /** The name the owner registered under; null for an unregistered one. */
    public static synchronized String nameOf(Class<?> owner) {
        return names.get(owner);
    }

    /** An unregistered owner counts as type 0, untagged. */
    private static synchronized int tagOf(Class<?> owner, int offset) {
        Integer type = types.get(owner);
        return (type != null ? type : 0) + offset;
    }

    /**
     * The app's traffic per tag, in tag order; null when the kernel gives no per-tag counters.
     * A stats line is "idx iface acct_tag_hex uid cnt_set rx_bytes rx_packets tx_bytes
     * tx_packets ...", the tag in the upper 32 bits of acct_tag_hex.
     */
    public static List<TrafficRecord> getTrafficRecords() {
        int uid = Process.myUid();
        TreeMap<Integer, TrafficRecord> records = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(STATS_FILE))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 9 || Integer.parseInt(f[3]) != uid) continue;
                int tag = (int) (Long.parseUnsignedLong(f[2].substring(2), 16) >>> 32);
                TrafficRecord record = records.get(tag);
                if (record == null) {
                    record = new TrafficRecord(tag);
                    records.put(tag, record);
                }
                record.size += Long.parseLong(f[5]) + Long.parseLong(f[7]);
                record.count += Long.parseLong(f[6]) + Long.parseLong(f[8]);
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return new ArrayList<>(records.values());
    }
}
