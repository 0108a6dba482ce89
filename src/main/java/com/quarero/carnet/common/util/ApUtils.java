/*
 * Lazy singleton around WifiManager. It reads the current Wi-Fi connection, builds
 * WifiConfiguration objects and drives the hotspot by reflection on the hidden methods
 * getWifiApState, setWifiApEnabled and getWifiApConfiguration. Reflection failures are caught, and
 * the methods fall back to 4, null or the string "NULL". A listener passed to createAP is stored
 * on the shared instance, so later createAP calls made without one still report failures to it.
 */
package com.quarero.carnet.common.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ApUtils {

    /**
     * Set once, from the Context passed to the first getInstance call, and used by every method.
     */
    public WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private Context mContext;
    private ICreateApListener mListener;

    private static ApUtils sInstance;

    public void removeNetwork(int netId) {
        if (mWifiManager != null) {
            mWifiManager.removeNetwork(netId);
        }
    }

    private ApUtils(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getSSID, getLocalIPAddress, getNetworkId and getBSSID read the connection info again, so
        // they report the live state.
        mWifiInfo = mWifiManager.getConnectionInfo();
        mContext = context;
    }

    public static ApUtils getInstance(Context context) {
        // Only the first call builds the instance; the Context passed on any later call is
        // ignored.
        if (sInstance == null) {
            sInstance = new ApUtils(context);
        }
        return sInstance;
    }

    /**
     * Returns the literal string "NULL" when there is no connection info. Otherwise it returns the
     * SSID exactly as WifiInfo reports it, which can include surrounding quotes that getSecurity
     * strips.
     */
    public String getSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        if (null == mWifiInfo) {
            return "NULL";
        }
        return mWifiInfo.getSSID();
    }

    public String getLocalIPAddress() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        if (null == mWifiInfo) {
            return "NULL";
        }
        // The IPv4 address is packed with its first octet in the low byte, which intToIp unpacks.
        int ipaddr = mWifiInfo.getIpAddress();
        return intToIp(ipaddr);
    }

    public int getNetworkId() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (null == mWifiInfo) ? 0 : mWifiInfo.getNetworkId();
    }

    /**
     * Saved configurations hold the SSID wrapped in double quotes, so the plain name is quoted
     * before comparing. The first match is returned, and a null list from getConfiguredNetworks
     * gives null.
     */
    private WifiConfiguration findConfigBySsid(String ssid) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Unpacks the low byte first. For example, 0x0101A8C0 gives 192.168.1.1. The & 0xFF on the top
     * byte also drops sign extension for negative ints.
     */
    public String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }
    /**
     * If getWifiApState is missing or throws, the starting value 4 is returned unchanged.
     */
    public int getApStateInt() {
        int state = 4;
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            state = (int) method.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }
    public boolean getApState() {
        // A failed reflective read returns 4, which is not 13, so failure reads as not enabled.
        return getApStateInt() == AP_STATE_ENABLED;
    }


    private static final int AP_STATE_ENABLED = 13;

    public void createAP(WifiConfiguration wifiConfig, boolean enabled, ICreateApListener listener) {
        // Kept after this call returns, so it also receives failures from later calls through the
        // two-argument overload.
        mListener = listener;
        createAP(wifiConfig, enabled);
    }

    /**
     * The listener hears only of exceptions, via onFail(-1, ...); the value returned by
     * setWifiApEnabled is not examined.
     */
    public void createAP(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(mWifiManager, wifiConfig, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onFail(-1, "createAP Exception");
            }
            LogUtil.w("createAP Exception:" + e.getMessage());

        }
    }

    /**
     * Starts from a fresh configuration with every allowed-bit set cleared, so only the bits set
     * below are allowed. The branch is chosen by scanType, then by keyType.
     */
    public WifiConfiguration createApInfo(String ssid, String psw, int keyType, String scanType) {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        // For "wt", keyType 1 gives an open network and 2 puts psw into WEP slot 0 and marks the
        // SSID hidden. Any other keyType gives a PSK network with open auth and CCMP ciphers. The
        // SSID is stored unquoted.
        if ("wt".equals(scanType)) {
            wifiConfig.SSID = ssid;
            // Any saved network whose quoted SSID matches is removed from the system's list before
            // the new configuration is returned.
            WifiConfiguration config = findConfigBySsid(ssid);
            if (config != null) {
                removeNetwork(config.networkId);
            }
            if (keyType == 1) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (keyType == 2) {
                wifiConfig.hiddenSSID = true;
                wifiConfig.wepKeys[0] = psw;
            } else {
                wifiConfig.preSharedKey = psw;
                wifiConfig.hiddenSSID = false;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // 4: WPA2_PSK
                wifiConfig.allowedKeyManagement.set(4);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
        } else {

            // Every other scanType starts from defaults: shared auth, all four group ciphers,
            // KeyMgmt NONE and WEP key index 0. After that, keyType 1 sets an empty WEP key, 2
            // sets psw as the WEP key and marks the SSID hidden, and 3 adds WPA/RSN PSK with CCMP
            // and TKIP. Any other keyType keeps only the defaults.
            wifiConfig.SSID = ssid;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
            if (keyType == 1) {
                wifiConfig.wepKeys[0] = "";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
            } else if (keyType == 2) {
                wifiConfig.hiddenSSID = true;
                wifiConfig.wepKeys[0] = psw;
            } else if (keyType == 3) {
                wifiConfig.preSharedKey = psw;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
        }


        return wifiConfig;
    }


    /**
     * Returns the current hotspot configuration, or null when the reflective lookup or call fails.
     */
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration config = null;
        Method method = null;
        try {
            method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) method.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Uses getDeclaredMethod, so it finds the method only if it is declared on WifiManager's
     * runtime class itself. When the configuration has no SSID, it reads the private
     * mWifiApProfile field and then that object's SSID field. Any exception along the way ends in
     * null.
     */
    public String getApSSID() {
        try {
            Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            if (method == null) {
                return null;
            }
            Object object = method.invoke(mWifiManager);
            if (object == null) {
                return null;
            }
            WifiConfiguration config = (WifiConfiguration) object;
            if (config.SSID != null) {
                return config.SSID;
            }
            Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object wifiApProfie = field.get(config);
            field.setAccessible(false);
            if (wifiApProfie == null) {
                return null;
            }
            field = wifiApProfie.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            Object ssid = field.get(wifiApProfie);
            if (ssid == null) {
                return null;
            }
            field.setAccessible(false);
            return (String) ssid;
        } catch (final Exception e) {
        }
        return null;
    }


    /**
     * Looks for the saved network whose unquoted SSID and network id both equal the current
     * connection's, and returns getKeyManagementType for it. It returns 0 when there is no list or
     * no match. getSSID and getNetworkId re-read the connection info on each pass of the loop.
     */
    public int getSecurity(String ssid) {
        int type = 0;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return type;
        }
        for (WifiConfiguration config : configuredNetworks) {
            // Quotes are stripped from both sides, so "Home" and "\"Home\"" compare equal.
            String s = config.SSID.replace("\"", "");
            String wifiSSID = getSSID().replace("\"", "");
            int networkId = getNetworkId();
            if (wifiSSID.equals(s) && networkId == config.networkId) {
                return getKeyManagementType(config);
            }
        }
        return type;
    }

    /**
     * Tests the bits in a fixed order and returns the first hit: WPA_PSK gives 1, WPA_EAP 2,
     * IEEE8021X 3, bit 4 gives 4, and no bit gives 0. A configuration with both WPA_PSK and bit 4
     * set therefore gives 1.
     */
    static int getKeyManagementType(WifiConfiguration wifiConfiguration) {


        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 1;
        }

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            return 2;
        }

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }

        // 4: WPA2_PSK
        if (wifiConfiguration.allowedKeyManagement.get(4)) {
            return 4;
        }
        return 0;
    }

    /**
     * Re-reads the connection info like getSSID, and returns "NULL" when there is none.
     */
    public String getBSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        if (null == mWifiInfo) {
            return "NULL";
        }
        return mWifiInfo.getBSSID();
    }

    /**
     * Only logs a label for each scan result whose SSID equals the argument exactly. "WPA2" is
     * tested before "WPA" because any string containing "WPA2" also contains "WPA". Only the
     * all-upper and all-lower spellings are matched.
     */
    public void getCipherType(String ssid) {
        List<ScanResult> scanResultList = mWifiManager.getScanResults();
        if (scanResultList == null) {
            return;
        }
        for (ScanResult scanResult : scanResultList) {
            if (!TextUtils.isEmpty(scanResult.SSID) && scanResult.SSID.equals(ssid)) {
                String capabilities = scanResult.capabilities;
                LogUtil.i("capabilities=" + capabilities);
                if (!TextUtils.isEmpty(capabilities)) {
                    if (capabilities.contains("WPA2") || capabilities.contains("wpa2")) {
                        LogUtil.i("wpa2");
                    } else if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                        LogUtil.i("wpa");
                    } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                        LogUtil.i("wep");
                    } else {
                        LogUtil.i("no");
                    }
                }
            }
        }
    }


}
