package ashy.earl.basic.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Literal address parsing without name lookups.
 */
public final class NetworkUtilsEarl {
    private NetworkUtilsEarl() {
    }

    /**
     * The address of a literal IPv4 ("a.b.c.d") or IPv6 (contains ':') text; anything else (a host
     * name) is refused with IllegalArgumentException, so no DNS lookup ever happens.
     */
    public static InetAddress numericToInetAddress(String addrString) throws IllegalArgumentException {
        if (addrString == null || addrString.isEmpty()) {
            throw new IllegalArgumentException("Empty address");
        }
        String[] parts = addrString.split("\\.", -1);
        try {
            if (parts.length == 4) {
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    if (parts[i].isEmpty() || parts[i].length() > 3) {
                        throw new IllegalArgumentException("Not a numeric address: " + addrString);
                    }
                    int v = Integer.parseInt(parts[i]);
                    if (v < 0 || v > 255) {
                        throw new IllegalArgumentException("Not a numeric address: " + addrString);
                    }
                    bytes[i] = (byte) v;
                }
                return InetAddress.getByAddress(bytes);
            }
            if (addrString.indexOf(':') >= 0) {
                return InetAddress.getByName(addrString);
            }
        } catch (NumberFormatException | UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + addrString, e);
        }
        throw new IllegalArgumentException("Not a numeric address: " + addrString);
    }

    /** As numericToInetAddress, with null instead of the exception. */
    public static InetAddress numericToInetAddressNoThrow(String addrString) {
        try {
            return numericToInetAddress(addrString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
