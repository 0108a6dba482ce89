/*
 * Runs one screen-mirroring session. The presenter turns view actions into ActionBean command
 * strings sent through WamJni, and sends touch input to the same bridge as packed little-endian
 * control records. The constructor copies the native library from assets into the cache directory
 * and loads it before WamJni is built. Commands coming back from WamJni are posted to mHandler and
 * handled by name in onC2J, which calls the view and sometimes sends a follow-up command. Data
 * frames go straight to RenderModel. The first surfaceChanged after start posts the message that
 * creates and starts WamJni. Shell helpers check for adb and start it.
 */
package com.quarero.carnet.mr.a.p;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quarero.carnet.mr.a.b.ActionBean;
import com.quarero.carnet.mr.a.b.DeviceBean;
import com.quarero.carnet.mr.a.jni.Frame;
import com.quarero.carnet.mr.a.jni.WamJni;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.m.RenderModel;
import com.quarero.carnet.mr.a.util.AssetsUtil;
import com.quarero.carnet.mr.a.util.FileUtil;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.mr.a.v.IRenderView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Vector;

public class RenderPresenter implements IRenderPresenter {

	/**
	 * Number of pointers down. ACTION_DOWN sets it to 1, POINTER_DOWN raises it, and each up
	 * lowers it. It is read only in log output.
	 */
	private int fingers = 0;

	private IRenderView mView;
	private WamJni mWam;
	private Context mContext;
	private SurfaceView mSurfaceView;
	private CacheModel mCache;
	/**
	 * One touch record is built here at a time. doTouchEvent clears it and sends the backing array
	 * up to its position. A move record takes 2 bytes plus 5 per pointer, so up to 12 pointers fit
	 * (62 bytes).
	 */
	private ByteBuffer mCtrl = ByteBuffer.allocate(64);
	private static final String TAG = "wcs";
	/**
	 * Static, so it is shared by every presenter in the process. Once it is set, later presenters
	 * skip the asset copy and load the cached file again.
	 */
	private static boolean mloadWamSoFlag = false;
	/**
	 * Only the first surfaceChanged starts the native side. It is never reset, so surface changes
	 * after a later start post the record-reset message instead.
	 */
	private boolean mFirst = true;
	/**
	 * The same value is passed to the WamJni constructor.
	 */
	private int mType = 1;

	public RenderPresenter(IRenderView view, int type) {
		Log.i(TAG, "J presenter create ");
		mView = view;
		mType = type;
		mContext = view.getContext();
		mSurfaceView = view.getSurfaceView();
		// Field initializers run before this body, so mRenderModelListener and mHandler are
		// already non-null when they are handed on or used in callbacks.
		mRender = new RenderModel(mSurfaceView, mRenderModelListener);
		mCache = CacheModel.getInstance(mContext);
		// Seeds the cached bitrate from the view, so doSetRate sends a command only when a new
		// value differs from it.
		mCache.mLocalBitrate = mView.getBitrateRatio();
		// The library must be loaded before WamJni is constructed below.
		prepareSo();

		// Commands from WamJni go through mHandler. Frames are handed to the render model
		// directly, on whichever thread WamJni calls back on.
		mWam = new WamJni(mContext, type, new WamJni.WamListener() {
			@Override
			public void onRecvCmd(int type, String cmd) {
				// The callback hands the command to mHandler, so it is handled on the handler's
				// thread. The type becomes msg.what, which shares the code space with 3, 4 and 5
				// used in this class. Only type 2 reaches onC2J.
				Log.d(TAG, "J onRecvCmd mHandler="+mHandler);				
				if(mHandler!=null)
				{					
					Message msg = Message.obtain();
					msg.what = type;
					msg.obj = cmd;
					boolean result= mHandler.sendMessage(msg);
					Log.d(TAG, "J onRecvCmd result="+result);
				}
			}

			@Override
			public void onRecvData(int type, Frame frame) {
				// The frame is changed in place: its reported size drops by 10 before the renderer
				// queues it.
				frame.mDataSize -= 10;
				mRender.addPacker(frame);
			}

		});
		// The cache path is set only after construction, so WamJni is created without it.
		mWam.setCachePath(mCache.getCachePath());

	}

