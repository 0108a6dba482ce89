/*
 * Reports screen on and off events, wakes the display, reads and writes system brightness, and
 * shows an overlay that keeps the screen on. requestScreenStateUpdate stores the listener,
 * registers a receiver for the screen-on and screen-off broadcasts, and reports the current state
 * at once. stopScreenStateUpdate unregisters that receiver. setScreenOnAlways attaches topView as
 * a window flagged to keep the screen on and makes the image view blink while the window is
 * attached.
 */
package com.quarero.carnet.mr.a.m;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class ScreenModel {
	private Context context;
	private WindowManager windowManager;
	private View view;
	private WindowManager.LayoutParams layoutParams;
	private ImageView imageView;
	private boolean screenOnAlways = false;
	public interface ScreenStateListener {
		void onScreenOn();
		void onScreenOff();
	}
	private static String TAG = "ScreenModel";
	private ScreenStateReceiver screenReceiver;
	private ScreenStateListener listener;
	/**
	 * Static and set through reflection by each constructor. If the lookup fails it stays null,
	 * and isScreenOn then reports off.
	 */
	private static Method isScreenOnMethod;

	public ScreenModel(Context context, View topView, ImageView blinkView) {
		this.context = context;
		this.view = topView;
		imageView = blinkView;
		try {
			isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");	
		}catch (NoSuchMethodException e) {
			Log.d(TAG,"API < 7,"+e);
		}
		setupWindowParams();
		checkSdkVersion();
	}

	private void startBlinkAnimation() {
		// Fades from full to 0.2 alpha over 1000 ms and back again without end, so one pulse lasts
		// 2 seconds.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.2f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
		imageView.startAnimation(alphaAnimation);
	}
	private void stopBlinkAnimation() {
		imageView.clearAnimation(); 
	}
	private void checkSdkVersion() {
		int version = android.os.Build.VERSION.SDK_INT;
	}

	private void setupWindowParams() {
		try {
			windowManager = (WindowManager)
					context.getSystemService(Context.WINDOW_SERVICE);
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay lets touches pass through, never takes focus, and keeps the screen on
			// while it is attached.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			// On API levels above N it uses TYPE_SYSTEM_ALERT; on N and below it uses TYPE_TOAST.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			} else {
				layoutParams.type =  WindowManager.LayoutParams.TYPE_TOAST;
			}
			layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
			layoutParams.setTitle("top");
		}catch (Exception ex) {
			ex.printStackTrace();
			// With windowManager null, setScreenOnAlways still flips its flag but never adds or
			// removes the view.
			windowManager = null;
		}
	}
	public void requestScreenStateUpdate(ScreenStateListener listener) {
		this.listener = listener;
		registerScreenReceiver();
		// Notifies at once so the listener learns the current state without waiting for a
		// broadcast.
		notifyScreenState();
	}

	private void notifyScreenState() {
		
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (isScreenOn(pm)) {				
				if(listener != null) listener.onScreenOn();
			} else {
				if(listener != null) listener.onScreenOff();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void stopScreenStateUpdate() {
		// Clearing the field lets a later requestScreenStateUpdate register a fresh receiver.
		if (screenReceiver!=null) {
			try {
				context.unregisterReceiver(screenReceiver);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			screenReceiver = null;
		}
	}
	private class ScreenStateReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// The filter admits only these two actions.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			}
		}
	}
	private void registerScreenReceiver() {
		try {
			// Registers only once, so repeated requests just replace the listener.
			if (screenReceiver==null) {
				screenReceiver = new ScreenStateReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				context.registerReceiver(screenReceiver, filter);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Api >= 7
	 */
	private static boolean isScreenOn(PowerManager pm) {
		// Starts false, so a missing method or a failed invoke reads as screen off.
		boolean isOn = false;
		try {
			isOn = (Boolean) isScreenOnMethod.invoke(pm);
		} catch (Exception e) {
			// reported as off when the method is unavailable
		}
		return isOn;
	}
	
	public void powerOn() {
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			// ON_AFTER_RELEASE keeps it lit for a while after the immediate release.
			WakeLock wl = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE, "MyLock");  
			wl.acquire();
			wl.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setScreenOnAlways(boolean always) {
		try {
			if (always) {
				// Adds the view only when it is not already shown, which avoids a second addView.
				// The flag becomes true even when windowManager is null.
				if (!screenOnAlways) {
					try {
						if (windowManager!=null) {
							windowManager.addView(view, layoutParams);
							startBlinkAnimation();
						}
						screenOnAlways = true;
					}catch (Exception ex) {
						Log.e("mirroring", "setScreenOnAlways:"+ex.getMessage());
					}
				}
			} else {
				screenOnAlways = false;
				// removeView on a view that was never added throws, and the outer catch absorbs
				// it.
				if (windowManager!=null){
					stopBlinkAnimation();
					windowManager.removeView(view);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setScreenBrightness(int value) {
		// Values of 1 or less, such as 0 or -5, become 1. No upper bound is applied.
		if (value<=1) {
			value=1;
		}
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
	}
	public int getScreenBrightness() {
		// Returns 255 when the setting is absent.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}
}
