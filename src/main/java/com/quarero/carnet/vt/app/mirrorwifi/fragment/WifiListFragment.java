/*
 * Shows the Wi-Fi networks found nearby, with a loading indicator and a refresh button, and leaves
 * scanning and connecting to WifiListPresenter, whose results come back through IWifiListListener.
 * onCreateView builds the view; initView then creates a presenter bound to the list view and
 * starts a scan, and each scan result hides the loading indicator. Background scanning is turned
 * on in onResume and off in onPause, and the presenter is released in onDestroy; all three rely on
 * onCreateView having created it.
 */
package com.quarero.carnet.vt.app.mirrorwifi.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.view.GifView;
import com.quarero.carnet.common.wifilist.IWifiListListener;
import com.quarero.carnet.common.wifilist.WifiListPresenter;
import com.quarero.carnet.vt.app.mirrorwifi.R;

import java.util.List;

public class WifiListFragment extends Fragment implements View.OnClickListener,IWifiListListener {

    private static final String TAG = "WifiListFragment";
    private ListView wifiListView;
    private GifView loadingView;

    private WifiListPresenter presenter;
    private Context context;


    /**
     * The framework uses this constructor to recreate the fragment. An instance built this way
     * takes its activity as context in onCreateView.
     */
    public WifiListFragment(){
        super();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment built with the context constructor keeps that context; one rebuilt by the
        // framework falls back to its activity.
        if (context == null) context = getActivity();
        // Inflated with a null parent, so the root view gets no layout params from the container.
        View view = inflater.inflate(R.layout.screen_wifi_fragment, null);
        initView(view);
        return view;
    }

    @SuppressLint("ValidFragment")
    public WifiListFragment(Context context) {
        this.context = context;
    }

    private ImageView refreshView;

    public void initView(View view){
        refreshView = view.findViewById(R.id.ivRefresh);
        loadingView = view.findViewById(R.id.gvLoading);
        wifiListView = view.findViewById(R.id.connect_wifi_list);

        // A new presenter and a new scan are made each time the view is built, including each time
        // FgMirrorWifi adds this fragment again.
        presenter = new WifiListPresenter(context, wifiListView, this);
        presenter.scanWifi();
        showLoading(true);
        // Refresh rescans and shows loading again until onScanSuccess or onScanFailed hides it.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                presenter.scanWifi();
                showLoading(true);
            }
        });

    }

    @Override public void onClick(View v) {

    }

    private void showLoading(boolean show){
        if(show){
            loadingView.setVisibility(View.VISIBLE);
        }else {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override public void onResume() {
        super.onResume();
        LogUtil.i("scanBackstageOn===" + "  onResume");
        // Background scanning runs only while the fragment is resumed; onPause turns it off.
        presenter.scanBackstageOn();
    }

    @Override public void onPause() {
        super.onPause();
        LogUtil.i("scanBackstageOn===" + "  onPause");
        presenter.scanBackstageOff();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override public void onScanSuccess(List<ScanResult> list) {
        showLoading(false);
    }

    /**
     * Every failure hides the loading indicator; only the timeout and no-Wi-Fi codes show a toast,
     * and any other code is silent.
     */
    @Override public void onScanFailed(int errorCode, String msg) {
        showLoading(false);
        if(errorCode == WifiListPresenter.ERROR_SEARCH_TIMEOUT){
            Toast.makeText(context, "WiFi扫描超时", Toast.LENGTH_SHORT).show();
        }else if(errorCode == WifiListPresenter.ERROR_NO_WIFI_FOUND){
            Toast.makeText(context, "没有搜索到WiFi", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onConnectSuccess() {
        // Connection results are reported only as toasts; nothing else on the screen changes here.
        Toast.makeText(context, "WiFi连接成功", Toast.LENGTH_SHORT).show();
    }

    @Override public void onConnectFailed() {
        Toast.makeText(context, "WiFi连接失败", Toast.LENGTH_SHORT).show();
    }

}
