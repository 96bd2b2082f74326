package net.talneren;

import android.content.Context;

import java.util.Map;

/**
 * Description : Network card check tool class
 */

public class IpConfig {

    private static volatile IpConfig instance = null;

    private IpConfig() {
    }

    public static IpConfig getInstance() {
        if (instance == null) {
            synchronized (IpConfig.class) {
                if (instance == null)
                    return new IpConfig();
            }
        }
        return instance;
    }

    /**
     * Obtain the network card IP.
     *
     * @return
     * If not obtained, null is returned
     */
    public String getIp(Context context) {
        Map<String, String> stringStringMap = EthernetInfo.getEthernetInfo(context);
        if (stringStringMap != null) {
            // The map is prefilled with the text "null" for both keys, so when no IPv4 address is
            // found this returns that text rather than a null reference.
            if (stringStringMap.containsKey(EthernetInfo.IP)) {
                return stringStringMap.get(EthernetInfo.IP);
            }
        }
        return null;
    }

    /**
     *  Get subnet mask information
     *
     * @return
     * If not obtained, null is returned
     */
    public String getMask(Context context) {
        Map<String, String> stringStringMap = EthernetInfo.getEthernetInfo(context);
        if (stringStringMap != null) {
            // As with the IP, a missing mask comes back as the text "null".
            if (stringStringMap.containsKey(EthernetInfo.MASK)) {
            return stringStringMap.get(EthernetInfo.MASK);
            }
        }
        return  null;
    }
}
