package net;

import android.net.TrafficStats;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket helpers: traffic tagging, so the traffic of each link shows under its own tag in the
 * network statistics.
 */
public final class NetUtils {
    private NetUtils() {
    }

    /** Tags the socket's traffic with a tag made from the owner class (and uid when not 0). */
    public static void tagSocket(Socket socket, Class<?> owner, int uid) {
        TrafficStats.setThreadStatsTag(owner.getName().hashCode());
        if (uid != 0) {
            TrafficStats.setThreadStatsUid(uid);
        }
        try {
            TrafficStats.tagSocket(socket);
        } catch (SocketException e) {
            // a closed socket has no traffic left to tag
        }
        if (uid != 0) {
            TrafficStats.clearThreadStatsUid();
        }
    }

    public static void untagSocket(Socket socket) {
        try {
            TrafficStats.untagSocket(socket);
        } catch (SocketException e) {
            // a closed socket has nothing left to untag
        }
    }
}
