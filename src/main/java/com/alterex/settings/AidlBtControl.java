/*
 * Keeps one shared binding to a settings service and exposes its remote interface to callers.
 * bindSettingsService starts the bind, the connection callback fills mBfsService once the system
 * connects, and unbindSettingsService or a disconnect clears it again. Binding completes later, so
 * callers must check mBfsService for null before each call.
 */
package com.alterex.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarero.carnet.common.util.LogUtil;

public class AidlBtControl {
	private static AidlBtControl instance;
	private Context mContext;
	public ISettingsService mBfsService = null;// 供bfsbt调用的服务
	private boolean mBound;

	private AidlBtControl(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The context passed on the first call is kept for the life of the process; contexts passed on
	 * later calls are ignored.
	 */
	public static AidlBtControl getInstance(Context ctx) {
		if (instance == null) {
			instance = new AidlBtControl(ctx);
		}
		return instance;
	}

	public void bindSettingsService(Intent serviceIntent) {
		LogUtil.d("bfs bindSettingsService ----");
		try {
			mContext.bindService(serviceIntent, settingsServiceConnection,
					Context.BIND_AUTO_CREATE);
			mBound = true;
		} catch (Exception exception) {
			LogUtil.e(exception.getMessage());
		}
	}

	public void unbindSettingsService() {
		// Unbinds once per bind, connected or not, and drops the service with it.
		if (mBound) {
			mBound = false;
			mBfsService = null;
			mContext.unbindService(settingsServiceConnection);
		}
	}

	private ServiceConnection settingsServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d("bfs onServiceConnected---");
			mBfsService = ISettingsService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d("bfs onServiceDisconnected---");
			mBfsService = null;
		}
	};

}
