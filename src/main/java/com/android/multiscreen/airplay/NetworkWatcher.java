/*
 * Watches connectivity broadcasts, reports Wi-Fi gained or lost to an IConnectListener, and after
 * a loss polls in the background until the Wi-Fi hotspot is on. The receiver maps each broadcast
 * to a status code and acts only when it differs from the stored mNetworkStatus. A change to no
 * network starts ApStateThread, which checks the hotspot every 300 ms and posts to the handler,
 * which then calls apOpened. setOnConnectListener must precede startReceiver, and stopReceiver
 * both unregisters and ends polling.
 */
package com.android.multiscreen.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.util.WifiUtils;

public class NetworkWatcher {
	private static final int NETWORK_AP = 2;
	private static final int NETWORK_3G_4G = 0;
	private static final int NETWORK_WIFI = 1;
	private static final int NETWORK_NONE = -1;
	private static final String TAG = "NetworkWatcher===";

	private Context mContext;
	private InnerReceiver mReceiver;
	private IConnectListener mListener;

	private boolean mThreadRuning = true;
	private Thread mApThread;
	/**
	 * NETWORK_AP is never returned by getNetworkStatus, so the first broadcast after creation
	 * always counts as a change: a Wi-Fi broadcast moves the status from 2 to 1 and calls
	 * wifiConnected.
	 */
	private int mNetworkStatus = NETWORK_AP;
	private boolean isWifiConnected = true;

	/**
	 * Created with no looper argument, the handler runs on the thread that constructed this
	 * watcher; it checks the hotspot again before calling apOpened, because the state can change
	 * between posting and delivery.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1 && isWifiApOpened()) {
				LogUtil.i("NetworkWatcher====== ap opened at thread");
				mListener.apOpened();
			}
		}
	};

	public NetworkWatcher(Context context) {
		mContext = context;
		if (null == mReceiver) {
			mReceiver = new InnerReceiver();
		}
	}

	public void setOnConnectListener(IConnectListener listener) {
		this.mListener = listener;
	}

	public void startReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		mContext.registerReceiver(mReceiver, filter);
		mThreadRuning = true;
	}

	public void stopReceiver() {
		mThreadRuning = false;
		mContext.unregisterReceiver(mReceiver);
	}

	/**
	 * Combines the state in the broadcast's network extra with the type of the active network: no
	 * active network gives -1, connected Wi-Fi gives 1, connected mobile gives 0, and any other
	 * connected type or any non-connected state gives -1.
	 */
	public int getNetworkStatus(Context context, Intent intent) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = (NetworkInfo) intent
				.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
		NetworkInfo.State state = networkInfo.getState();
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (null == activeNetInfo) {
			LogUtil.i(TAG
					+ " wifi 已断开, mNetworkStatus = "
					+ mNetworkStatus);
			return NETWORK_NONE;
		}
		if (state == NetworkInfo.State.CONNECTED) {
			int activeType = activeNetInfo.getType();

			LogUtil.i(TAG + " CONNECTED activeNetInfo:"
					+ activeType + " mNetworkStatus = "
					+ mNetworkStatus);
			if (activeType == ConnectivityManager.TYPE_WIFI) {
				return NETWORK_WIFI;
			} else if (activeType == ConnectivityManager.TYPE_MOBILE) {
				return NETWORK_3G_4G;
			} else {
				LogUtil.e(TAG
						+ " NetworkInfo.State.CONNECTED type: " + activeType);
			}
		} else {
			LogUtil.e(TAG + " network state unknown! state: "
					+ state);
			return NETWORK_NONE;
		}

		return NETWORK_NONE;
	}

	class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			LogUtil.i(TAG + "  all action: " + action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				int netStatus = getNetworkStatus(context, intent);
				if (mNetworkStatus != netStatus) {
					mNetworkStatus = netStatus;
					switch (mNetworkStatus) {
					// A change to NETWORK_NONE starts a poll thread unless one is still polling.
					case NETWORK_NONE:
						mListener.wifiDisconnected();
						LogUtil.i(TAG + " ApStateThread start...");
						/* check ap is opened or not */
						if (mApThread == null || !mApThread.isAlive()) {
							mApThread = new Thread(new ApStateThread());
							mApThread.start();
						}
						break;
					case NETWORK_AP:
						break;
					case NETWORK_WIFI:
						mListener.wifiConnected();
						break;
					case NETWORK_3G_4G:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private boolean isWifiApOpened() {
		return WifiUtils.getInstance(mContext).getWifiApState();
	}

	class ApStateThread implements Runnable {

		/**
		 * The loop ends when the hotspot is on or stopReceiver clears the flag; a switch to Wi-Fi
		 * is checked after each sleep and ends the thread without posting.
		 */
		@Override
		public void run() {
			/* use thread to detect if ap opened */
			while (mThreadRuning && !isWifiApOpened()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mNetworkStatus == NETWORK_WIFI) {
					return;
				}
			}
			if (!mThreadRuning) {
				LogUtil.i(TAG + " ApStateThread exit threadRuning = " + mThreadRuning);
				return;
			}
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
			LogUtil.i(TAG + " message for wifi ap opened.");
		}

	}

}