	/**
	 * Ensures the cache directory exists, copies the library from assets only while no load has
	 * succeeded in this process, then loads it from the cache path with System.load. Any Error
	 * during loading is caught and printed, so construction goes on. In that case the flag stays
	 * false and the next presenter copies the file again.
	 */
	private void prepareSo() {

		Log.i(TAG, "J presenter prepareSo");
		String cachePath = CacheModel.getInstance(mContext).getCachePath();
		FileUtil.createDirFile(cachePath);

		if (!mloadWamSoFlag) {
			AssetsUtil.copyFilesFassets(mContext, "libwam.so", cachePath
					+ "libwam.so");
		}

		try {
			Log.i(TAG, "J Prepareso load so" + cachePath);
			// If the copy left no file, nothing is loaded and the flag stays false.
			if (FileUtil.isFileExists(cachePath + "libwam.so")) {
				System.load(cachePath + "libwam.so");
				mloadWamSoFlag = true;

			} else {
				Log.e(TAG, "J Prepareso cannot find libwam.so");
			}
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a surface callback. All work happens in surfaceChanged, which records the local
	 * size and posts either message 3 or message 4 to mHandler.
	 */
	public void start() {
		Log.i(TAG, "J presenter start ");
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(TAG, "J presenter start surfaceCreated");

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.d(TAG, "J presenter start surfaceChanged:" + width + " "
						+ height);

				CacheModel.getInstance(mContext).mLocalWidth = width;
				// Rounds the height down to an even number. For example, 721 becomes 721 / 2 =
				// 360, then 360 * 2 = 720.
				CacheModel.getInstance(mContext).mLocalHeight = height / 2 * 2;

				// The first change posts 3, which creates and starts WamJni. Every later change
				// posts 4, which sends a record-reset command.
				if (mFirst == true) {
					mFirst = false;

					Message msg = Message.obtain();
					msg.what = 3;
					mHandler.sendMessage(msg);

				} else {

					Message msg = Message.obtain();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.d(TAG, "J presenter start surfaceDestroyed");
			}
		});
	}

	/**
	 * Sends the screen-end and disconnect commands while WamJni is still running, then stops it
	 * and raises its three stop flags.
	 */
	public void stop() {
		Log.i(TAG, "J presenter stop ");
		doStopMirror();
		doDisconnect();
		mWam.stop();
		mWam.mStopRecvData = true;
		mWam.mStopDoData = true;
		mWam.mStopCmd = true;
	}

