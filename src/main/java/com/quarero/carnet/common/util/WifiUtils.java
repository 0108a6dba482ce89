package com.quarero.carnet.common.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * State of this unit's Wi-Fi: its hotspot, and the network it has joined.
 */
public class WifiUtils {

    private static WifiUtils instance;
    private final Context context;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WifiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    /** Whether this unit's own hotspot is on. */
    public boolean getWifiApState() {
        return ApUtils.getInstance(context).getApState();
    }

    /**
     * The address of the DHCP server of the joined Wi-Fi (the phone when it shares its hotspot),
     * or 0.0.0.0 when no address was handed out.
     */
    public String getServerIPAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        return ApUtils.getInstance(context).intToIp(dhcpInfo == null ? 0 : dhcpInfo.serverAddress);
    }
}
