/*
 * Turns the broadcast the system sends when system dialogs close into callbacks for the home key,
 * the recent-apps key and screen lock. The receiver is built only in setOnHomePressedListener, so
 * that call must come before startWather. stopWather should only follow a startWather that
 * registered the receiver, since unregistering a receiver that is not registered throws.
 */
package com.android.multiscreen.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quarero.carnet.common.util.LogUtil;

/**
 * 监听Home键
 */
public class HomeWatcher {
	/** 记录系统按键广播接受器，检查手机按键操作 */
	class InnerRecevier extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		final String SYSTEM_DIALOG_REASON_LOCK = "lock";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// The reason extra names what closed the dialogs; a null reason is ignored
				// silently, and any other reason not matched below is only logged.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					LogUtil.i(LOG_TAG + "action: " + action + ", reason: "
							+ reason);
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						// short home key
						mListener.onHomePressed();
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						// long home key
						mListener.onRecentAppsPressed();
					} else if (reason.equals(SYSTEM_DIALOG_REASON_LOCK)) {
						mListener.onScreenLockPressed();
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			}
		}
	}

	// 业务逻辑监听
	public interface OnHomePressedListener {
		/**
		 * short home key event
		 */
		void onHomePressed();

		/**
		 * on long home key, usually trigger recent apps to show
		 */
		void onRecentAppsPressed();

		/**
		 * on lock screen pressed
		 */
		void onScreenLockPressed();
	}

	// log标签

	private static final String LOG_TAG = "HomeWatcher===";

	// 上下文
	private Context mContext;

	// 业务监听
	private OnHomePressedListener mListener;

	// 按键广播接受器
	private InnerRecevier mRecevier;

	// 过滤系统广播消息
	private IntentFilter mFilter;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public HomeWatcher(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // 过滤系统对话框关闭广播
	}

	/**
	 * Home监听接口回调方法设置
	 * 
	 * @param listener
	 */
	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.mListener = listener;
		// Call this before startWather: the receiver created here is the one that gets registered
		// and later unregistered.
		mRecevier = new InnerRecevier();
	}

	/**
	 * Home键监听
	 */
	public void startWather() {
		if (mRecevier != null) {
			// Registers on the stored context with the filter built in the constructor; no
			// callbacks arrive before this.
			mContext.registerReceiver(mRecevier, mFilter);
		}
	}

	/**
	 * Home键监听故解绑
	 */
	public void stopWather() {
		if (mRecevier != null) {
			mContext.unregisterReceiver(mRecevier);
		}
	}
}