	@Override
	public void doConnect(String ip, int port) {
		Log.i(TAG, "J presenter doConnect ");
		StringBuffer p = new StringBuffer();
		p.append("ip");
		p.append(":");
		p.append(ip);
		p.append(";");
		p.append("port");
		p.append(":");
		p.append(port);
		p.append(";");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_CONNECT, p.toString());
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doDisconnect() {
		Log.i(TAG, "J presenter doDisconnect ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_DISCONNECT);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doAuth() {
		Log.i(TAG, "J presenter doAuth ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_AUTH_BEGIN);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doStartMirror() {
		Log.i(TAG, "J presenter doStartMirror ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_SCREEN_BEGIN);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doStopMirror() {
		Log.i(TAG, "J presenter doStopMirror ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_SCREEN_END);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doRebrowse() {
		Log.i(TAG, "J presenter doRebrowse ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_DEVICE_REBROWSE);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doStart() {
		Log.i(TAG, "J presenter onStart \n");
		start();
	}

	@Override
	public void doStop() {
		Log.i(TAG, "J presenter onStop \n");
		stop();
	}

	@Override
	public void doDestroy() {
		Log.i(TAG, "J presenter onDestroy \n");
		mWam.destroy();
		mRender.onDestroy();
	}

	@Override
	public boolean doTouchEvent(MotionEvent event) {

		mCtrl.clear();

		// ByteBuffer defaults to big-endian. This makes each putShort write the low byte first.
		mCtrl.order(ByteOrder.LITTLE_ENDIAN);
		mCtrl.put((byte) 0x02);

		// Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match their cases
		// whichever finger changed.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		byte index = (byte) event.getActionIndex();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mCtrl.put((byte) action);
			mCtrl.put(index);
			// getX() with no argument reads pointer 0. That matches DOWN and UP, where only one
			// pointer is down.
			short down_x = (short) event.getX();
			short down_y = (short) event.getY();
			mCtrl.putShort(down_x);
			mCtrl.putShort(down_y);

			fingers = 1;

			Log.d(TAG,
					"ACTION_DOWN "
							+ String.format("%02x %04x %04x", index, down_x,
									down_y) + " " + fingers);
			break;
		case MotionEvent.ACTION_UP:
			mCtrl.put((byte) action);
			mCtrl.put(index);
			short up_x = (short) event.getX();
			short up_y = (short) event.getY();
			mCtrl.putShort(up_x);
			mCtrl.putShort(up_y);

			fingers--;

			Log.d(TAG,
					"ACTION_UP "
							+ String.format("%02x %04x %04x", index, up_x,
									up_y) + " " + fingers);
			break;
		case MotionEvent.ACTION_MOVE:
			mCtrl.put((byte) action);
			// Every pointer is written. The index byte is the loop position, not the pointer id.
			for (int i = 0; i < event.getPointerCount(); i++) {
				byte pointer_index = (byte) i;
				mCtrl.put(pointer_index);
				short move1_x = (short) event.getX(i);
				short move1_y = (short) event.getY(i);
				mCtrl.putShort(move1_x);
				mCtrl.putShort(move1_y);

				Log.d(TAG,
						"ACTION_MOVE1 "
								+ String.format("%02x %04x %04x %02x", index,
										move1_x, move1_y, pointer_index) + " "
								+ fingers);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mCtrl.put((byte) action);
			mCtrl.put(index);
			// Reads the coordinates of the pointer that changed, given by the action index.
			short pdown_x = (short) event.getX(event.getActionIndex());
			short pdown_y = (short) event.getY(event.getActionIndex());
			mCtrl.putShort(pdown_x);
			mCtrl.putShort(pdown_y);

			fingers++;

			Log.d(TAG,
					"ACTION_POINTER_DOWN "
							+ String.format("%02x %04x %04x", index, pdown_x,
									pdown_y) + " " + fingers);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mCtrl.put((byte) action);
			mCtrl.put(index);
			short pup_x = (short) event.getX(event.getActionIndex());
			short pup_y = (short) event.getY(event.getActionIndex());
			mCtrl.putShort(pup_x);
			mCtrl.putShort(pup_y);

			fingers--;

			Log.d(TAG,
					"ACTION_POINTER_UP "
							+ String.format("%02x %04x %04x", index, pup_x,
									pup_y) + " " + fingers);
			break;
		default:
			break;
		}
		doCtrl(mCtrl.array(), mCtrl.position());
		return true;
	}

	@Override
	public void doCtrl(byte[] data, int length) {
		mWam.sendCtrl(data, length);
	}

	@Override
	public void doBT(String mac, String mode) {
		Log.i(TAG, "J presenter doBT ");
		StringBuffer p = new StringBuffer();
		p.append("param1");
		p.append(":");
		p.append(mac);
		p.append(";");
		p.append("param2");
		p.append(":");
		p.append(mode);
		p.append(";");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_DEVICE_BT, p.toString());
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doScreenOn() {
		Log.i(TAG, "J presenter doScreenOn ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_M_SCREEN_ON);
		mWam.sendCmd(action.toString());
	}

	@Override
	public void doSync() {
		Log.i(TAG, "J presenter doSync ");
		mRender.onSync();
	}

	/**
	 * Sends a rate command only when the rate differs from the cached one and lies in 1 to 16. The
	 * cache is updated only after sending. For example, with 8 cached, a rate of 12 sends
	 * "rate:12;" and caches 12, while a rate of 20 or 0 is ignored and 8 is kept.
	 */
	@Override
	public void doSetRate(int rate) {
		Log.i(TAG, "J presenter doSetRate " + rate);
		if (mCache.mLocalBitrate != rate) {
			if (rate > 0 && rate < 17) {
				StringBuffer p = new StringBuffer();
				p.append("rate");
				p.append(":");
				p.append(rate);
				p.append(";");
				ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_M_RATE, p.toString());
				mWam.sendCmd(action.toString());
				mCache.mLocalBitrate = rate;
			}
		}
	}

	public void doRecordReset() {
		Log.i(TAG, "J presenter doRecordReset ");
		ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_RECORD_RESET);
		mWam.sendCmd(action.toString());
	};

	/**
	 * Sent from ApkPrepareTask once prepareApk has returned.
	 */
	public void doApkPrepared() {
		Log.i(TAG, "J presenter doApkPrepared ");
		ActionBean action = new ActionBean(ActionBean.C_USB_APK_PREPARED);
		mWam.sendCmd(action.toString());
	}

	private RenderModel mRender;

	/**
	 * STATE_SCREEN becomes message 5, so onMrScreen(true) runs on the handler's thread rather than
	 * the renderer's. Other states are ignored.
	 */
	private RenderModel.StateListener mRenderModelListener = new RenderModel.StateListener() {
		@Override
		public void OnStateChanged(RenderModel.State state) {
			switch (state) {
			case STATE_SCREEN:

				Message msg = Message.obtain();
				msg.what = 5;
				boolean result = mHandler.sendMessage(msg);
				Log.d(TAG, "J onRecvCmd result=" + result);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * presenter. Codes 3, 4 and 5 come from this class and 2 from WamJni. Any other code is
	 * dropped.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				doRecordReset();
				break;
			case 3:
				// The native side must be created before it is started.
				mWam.create();
				mWam.start();
				break;
			case 2: {
				String str_cmd = (String) msg.obj;
				onC2J(str_cmd);
				break;
			}
			case 5:
				onMrScreen(true);
				break;
			default:
				break;
			}
		}
	};

	private static long m_first = 0;

	private static long m_pts = 0;

	private static long vt_first = 0;

	private static long vt_pts = 0;

	private void testLate(byte[] data, int length, int len) {
		{

			long vt_time = System.nanoTime() / 1000 / 1000;

			// little-endian 64-bit timestamp stored 10 bytes before the end
			long data_pts = ((data[len - 10] & (long) 0x00000000000000FF) << 0)
					| ((data[len - 9] & (long) 0x00000000000000FF) << 8)
					| ((data[len - 8] & (long) 0x00000000000000FF) << 16)
					| ((data[len - 7] & (long) 0x00000000000000FF) << 24)
					| ((data[len - 6] & (long) 0x00000000000000FF) << 32)
					| ((data[len - 5] & (long) 0x00000000000000FF) << 40)
					| ((data[len - 4] & (long) 0x00000000000000FF) << 48)
					| ((data[len - 3] & (long) 0x00000000000000FF) << 56);

			data_pts = data_pts / 1000;

			if (m_first < 1000000) {
				m_first = data_pts;
			}

			if (vt_first == 0) {
				vt_first = vt_time;
			}

			long vt_dt = vt_time - vt_pts;
			long m_dt = data_pts - m_pts;

			long vt_late = vt_time - vt_first;
			long m_late = data_pts - m_first;
			long dff = vt_late - m_late;

			Log.d(TAG,
					String.format(
							"J [%d]\t %02x  %d %d %d %d %d %d \t%d %d \t%d  %02x %02x %02x %02x %02x %02x %02x",
							len, data[4],

							m_first, vt_first, m_pts, vt_pts, vt_dt, m_dt,
							vt_late, m_late, dff, data[len - 10],
							data[len - 9], data[len - 8], data[len - 7],
							data[len - 6], data[len - 2], data[len - 1]));

			if (dff > 1000) {
				ToastUtil.showToast(mContext, Long.toString(dff));
			}
			m_pts = data_pts;
			vt_pts = vt_time;

		}
	}

	private void onWifiC2J(String str) {
		ActionBean bean = new ActionBean();
		bean.parseString(str);
		String name = bean.getName();
		if (name.equals(ActionBean.ALL_WIFI_STATE_IP_FAIL)) {
			onIpFail();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_IP_OK)) {
			onIpOk(str);

		} else if (name.equals(ActionBean.ALL_WIFI_STATE_DEVICE_ADD)) {
			onMrAdd(str);
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_CONNECTED)) {
			onMrConnected();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_DISCONNECTED)) {
			onMrDisconnected();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_PARAMS)) {
			onMrParams(str);
		} else if (name.equals(ActionBean.S_WIFI_STATE_AUTH_SUCCESS)) {
			onMrAuth(true);
		} else if (name.equals(ActionBean.S_WIFI_STATE_AUTH_FAIL)) {
			onMrAuth(false);
		} else if (name.equals(ActionBean.S_WIFI_STATE_SCREEN_SUCCESS)) {
			onMrScreen(true);
		} else if (name.equals(ActionBean.S_WIFI_STATE_SCREEN_FAIL)) {
			onMrScreen(false);
		} else if (name.equals(ActionBean.S_WIFI_STATE_M_SCREEN_ON)) {
			onMrScreenOn(str);
		} else if (name.equals(ActionBean.C_WIFI_ACTION_DEVICE_REBROWSE)) {
			doRebrowse();
		}

	}

