package com.quarero.carnet.common.wifilist;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Results of WifiListPresenter's scans and connection attempts.
 */
public interface IWifiListListener {
    void onScanSuccess(List<ScanResult> list);

    void onScanFailed(int errorCode, String msg);

    void onConnectSuccess();

    void onConnectFailed();
}
