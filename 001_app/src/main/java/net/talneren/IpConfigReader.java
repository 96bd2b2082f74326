package net.talneren;

import android.net.LinkAddress;
import android.text.TextUtils;

import com.dorsazo.player.base.app.AppContext;
import ipconfig.IpConfiguration;
import ipconfig.LinkStateInfo;
import app.sysservice.EthernetClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Ethernet configuration IP and Mask read tool class
 */

public class IpConfigReader{

    private final EthernetClient networkState;
    /**
     * These hold the values from the most recent call; a static configuration without a link
     * address reports the defaults.
     */
    private String ip = "0.0.0.0";
    private String mask = "0.0.0.0";

    public IpConfigReader(){
        this.networkState = EthernetClient.getInstance();
    }

    /**
     * Each IpConfig getter runs its own ConnectivityManager lookup, so the IP and the mask come
     * from two separate queries.
     */
    private void fillFromEthernet(HashMap<String, String> addressMap){
        String ip = IpConfig.getInstance().getIp(AppContext.getContext());
        if (TextUtils.isEmpty(ip)||TextUtils.equals(ip, "null")){
            this.ip = "0.0.0.0";
        }else{
            this.ip = ip;
        }

       String mask = IpConfig.getInstance().getMask(AppContext.getContext());
        if (TextUtils.isEmpty(mask)||TextUtils.equals(mask,"null")){
            this.mask = "0.0.0.0";
        }else{
            this.mask = mask;
        }

        addressMap.put("ip", this.ip);
        addressMap.put("mask", this.mask);
    }

    private void fillFromStatic(HashMap<String, String> addressMap) {
        LinkStateInfo linkState = this.networkState.getConfiguration().getLinkState();
        // Without link state the map stays empty and the fields keep the values from an earlier
        // call.
        if (linkState == null) {
            return;
        }
        LinkAddress address = linkState.linkAddress;
        if (address != null) {
            this.ip = address.getAddress().getHostAddress();
            int prefixLength = address.getPrefixLength();
            this.mask = prefixToMask(prefixLength);
        } else {
            this.ip = "0.0.0.0";
            this.mask = "0.0.0.0";
        }

        addressMap.put("ip", this.ip);
        addressMap.put("mask", this.mask);
    }

    /**
     * Returns an empty map when the configuration is null or its assignment type is none of DHCP,
     * UNASSIGNED or STATIC.
     */
    public Map getAddressMap(){
        IpConfiguration ipconf = networkState.getConfiguration();
        HashMap<String, String> addressMap = new HashMap<>();
        if (ipconf!=null){
            IpConfiguration.IpAssignmentType ipAssignmentType = ipconf.getIpAssignmentType();
            if (ipAssignmentType == IpConfiguration.IpAssignmentType.DHCP ||
                    ipAssignmentType == IpConfiguration.IpAssignmentType.UNASSIGNED) {
                fillFromEthernet(addressMap);
            } else if (ipAssignmentType == IpConfiguration.IpAssignmentType.STATIC){
                fillFromStatic(addressMap);
            }
        }
        return addressMap;
    }

    /**
     * prefix convert into mask
     */
    public String prefixToMask(int prefixLength){
        int mask = 0;
        String returnMask = null;
        // a counts the full 255 octets and b the leftover bits; the loop adds the top b bit values
        // of one octet. For 20, a is 2 and b is 4, so mask is 128+64+32+16 = 240 and the result is
        // 255.255.240.0.
        int a = prefixLength / 8;
        int b = prefixLength % 8;
        for(int i = 8; i > 8 - b; i--) {
            mask += (int)Math.pow(2, i-1);
        }
        if(a == 0) {
            returnMask = mask + ".0.0.0";
        }
        if(a == 1) {
            returnMask = "255." + mask + ".0.0";
        }
        if(a == 2) {
            returnMask = "255.255." + mask + ".0";
        }
        if(a == 3) {
            returnMask = "255.255.255." + mask;
        }
        // For 32, b is 0 so mask stays 0 and this fixed string is used. An a outside 0 to 4, as
        // from a negative prefix or one of 40 or more, leaves the result null.
        if(a == 4) {
            returnMask = "255.255.255.255";
        }
        return returnMask;
    }
}