	/**
	 * Tests the name against three separate if-chains in turn: USB setup steps, then IP and
	 * rebrowse, then device and session states. Within each chain, only the first matching branch
	 * runs.
	 */
	private void onC2J(String str) {
		ActionBean bean = new ActionBean();
		bean.parseString(str);
		String name = bean.getName();
		if (name.equals(ActionBean.C_USB_VT_ADB_OK)) {
			Log.e(TAG, "J USB__________1_________");
			onVTAdbOk();
		} else if (name.equals(ActionBean.C_USB_VT_ADB_FAIL)) {
			onVTAdbFail();
		} else if (name.equals(ActionBean.C_USB_DEVICE_NOT_INSERT)) {
			Log.e(TAG, "J USB__________2_________");
			onDeviceNotInsert();
		} else if (name.equals(ActionBean.C_USB_DEVICE_UNAUTHORIZED)) {
			Log.e(TAG, "J USB__________3_________");
			onDeviceUnauthorized();
		} else if (name.equals(ActionBean.C_USB_DEVICE_ONLINE)) {
			Log.e(TAG, "J USB__________4_________");
			onDeviceOnline();
		} else if (name.equals(ActionBean.C_USB_BIN_FORWARD)) {
			Log.e(TAG, "J USB__________5_________");
			onBinForward();
		} else if (name.equals(ActionBean.C_USB_BIN_PREPARE)) {
			Log.e(TAG, "J USB__________6_________");
			onBinPrepare();
		} else if (name.equals(ActionBean.C_USB_BIN_RUN_BEGIN)) {
			Log.e(TAG, "J USB__________7_________");
			onBinStart();
		} else if (name.equals(ActionBean.C_USB_BIN_RUN_END)) {
			onBinEnd();
		} else if (name.equals(ActionBean.C_USB_BIN_CONNECT)) {
			Log.e(TAG, "J USB__________8_________");
			onBinConnected();
		} else if (name.equals(ActionBean.C_USB_BIN_PARAMS)) {
			Log.e(TAG, "J USB__________9_________");
			onBinParams();
		} else if (name.equals(ActionBean.C_USB_DEVICE_ADD)) {
			Log.e(TAG, "J USB__________10_________");
			onBinOk();
		} else if (name.equals(ActionBean.C_USB_DEVICE_REMOVED)) {
			// no action for this command
		} else if (name.equals(ActionBean.C_USB_APK_PREPARE)) {
			Log.e(TAG, "J USB__________11_________");
			onApkPrepare();
		} else if (name.equals(ActionBean.C_USB_APK_TRANS_BEGIN)) {
			Log.e(TAG, "J USB__________12_________");
			onApkTransBegin();
		} else if (name.equals(ActionBean.C_USB_APK_TRANS_PERCENT)) {
			Log.e(TAG, "J USB__________13_________");
			onApkTransPercent(0);
		} else if (name.equals(ActionBean.C_USB_APK_TRANS_END)) {
			Log.e(TAG, "J USB__________14_________");
			onApkTransEnd();
		} else if (name.equals(ActionBean.C_USB_APK_TRANS_FAIL)) {
			onApkTransFail();
		} else if (name.equals(ActionBean.C_USB_APK_INSTALL_BEGIN)) {
			Log.e(TAG, "J USB__________15_________");
			onApkInstallBegin();
		} else if (name.equals(ActionBean.C_USB_APK_INSTALL_END)) {
			Log.e(TAG, "J USB__________16_________");
			onApkInstallEnd();
		} else if (name.equals(ActionBean.C_USB_APK_INSTALL_FAIL)) {
			onApkInstallFail();
		} else if (name.equals(ActionBean.C_USB_APK_LAUNCH_BEGIN)) {
			Log.e(TAG, "J USB__________17_________");
			onApkLaunchBegin();
		} else if (name.equals(ActionBean.C_USB_APK_LAUNCH_END)) {
			Log.e(TAG, "J USB__________18_________");
			onApkLaunchEnd();
		}

		if (name.equals(ActionBean.ALL_WIFI_STATE_IP_FAIL)) {
			onIpFail();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_IP_OK)) {
			Log.e(TAG, "J WIFI__________1_________");
			onIpOk(str);
		} else if (name.equals(ActionBean.C_WIFI_ACTION_DEVICE_REBROWSE)) {
			doRebrowse();
		}

