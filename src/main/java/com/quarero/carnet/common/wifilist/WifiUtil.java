/*
 * Wraps the system Wi-Fi and connectivity services to read scan results, look up saved networks,
 * add new network entries and tidy scan lists for display. A single shared instance holds the
 * first Context it was given and the WifiManager taken from it, and every method works through
 * that manager. Scan-list helpers change the caller's list in place. updateWifi keeps one entry
 * per name and then calls sortByTima, which calls sortByLevel to order each group by signal
 * strength. Saved configurations store SSIDs wrapped in double quotes, which is the form lookups
 * by name must use.
 */
package com.quarero.carnet.common.wifilist;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WifiUtil {
    private static final String TAG = "WifiUtils";

    private WifiManager wifiManager;
    private Context context;

    /**
     * Created lazily by getInstance, then shared for the life of the process.
     */
    private static WifiUtil instance;

    /**
     * Only the first call's context is kept; later calls return the same object and ignore their
     * argument.
     */
    public static WifiUtil getInstance(Context context) {
        if (null == instance) {
            instance = new WifiUtil(context);
        }

        return instance;
    }

    private WifiUtil(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns whatever the manager last stored; this does not start a new scan.
     */
    public List<ScanResult> getScanResult() {
        List<ScanResult> results = wifiManager.getScanResults();

        return results;
    }

    public boolean isWifiConnected(String ssid) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (info == null) {
            return false;
        }

        if (info.isConnected()) {
            // The connection info reports the SSID wrapped in double quotes, so the plain name is
            // quoted before comparing; "Home" matches "\"Home\"".
            if (("\"" + ssid + "\"").equals(wifiInfo.getSSID())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the networkId of the first saved network whose stored SSID equals the argument
     * exactly, or -1 if none does; names saved by AddWifiConfig are quoted, so callers pass the
     * quoted form.
     */
    public int IsConfiguration(String SSID) {
        List<WifiConfiguration> mListWifiConfig = wifiManager.getConfiguredNetworks();
        Log.i(TAG,"IsConfiguration size:" + String.valueOf(mListWifiConfig.size()));

        for (int i = 0; i < mListWifiConfig.size(); i++) {
            WifiConfiguration mWifiConfiguration = mListWifiConfig.get(i);

            if (mWifiConfiguration.SSID.equals(SSID)) {
                return mListWifiConfig.get(i).networkId;
            }
        }

        return -1;
    }

    /**
     * Same exact-match lookup as IsConfiguration, but returns the whole configuration, or null
     * when nothing matches.
     */
    public WifiConfiguration getWifiConfig(String SSID) {
        List<WifiConfiguration> mListWifiConfig = wifiManager.getConfiguredNetworks();

        for (int i = 0; i < mListWifiConfig.size(); i++) {
            WifiConfiguration mWifiConfiguration = mListWifiConfig.get(i);

            if (mWifiConfiguration.SSID.equals(SSID)) {
                return mListWifiConfig.get(i);
            }

        }

        return null;
    }

    /**
     * Adds a WPA-style pre-shared-key network for the first scan entry with this name that the
     * manager accepts; returns its new networkId, or -1 if no entry matched or every add failed.
     */
    public int AddWifiConfig(List<ScanResult> wifiList, String ssid, String pwd) {
        int wifiId = -1;

        for (int i = 0; i < wifiList.size(); i++) {
            ScanResult wifi = wifiList.get(i);

            if (wifi.SSID.equals(ssid)) {
                Log.i(TAG,"AddWifiConfig equals");

                WifiConfiguration wifiCong = new WifiConfiguration();
                wifiCong.SSID = "\"" + wifi.SSID + "\"";
                wifiCong.preSharedKey = "\"" + pwd + "\"";
                wifiCong.hiddenSSID = false;
                wifiCong.status = WifiConfiguration.Status.ENABLED;

                // addNetwork returns -1 on failure, so the loop moves on to any later scan entry
                // with the same name.
                wifiId = wifiManager.addNetwork(wifiCong);
                if (wifiId != -1) {
                    break;
                }
            }
        }

        return wifiId;
    }

    /**
     * Open-network variant: no key is set and key management is limited to NONE.
     */
    public int AddWifiConfig(List<ScanResult> wifiList, String ssid) {
        int wifiId = -1;

        for(int i = 0; i < wifiList.size(); i ++) {
            ScanResult wifi = wifiList.get(i);

            if (wifi.SSID.equals(ssid))
            {
                Log.i(TAG,"AddWifiConfig equals");

                WifiConfiguration wifiCong = new WifiConfiguration();
                wifiCong.SSID = "\"" + wifi.SSID + "\"";
                wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiCong.status = WifiConfiguration.Status.ENABLED;

                wifiId = wifiManager.addNetwork(wifiCong);
                if (wifiId != -1)
                {
                    break;
                }
            }
        }

        return wifiId;
    }

    /**
     * 获取某个网络的安全证书方式
     */
    public SecurityType getSecurity(ScanResult wifiScanResult) {
        // Checks go from most specific to least, so order decides the result:
        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" returns WPA_WPA2 at the first test, never reaching
        // the plain WPA test.
        String desc = wifiScanResult.capabilities;
        if (!TextUtils.isEmpty(desc)) {
            if ((desc.contains("WPA-PSK") || desc.contains("wpa-psk"))
                    && (desc.contains("WPA2-PSK") || desc.contains("wpa2-psk"))) {
                return SecurityType.WPA_WPA2;
            } else if ((desc.contains("WPA2-PSK") || desc.contains("wpa2-psk"))
                    && (desc.contains("WPS") || desc.contains("wps"))) {
                return SecurityType.WPA2_WPS;
            } else if (desc.contains("WPA") || desc.contains("wpa")) {
                return SecurityType.WPA2;
            } else if (desc.contains("WEP") || desc.contains("wep")) {
                return SecurityType.WEP;
            } else if (desc.contains("EAP") || desc.contains("eap")) {
                return SecurityType.EAP;
            } else {
                return SecurityType.OPEN;
            }
        }

        // An empty or null capabilities string gives INVALID.
        return SecurityType.INVALID;
    }

    public enum SecurityType{
        OPEN          ,
        WPA2           ,
        WPA_WPA2     ,
        WPA2_WPS     ,
        WEP           ,
        EAP           ,
        INVALID       ,
    }

    /**
     * Maps the detected security type to a short display label.
     */
    public String getMsgBySecurityType(ScanResult wifiScanResult) {
        SecurityType securityType = getSecurity(wifiScanResult);
        String msg = null;
        switch (securityType) {
            case WPA_WPA2:
                msg = "WPA/WPA2";
                break;
            case WPA2_WPS:
                msg = "WPA2(WPS)";
                break;
            case WPA2:
                msg = "WPA2";
                break;
            case WEP:
                msg = "WEP";
                break;
            case EAP:
                msg = "EAP";
                break;
            case OPEN:
                msg = "OPEN";
                break;
            // INVALID maps to an empty label.
            case INVALID:
                msg = "";
                break;
            default:
                break;
        }

        return msg;
    }

    /**
     * Compares every pair sharing a name and marks the weaker one, or the earlier one on a tie, so
     * only the strongest of each name is kept.
     */
    public void removeDuplication(List<ScanResult> list) {
        List<ScanResult> tmpList = new ArrayList<ScanResult>();

        for (int i=0; i<list.size(); ++i) {
            for (int j=i+1; j<list.size(); ++j) {
                if (list.get(i).SSID.equals(list.get(j).SSID)) {
                    if (list.get(i).level > list.get(j).level) {
                        tmpList.add(list.get(j));
                    } else {
                        tmpList.add(list.get(i));
                    }
                }
            }
        }

        // Removal happens after the scan so the indexes used in the loops stay valid.
        list.removeAll(tmpList);
    }

    public void removeEmpty(List<ScanResult> list) {
        List<ScanResult> tmpList = new ArrayList<ScanResult>();

        for (ScanResult item : list) {
            // Strips all whitespace first, so names made only of spaces count as empty and are
            // removed.
            if (TextUtils.isEmpty(item.SSID.replaceAll("\\s*", ""))) {
                tmpList.add(item);
            }
        }

        list.removeAll(tmpList);
    }

    public void sortByLevel(List<ScanResult> list) {
        Collections.sort (list, new LevelComparator());
    }

    /**
     * Splits the list into names starting with "TIMA_", ignoring case, and all others, sorts each
     * by signal, then writes that group first and the rest after it.
     */
    public void sortByTima(List<ScanResult> list) {
        List<ScanResult> timaList = new ArrayList<ScanResult>();
        List<ScanResult> othList = new ArrayList<ScanResult>();

        for (ScanResult item : list) {
            Log.d(TAG, "sortByTima: " + item.toString());;
            if (item.SSID.toUpperCase().startsWith("TIMA_")) {
                timaList.add(item);
            } else {
                othList.add(item);
            }
        }

        sortByLevel(timaList);
        sortByLevel(othList);
        // The list is cleared and refilled, so the caller's own list object ends up reordered.
        list.clear();;
        list.addAll(timaList);
        list.addAll(othList);
    }

    /**
     * Moves the first entry whose name matches the current connection to the front; the list is
     * left as it is when none matches.
     */
    public void sortByConnected(List<ScanResult> list) {
        if (null == list) {
            return;
        }

        ScanResult connected = null;

        for (ScanResult item : list) {
            // Each call queries the system services again, once for every item until a match is
            // found.
            if (isWifiConnected(item.SSID)) {
                connected = item;
                break;
            }
        }

        if (null != connected) {
            list.remove(connected);
            list.add(0, connected);
        }
    }

    /**
     * Drops entries with empty names, keeps one entry per name, then applies the grouped signal
     * ordering.
     */
    public void updateWifi(List<ScanResult> list) {
        if (null == list) {
            return;
        }

        HashMap<String, ScanResult> wifiSet = new HashMap<String, ScanResult>();

        for (ScanResult item : list) {
            if (TextUtils.isEmpty(item.SSID)) {
                continue;
            }

            ScanResult temp = wifiSet.get(item.SSID);
            // Keeps the entry already stored when its level is equal or higher, so ties go to the
            // earlier entry.
            if (null != temp &&
                    temp.level >= item.level) {
                item = temp;
            }

            wifiSet.put(item.SSID, item);
        }

        list.clear();
        list.addAll(wifiSet.values());
        // HashMap values come in no set order, so this sort decides the final order.
        sortByTima(list);
    }

    /**
     * Orders strongest signal first, because the arguments are passed to compareSignalLevel
     * swapped.
     */
    private class LevelComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByLevel((ScanResult)lhs, (ScanResult)rhs);
        }

        public int compareByLevel(ScanResult lhs, ScanResult rhs) {
            return WifiManager.compareSignalLevel(rhs.level, lhs.level);
        }
    }

    /**
     * Maps an RSSI in dBm to a 1 to 4 bar count: -60 gives 4, -70 gives 3, -80 gives 2 and -90
     * gives 1.
     */
    public int getLevel(int rssi) {
        int level = 0;
        if (rssi >= -65) {
            level = 4;
        } else if (rssi >= -75 && rssi < -65) {
            level = 3;
        } else if(rssi >= -85 && rssi < -75) {
            level = 2;
        } else if(rssi < -85){
            level = 1;
        }
        return level;
    }
}
