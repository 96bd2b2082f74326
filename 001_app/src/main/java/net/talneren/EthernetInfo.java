/*
 * Looks up the IPv4 address and subnet mask of the Ethernet network through ConnectivityManager
 * and returns them in a map keyed by IP and MASK. getEthernetInfo starts from a map whose two
 * entries hold the text "null". It then finds the Ethernet network and reads its link addresses.
 * An IPv4 address overwrites both entries, with its prefix length turned into dotted form by
 * prefixLengthToMask. IpConfig reads the result by these keys.
 */
package net.talneren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description : Network card information retrieval class
 */

public abstract class EthernetInfo {

    /**
     * Map keys shared with IpConfig, which reads the returned map by them.
     */
    protected static final String IP = "ip";
    protected static final String MASK = "mask";


    private static String prefixLengthToMask(int prefixLength) {
        // Shifting all ones left leaves prefixLength high bits set, so a prefix of 24 gives
        // 0xffffff00.
        int mask = 0xffffffff << (32 - prefixLength);
        int value = mask;

        int[] b = new int[4];
        // Each pass takes the low byte and fills the array from the end, so b[0] holds the top
        // byte; 0xffffff00 gives 255, 255, 255, 0, joined below as 255.255.255.0.
        for (int i = 0; i < b.length; i++) {
            b[b.length - i - 1] = value & 0xff;
            value = value >> 8;
        }

        StringBuilder str = new StringBuilder();

        str.append(b[0]);
        for (int i = 1; i<b.length; i++){
            str.append(".").append(b[i]);
        }

        return str.toString();
    }

    /**
     * Gets the information of the network card.
     */
    public static Map getEthernetInfo(Context context) {
        ConnectivityManager    connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        HashMap<String, String> addressMap           = (HashMap<String, String>) nullInfoMap();

        Network      ethernet        = null;
        Network[]    connectNetworks = connectivityManager.getAllNetworks();

        // If several networks report the Ethernet type the last one is kept; with none, ethernet
        // stays null.
        for (Network network : connectNetworks) {
            NetworkInfo connectInfo = connectivityManager.getNetworkInfo(network);
            if (connectInfo != null) {
                if (connectInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    ethernet = network;
                }
            }
        }

        LinkProperties properties = connectivityManager.getLinkProperties(ethernet);

        // Without link properties the starting map is returned with both values still "null".
        if (properties == null) {
            return addressMap;
        }

        List<LinkAddress> linkAddressList = properties.getLinkAddresses();

        for (LinkAddress linkAddress : linkAddressList) {
            Log.d("ReflectUtil", "[RefletcUtils][getEthernetInfoByStandardMethods] linkAddress toString: "+ linkAddress.getAddress().toString());
            Log.d("ReflectUtil", "[RefletcUtils][getEthernetInfoByStandardMethods] linkAddress getHostAddress: "+ linkAddress.getAddress().getHostAddress());
            String ip = linkAddress.getAddress().getHostAddress();
            // The colon checks drop IPv6 addresses, and the unspecified address "0.0.0.0" is skipped as
            // well. When several addresses pass, the last one's IP and mask are kept.
            if (ip != null && !ip.equals("0.0.0.0") && !ip.contains("::") && !ip.contains(":")) {
                addressMap.put(IP, ip);
                String mask = prefixLengthToMask(linkAddress.getPrefixLength());
                addressMap.put(MASK, mask);
            }
        }
        return addressMap;
    }

    /**
     * The text "null" marks a missing value, which IpConfigReader treats like an empty string.
     */
    private static Map nullInfoMap() {
        Map map = new HashMap();
        map.put(IP, "null");
        map.put(MASK, "null");
        return map;
    }

}