		if (name.equals(ActionBean.ALL_WIFI_STATE_DEVICE_ADD)) {
			Log.e(TAG, "J ALL__________19_________");
			onMrAdd(str);
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_CONNECTING)) {
			Log.e(TAG, "J ALL__________20_________");
			onMrConnecting();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_CONNECTED)) {
			Log.e(TAG, "J ALL__________21_________");
			onMrConnected();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_DISCONNECTED)) {
			onMrDisconnected();
		} else if (name.equals(ActionBean.ALL_WIFI_STATE_PARAMS)) {
			Log.e(TAG, "J ALL__________22_________");
			onMrParams(str);
		} else if (name.equals(ActionBean.S_WIFI_STATE_AUTH_SUCCESS)) {
			Log.e(TAG, "J ALL__________23_________");
			onMrAuth(true);
		} else if (name.equals(ActionBean.S_WIFI_STATE_AUTH_FAIL)) {
			onMrAuth(false);
		} else if (name.equals(ActionBean.S_WIFI_STATE_SCREEN_SUCCESS)) {
			// Over this path a screen success only logs. The view's screen callback comes from the
			// renderer's STATE_SCREEN through message 5.
			onMrData(true);
		} else if (name.equals(ActionBean.S_WIFI_STATE_SCREEN_FAIL)) {
			onMrScreen(false);
		} else if (name.equals(ActionBean.S_WIFI_STATE_M_SCREEN_ON)) {
			onMrScreenOn(str);
		}
	}

	private void onVTAdbOk() {
		mView.onVtAdbOk();
	}

	private void onVTAdbFail() {
		mView.onVtAdbFail();
	}

	private void onDeviceNotInsert() {
		mView.onDeviceNotInsert();
	}

	private void onDeviceUnauthorized() {
		mView.onDeviceUnauthorized();
	}

	private void onDeviceOnline() {
		mView.onDeviceOnline();
	}

	private void onBinForward() {
		mView.onBinForward();
	}

	private void onBinPrepare() {
		mView.onBinPrepare();
	}

	private void onBinStart() {
		mView.onBinStart();
	}

	private void onBinEnd() {
		mView.onBinEnd();
	}

	private void onBinConnected() {
		mView.onBinConnected();
	}

	private void onBinParams() {
		mView.onBinParams();
	}

	private void onBinOk() {
		mView.onBinOk();
	}

	/**
	 * Tells the view first, then starts ApkPrepareTask. That task prepares the APK in the
	 * background and then sends the prepared command.
	 */
	private void onApkPrepare() {
		mView.onApkPrepare();
		doApkPrepare();
	}

	private void doApkPrepare() {
		ApkPrepareTask task = new ApkPrepareTask();
		task.execute();
	}

	private void onApkTransBegin() {
		mView.onApkTransBegin();
	}

	private void onApkTransPercent(int percent) {
		mView.onApkTransPercent(percent);
	}

	private void onApkTransEnd() {
		mView.onApkTransEnd();
	}

	private void onApkTransFail() {
		mView.onApkTransFail();
	}

	private void onApkInstallBegin() {
		mView.onApkInstallBegin();
	}

	private void onApkInstallEnd() {
		mView.onApkInstallEnd();
	}

	private void onApkInstallFail() {
		mView.onApkInstallFail();
	}

	private void onApkLaunchBegin() {
		mView.onApkLaunchBegin();
	}

	private void onApkLaunchEnd() {
		mView.onApkLaunchEnd();
	}

	/**
	 * Appends the parsed device to the shared cache list and then notifies the view. No duplicate
	 * check is made here.
	 */
	private void onMrAdd(String str) {
		DeviceBean dev = mCache.ParseDevice(str);
		mCache.mDevices.add(dev);
		Log.e(TAG, "J presenter  " + dev.toString());
		mView.onMrAdd(dev);
	}

	private void onMrConnecting() {
		mView.onMrConnecting();
	}

	/**
	 * Answers a connection by sending the local cache's string form as a PARAMS command.
	 */
	private void onMrConnected() {
		mView.onMrConnected();
		ActionBean action = new ActionBean(ActionBean.ALL_WIFI_STATE_PARAMS, CacheModel.getInstance(
				mContext).toString());
		mWam.sendCmd(action.toString());
	}

	private void onMrDisconnected() {
		mView.onMrDisconnected();
	}

	/**
	 * Stores the remote parameters in the cache, shows them, then starts authentication, so auth
	 * follows every PARAMS command handled.
	 */
	private void onMrParams(String str) {
		mCache.ParseRemote(str);
		mView.onMrParams(mCache.mRemoteWidth, mCache.mRemoteHeight,
				mCache.mRemoteSDK, mCache.mRemoteBrand, mCache.mRemoteModel,
				mCache.mRemoteIp);
		doAuth();
	}

	private void onMrAuth(boolean ok) {
		mView.onMrAuth(ok);
	}

	private void onMrScreen(boolean ok) {
		if (ok == true) {
			Log.e(TAG, "J __________24_________");
		}
		mView.onMrScreen(ok);
	}

	private void onMrData(boolean ok) {
		Log.d(TAG, "J presenter  onMrData");
	}

	/**
	 * Scans "key:value;" pairs for the key screen, using the value from the last match and 1 when
	 * none is found. For example, "a:b;screen:0;" gives 0. A non-numeric value throws
	 * NumberFormatException. Only the first two parts of a pair are used, so "screen:2:x" gives 2.
	 */
	private void onMrScreenOn(String str) {
		int screen = 1;
		String[] m_str = str.split(";");
		for (int i = 0; i < m_str.length; i++) {
			String[] pair = m_str[i].split(":");
			if (pair.length >= 2) {
				String key = pair[0];
				String value = pair[1];
				if (key.equals("screen")) {
					screen = Integer.parseInt(value);
				}
			}
		}
		mView.onScreenOn(screen);
	}

	/**
	 * The cache parses the local IP from the command before the view is told.
	 */
	private void onIpOk(String str) {
		mCache.ParseIp(str);
		mView.onIpOk(mCache.mLocalIp);
	}

	private void onIpFail() {
		mView.onIpFail();
	}

	/**
	 * doInBackground runs prepareApk off the main thread. onPostExecute then runs on the main
	 * thread and sends the prepared command.
	 */
	private class ApkPrepareTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			mWam.prepareApk();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			doApkPrepared();
		}
	}

	/**
	 * Runs only the first list element as a command and returns its standard output as a String.
	 * Output is read in 1024-char blocks until read returns -1. Standard error is not read. An
	 * empty list throws. An IOException is rethrown as a plain Exception carrying only its
	 * message.
	 */
	public static Object exec(List commands) throws Exception {

		StringBuffer output = new StringBuffer();

		if (commands.size() < 1) {
			throw new Exception("Need an argument to execute");
		}

		String cmd = (String) commands.get(0);

		Process process;
		try {
			process = Runtime.getRuntime().exec(cmd);
			InputStream inputStream = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(inputStream);
			char[] buff = new char[1024];
			int rlen = isr.read(buff);
			while (rlen > 0) {
				output.append(buff, 0, rlen);
				rlen = isr.read(buff);
			}
			isr.close();
			process.destroy();
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}

		return output.toString();

	}

	/**
	 * Returns true when the output of "ps adb" contains the substring "S adb". Any exception is
	 * logged and gives false.
	 */
	private boolean isAdbRunning() {
		Log.d("wcs", "[VT]isServiceRunning begin");
		boolean result = false;
		Vector command = new Vector();
		command.add("ps adb");

		try {
			String lines = (String) exec(command);
			Log.i("wcs", "[VT]isServiceRunning\n" + lines);
			if (lines.contains("S adb"))
			{
				result = true;
			}

		} catch (Exception e) {
			Log.e("wcs", "[VT]isServiceRunning " + e.getMessage());
		}
		Log.d("wcs",
				"[VT]isServiceRunning end " + Boolean.toString(result));
		return result;
	}

	/**
	 * Keeps the output lines that contain " adb", splitting on runs of newlines. It returns true
	 * if any kept line contains "root". No matching line, or an exception, gives false.
	 */
	private boolean isAdbRoot() {
		Log.d("wcs", "[VT]isRoot begin");
		boolean result = false;
		Vector command = new Vector(1, 1);

		command.add("ps adb");

		try {
			String lines = (String) exec(command);

			Log.i("wcs", "[VT]isRoot\n" + lines);

			String[] arrayStr = lines.split("[\\n]+");
			Vector<String> vecStr = new Vector<String>();
			for (String str : arrayStr) {
				if (str.contains(" adb")) {
					vecStr.add(str);
				}
			}

			if (vecStr.isEmpty()) {
				Log.i("wcs", "[VT]isRoot none");
			} else {
				for (int i = 0; i < vecStr.size(); i++) {
					String str = vecStr.get(i);
					Log.i("carnet", "[VT]-->" + str);
					if (str.contains("root")) {
						result = true;
					}
				}
				if (result) {
					Log.i("wcs", "[VT]isRoot true");
				} else {
					Log.i("wcs", "[VT]isRoot false");
				}
			}

		} catch (Exception e) {
			Log.e("wcs", "[VT]isRoot " + e.getMessage());
		}
		Log.d("wcs", "[VT]isRoot end " + Boolean.toString(result));
		return result;
	}

	@Override
	public boolean doStartAdb() {
		do {
			if (isAdbRunning() == false) {
				try {
					Vector command = new Vector(1, 1);
					command.add("adb start-server");

					String lines = (String) exec(command);
					Log.i("wcs", "[VT]startService\n" + lines);
					if (lines.contains("daemon started successfully")) {
						mCache.mAdbOk = isAdbRoot();
					} else {
						mCache.mAdbOk = isAdbRoot();
					}

				} catch (Exception e) {
					Log.w("wcs", "[VT]startService :" + e.getMessage());
				}
			} else {
				mCache.mAdbOk = isAdbRoot();
				break;
			}
		} while (false);

		Log.d("wcs", "doStartAdb " + mCache.mAdbOk);
		return mCache.mAdbOk;
	}

	@Override
	public void doModelStart() {
		// Delegates to the render model. doModelStop below is its counterpart.
		mRender.onBackcarStart();
	}

	@Override
	public void doModelStop() {
		mRender.onBackcarStop();
	}

}
