/*
 * Two lookups of local network details. findPhysicalInterface scans the system interfaces and
 * keeps those that are up, non-loopback, non-virtual, multicast-capable and carry a non-loopback
 * IPv4 address; it prefers names starting with eth, then wlan, then any other name. getLinkInfo
 * reports the active connection's type label with an IPv4 address and prefix length. It reads the
 * active network's link properties on Android M and later and scans interfaces on older versions,
 * returning LinkInfo.UNKNOWN when nothing is found.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public abstract class NetworkUtils {

    public static NetworkInterface findPhysicalInterface() {
        try {
            // Within each category the last matching interface in enumeration order wins, because
            // a later match overwrites an earlier one.
            NetworkInterface eth = null, wlan = null, other = null;

            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (null == nis) {
                return null;
            }

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (ni.isLoopback() || !ni.isUp() || ni.isVirtual() || !ni.supportsMulticast()) continue;

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                if (null == addrs || !addrs.hasMoreElements()) continue;

                boolean hasIPV4 = false;
                // Every address is scanned, but only a flag results; the address itself is not
                // kept.
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        hasIPV4 = true;
                    }
                }

                String name = ni.getName();
                if (hasIPV4 && !TextUtils.isEmpty(name)) {
                    if (name.startsWith("eth")) {
                        eth = ni;
                    } else if (name.startsWith("wlan")) {
                        wlan = ni;
                    } else {
                        other = ni;
                    }
                }
            }

            if (null != eth) {
                return eth;
            }

            if (null != wlan) {
                return wlan;
            }

            if (null != other) {
                return other;
            }

            return null;
        } catch (SocketException e) {
            return null;
        }
    }

    public static LinkInfo getLinkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the call returns before the type is read.
        if (null == networkInfo) return LinkInfo.UNKNOWN;

        int type = networkInfo.getType();
        String networkType;
        if (type == ConnectivityManager.TYPE_ETHERNET) {
            networkType = "ethernet";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            networkType = "wifi";
        } else {
            // Types other than Ethernet and Wi-Fi, mobile for example, get the same "unknow" label
            // that UNKNOWN uses.
            networkType = "unknow";
        }

        // Every path in this branch returns, so on M and later the interface scan below never
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (null == network) {
                return LinkInfo.UNKNOWN;
            }

            LinkProperties properties = cm.getLinkProperties(network);
            if (null == properties) {
                return LinkInfo.UNKNOWN;
            }
            List<LinkAddress> addresses = properties.getLinkAddresses();
            if (null == addresses || addresses.isEmpty()) {
                return LinkInfo.UNKNOWN;
            }

            // The first IPv4 link address wins and IPv6 entries are skipped; a list with an IPv6
            // address followed by an IPv4 /24 gives that IPv4 address with prefix 24.
            for (LinkAddress la : addresses) {
                if (la.getAddress() instanceof Inet4Address) {
                    Inet4Address address = (Inet4Address) la.getAddress();
                    return new LinkInfo(networkType, address.getHostAddress(), la.getPrefixLength());
                }
            }
            return LinkInfo.UNKNOWN;
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (TextUtils.isEmpty(ni.getName())) continue;

                // This filter differs from findPhysicalInterface: it drops point-to-point links
                // but does not require multicast, and the first IPv4 address on the first passing
                // interface is returned.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()) {
                    continue;
                }

                List<InterfaceAddress> addresses = ni.getInterfaceAddresses();
                if (null == addresses || addresses.isEmpty()) continue;

                for (InterfaceAddress address : addresses) {
                    if (!(address.getAddress() instanceof Inet4Address)) continue;

                    // networkType comes from the active network info, not from the interface
                    // chosen here.
                    return new LinkInfo(networkType, address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
                }
            }
        } catch (SocketException e) {
            // The error is printed, and the method falls through to UNKNOWN.
            e.printStackTrace();
        }

        return LinkInfo.UNKNOWN;
    }

    public static final class LinkInfo {
        public final String name;
        public final String ip;
        public final int prefixLength;

        /**
         * Fallback value with prefix length 0, returned by getLinkInfo whenever no IPv4 address is
         * found.
         */
        public static final LinkInfo UNKNOWN = new LinkInfo("unknow", "0.0.0.0", 0);

        public LinkInfo(String name, String ip, int prefixLength) {
            this.name = name;
            this.ip = ip;
            this.prefixLength = prefixLength;
        }

        @Override
        public String toString() {
            // The name field is left out of this text.
            return "LinkInfo{" +
                    "ip='" + ip + '\'' +
                    ", prefix=" + prefixLength +
                    '}';
        }
    }
}
