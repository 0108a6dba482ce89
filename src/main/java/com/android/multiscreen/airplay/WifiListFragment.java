/*
 * Shows a Wi-Fi list screen whose scanning, listing and connecting are handed to a
 * WifiListPresenter, while this fragment shows a loading animation and toasts for the presenter's
 * results. initView creates the presenter and starts a scan, the refresh icon repeats it, and the
 * scan callbacks hide the loader. Lifecycle calls then switch background scanning on in onResume
 * and off in onPause, and release the presenter in onDestroy; all three depend on onCreateView
 * having run first.
 */
package com.android.multiscreen.airplay;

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
import com.quarero.carnet.vt.app.mirrorios.R;

import java.util.List;

/**
 * Wifi列表显示
 */
public class WifiListFragment extends Fragment implements View.OnClickListener,IWifiListListener{

	private static final String TAG = WifiListFragment.class.getSimpleName();
	private Context mContext;
	private GifView loading;
	private ListView wifiListView;
	private WifiListPresenter wifiListPresenter;
    private ImageView ivRefresh;//刷新ImageView

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the system through the no-argument constructor, the fragment uses its activity.
		if (mContext == null) {
			mContext = getActivity();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// With a null parent the view is not attached here and the layout's root attributes have
		// no parent to size against; the fragment manager attaches the returned view.
		View rootView = inflater.inflate(R.layout.screen_wifi_fragment, null);
		initView(rootView);
		return rootView;
	}


	/**
	 * This constructor supplies the context directly; the lint suppression covers fragments with a
	 * non-default constructor, which the system does not use when it re-creates the fragment.
	 */
	@SuppressLint("ValidFragment")
	public WifiListFragment(Context context){
		this.mContext = context;
	}

	public WifiListFragment(){

	}

	public void initView(View rootView){
		ivRefresh = rootView.findViewById(R.id.ivRefresh);
		loading = rootView.findViewById(R.id.gvLoading);
		wifiListView = rootView.findViewById(R.id.connect_wifi_list);
		// The presenter fills wifiListView and reports back through this fragment's
		// IWifiListListener methods.
		wifiListPresenter = new WifiListPresenter(mContext,wifiListView,this);
		wifiListPresenter.scanWifi();
		showGifLoading(true);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiListPresenter.scanWifi();
				showGifLoading(true);
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	private void showGifLoading(boolean isShow){
		if(isShow) {
			loading.setVisibility(View.VISIBLE);
		}else{
			loading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i("scanBackstageOn===  onResume");
		wifiListPresenter.scanBackstageOn();
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.i("scanBackstageOn===  onPause");
		wifiListPresenter.scanBackstageOff();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wifiListPresenter.onDestroy();
	}

	@Override
	public void onScanSuccess(List<ScanResult> wifiList) {
		showGifLoading(false);
	}

	@Override
	public void onScanFailed(int errorCode, String msg) {
		// Every failure hides the loader; only the timeout and no-network-found codes get a toast,
		// and other codes pass silently.
		showGifLoading(false);
		if(errorCode == WifiListPresenter.ERROR_SEARCH_TIMEOUT){
			Toast.makeText(mContext,"WiFi扫描超时",Toast.LENGTH_SHORT).show();
		}else if(errorCode == WifiListPresenter.ERROR_NO_WIFI_FOUND){
			Toast.makeText(mContext,"没有搜索到WiFi",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConnectSuccess() {
		Toast.makeText(mContext,"WiFi连接成功",Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnectFailed() {
		Toast.makeText(mContext,"WiFi连接失败",Toast.LENGTH_SHORT).show();
	}

}
