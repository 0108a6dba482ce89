/*
 * The constructor binds the adapter to the ListView and registers one receiver for scan results
 * and network-state changes; onDestroy unregisters it and drops pending timers. scanWifi arms a
 * 15-second timeout, and onScanResults filters and sorts the results, refreshes the list and
 * reports to the listener only for a scan it asked for. Tapping a row runs connect and then
 * enable, which arms a 30-second timeout that the network-state broadcast cancels once the chosen
 * SSID is connected. Every timer runs on one main-thread Handler.
 */
package com.quarero.carnet.common.wifilist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.carnet.common.R;
import com.quarero.carnet.common.dialog.TimaDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks, lists them in the given ListView and joins the one the user picks
 * (asking for the password of a new secured network). Results go to the IWifiListListener.
 */
public class WifiListPresenter {
    /**
     * Sent as onScanFailed's errorCode: 1 when SCAN_TIMEOUT passes without results, 2 when results
     * arrive but the filtered list is empty.
     */
    public static final int ERROR_SEARCH_TIMEOUT = 1;
    public static final int ERROR_NO_WIFI_FOUND = 2;
    static final long SCAN_TIMEOUT = 15 * 1000;
    static final long BACKSTAGE_INTERVAL = 20 * 1000;
    static final long CONNECT_TIMEOUT = 30 * 1000;

    private final Context context;
    private final IWifiListListener listener;
    private final WifiManager wifiManager;
    private final WifiUtil wifiUtil;
    /**
     * Row positions index this list, so it is refilled in place and followed by
     * notifyDataSetChanged.
     */
    private final List<ScanResult> wifiList = new ArrayList<>();
    private final WifiAdapter adapter = new WifiAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set while a scan asked by scanWifi waits for its results. */
    private boolean scanning;
    /**
     * SSID the last successful enable is waiting on; it is cleared by the success broadcast or by
     * connectTimeout.
     */
    private String connectingSsid;

    public WifiListPresenter(Context context, ListView listView, IWifiListListener listener) {
        this.context = context;
        this.listener = listener;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiUtil = WifiUtil.getInstance(context.getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(wifiList.get(position));
            }
        });
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /** Turns Wi-Fi on if needed and scans; the listener hears the result or a timeout. */
    public void scanWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        scanning = true;
        // Removing first keeps a single pending timeout when scanWifi is called twice.
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        // A refused (throttled) scan still leaves the last results to show.
        if (!wifiManager.startScan()) {
            onScanResults();
        }
    }

    /** Rescans every BACKSTAGE_INTERVAL; the list follows the results without telling the listener. */
    public void scanBackstageOn() {
        // Removing first means repeated calls never start two loops; the first rescan waits a full
        // interval.
        handler.removeCallbacks(backstageScan);
        handler.postDelayed(backstageScan, BACKSTAGE_INTERVAL);
    }

    public void scanBackstageOff() {
        handler.removeCallbacks(backstageScan);
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(receiver);
    }

    private void onScanResults() {
        handler.removeCallbacks(scanTimeout);
        // Results from background rescans update the list too, but only a scan started by scanWifi
        // reaches the listener. The flag is cleared so a later broadcast is not reported a second
        // time.
        boolean asked = scanning;
        scanning = false;
        List<ScanResult> results = wifiManager.getScanResults();
        List<ScanResult> list = results == null ? new ArrayList<ScanResult>() : new ArrayList<>(results);
        wifiUtil.removeEmpty(list);
        wifiUtil.updateWifi(list);
        wifiUtil.sortByConnected(list);
        wifiList.clear();
        wifiList.addAll(list);
        adapter.notifyDataSetChanged();
        if (!asked) {
            return;
        }
        if (list.isEmpty()) {
            listener.onScanFailed(ERROR_NO_WIFI_FOUND, "no Wi-Fi found");
        } else {
            listener.onScanSuccess(list);
        }
    }

    private void connect(final ScanResult wifi) {
        if (wifiUtil.isWifiConnected(wifi.SSID)) {
            listener.onConnectSuccess();
            return;
        }
        // Saved configurations keep the SSID in double quotes, so the bare scan SSID is quoted
        // before the lookup; -1 is treated as not saved.
        int id = wifiUtil.IsConfiguration("\"" + wifi.SSID + "\"");
        if (id != -1) {
            enable(id, wifi.SSID);
        } else if (wifiUtil.getSecurity(wifi) == WifiUtil.SecurityType.OPEN) {
            enable(wifiUtil.AddWifiConfig(wifiList, wifi.SSID), wifi.SSID);
        } else {
            final TimaDialog dialog = new TimaDialog(context);
            dialog.buildDialog(wifi.SSID, null,
                    context.getString(R.string.wifi_cancel), null,
                    context.getString(R.string.wifi_connect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // The field comes from the dialog_wifi_password layout that
                            // setDialogContentView put into the dialog before show.
                            EditText password = dialog.findViewById(R.id.et_wifi_password);
                            dialog.dismiss();
                            enable(wifiUtil.AddWifiConfig(wifiList, wifi.SSID, password.getText().toString()), wifi.SSID);
                        }
                    });
            dialog.setDialogContentView(R.layout.dialog_wifi_password);
            dialog.show();
        }
    }

    private void enable(int networkId, String ssid) {
        // A -1 id from AddWifiConfig, or a refused enableNetwork, fails at once without arming the
        // timeout. The true flag asks the system to connect to this network and disable the
        // others.
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            listener.onConnectFailed();
            return;
        }
        connectingSsid = ssid;
        // Re-arming means a new attempt restarts the 30-second window and takes over
        // connectingSsid.
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                onScanResults();
            } else if (connectingSsid != null && wifiUtil.isWifiConnected(connectingSsid)) {
                connectingSsid = null;
                handler.removeCallbacks(connectTimeout);
                adapter.notifyDataSetChanged();
                listener.onConnectSuccess();
            }
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag makes results that arrive after the timeout update the list
            // without a second report.
            scanning = false;
            listener.onScanFailed(ERROR_SEARCH_TIMEOUT, "scan timeout");
        }
    };

    private final Runnable backstageScan = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            handler.postDelayed(this, BACKSTAGE_INTERVAL);
        }
    };

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Clearing the SSID stops a late connection broadcast from reporting success after the
            // failure.
            connectingSsid = null;
            listener.onConnectFailed();
        }
    };

    private class WifiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false);
            }
            ScanResult wifi = wifiList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_wifi_name)).setText(wifi.SSID);
            TextView state = convertView.findViewById(R.id.tv_wifi_state);
            // Each bind asks wifiUtil again, so the label follows the connection state whenever
            // the list is redrawn.
            state.setText(wifiUtil.isWifiConnected(wifi.SSID)
                    ? context.getString(R.string.wifi_connected) : wifiUtil.getMsgBySecurityType(wifi));
            return convertView;
        }
    }
}
