/*
 * Holds device and session values in one shared instance. The constructor reads the real screen
 * size, SDK level, brand, model and MAC once; the other public fields are set by other code.
 * fetchResolutionWidth and fetchResolutionHeight turn mResolutionMode into the size strings that
 * WimJni reports. Path helpers give the app cache subdirectory and a fixed temporary directory.
 */
package com.quarero.carnet.mr.i.m;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.quarero.carnet.mr.i.util.MacUtil;

public class CacheModel {
    private Context context;
    private static CacheModel instance;

    /**
     * Creates the instance lazily on the first call and keeps that call's context; later context
     * arguments are ignored.
     */
    public static CacheModel getInstance(Context context) {
        if (instance == null) {
            instance = new CacheModel(context);
        }
        return instance;
    }

    /**
     * Fills the local-device fields once; nothing refreshes them later.
     */
    public CacheModel(Context context) {
        this.context = context;
        initScreenSize();
        initSdkVersion();
        initBrand();
        initModel();
        initMac();
    }

    /**
     * Calls getMac twice. When the first call returns null or nothing (no wlan0 address), a
     * placeholder of twelve F characters is used.
     */
    private void initMac() {
        // A null or empty first result, as when there is no address, selects the placeholder of
        // twelve F characters. Otherwise getMac is called a second time for the value.
        if (TextUtils.isEmpty(MacUtil.getMac())) {
            mMac = "FFFFFFFFFFFF";
        } else {
            mMac = MacUtil.getMac();
        }
    }

    /**
     * Real pixel size of the default display, which includes system bars when getRealSize reports
     * it.
     */
    public int mLocalWidth;
    public int mLocalHeight;

    public int mLocalSDK;
    public String mLocalBrand;
    public String mLocalModel;

    public int mVideoWidth;
    public int mVideoHeight;
    public boolean mAdbOk = true;
    /**
     * Reported to the native side for data id 7.
     */
    public String mNamePrefix = "云途互联";
    public int mResolutionMode = 0; // 0: same with display
    /**
     * Reported as decimal text for data id 8.
     */
    public int mVideoMode = 0;

    public byte[] mConfig;
    public byte[] mKey;

    public String mMac;
    public String mLocalIp;
    public String mRemoteIp;

    public String mRemoteBrand;
    public String mRemoteModel;
    public int mRemoteSDK;
    public int mRemoteWidth;
    public int mRemoteHeight;
    public boolean mRemoteOn;

    private void initScreenSize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        //DisplayMetrics，通过该类获取屏幕的一些信息，如：屏幕的宽高
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        Point point = new Point();
        display.getRealSize(point);
        // A real size that is not positive falls back to the app-area size from getSize.
        if (point.x <= 0 || point.y <= 0) {
            display.getSize(point);
            mLocalWidth = point.x;
            mLocalHeight = point.y;
        } else {
            mLocalWidth = point.x;
            mLocalHeight = point.y;
        }
    }

    private void initSdkVersion() {
        try {
            // Build.VERSION.SDK is a string, so a non-numeric value leaves 0.
            mLocalSDK = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            mLocalSDK = 0;
        }
    }

    private void initBrand() {
        mLocalBrand = Build.BRAND;
    }

    private void initModel() {
        mLocalModel = Build.MODEL;
    }

    @Override
    public String toString() {
        // For a 1920x1080 screen on SDK 29 this starts "w:1920;h:1080;sdk:29;", followed by brand
        // and model in the same form.
        String s = "";
        s += "w:" + Integer.toString(mLocalWidth) + ";";
        s += "h:" + Integer.toString(mLocalHeight) + ";";
        s += "sdk:" + Integer.toString(mLocalSDK) + ";";
        s += "brand:" + mLocalBrand + ";";
        s += "model:" + mLocalModel + ";";
        return s;
    }
    public String getCachePath() {
        // Cache directory plus "/mr/" with a trailing slash; the directory is not created here.
        String path = context.getCacheDir().toString() + "/mr/";
        return path;
    }
    public String getTmpPath() {
        return "/data/local/tmp/";
    }

    /**
     * Modes 1 to 7 give the fixed widths 800, 1024, 600, 1280, 720, 1920 and 1080. Mode 0, or any
     * value outside 1 to 7, keeps the local width.
     */
    public String fetchResolutionWidth() {
        int w = mLocalWidth;
        switch (mResolutionMode) {
            case 0:
                break;
            case 1:
                w = 800;
                break;
            case 2:
                w = 1024;
                break;
            case 3:
                w = 600;
                break;
            case 4:
                w = 1280;
                break;
            case 5:
                w = 720;
                break;
            case 6:
                w = 1920;
                break;
            case 7:
                w = 1080;
                break;
            default:
                break;
        }
        return Integer.toString(w);
    }

    /**
     * Modes 1 to 7 give the heights 600, 600, 1024, 720, 1080, 1080 and 1920. With the width
     * method, mode 2 yields 1024x600 and mode 3 yields the portrait 600x1024.
     */
    public String fetchResolutionHeight() {
        int h = mLocalHeight;
        switch (mResolutionMode) {
            case 0:
                break;
            case 1:
                h = 600;
                break;
            case 2:
                h = 600;
                break;
            case 3:
                h = 1024;
                break;
            case 4:
                h = 720;
                break;
            case 5:
                h = 1080;
                break;
            case 6:
                h = 1080;
                break;
            case 7:
                h = 1920;
                break;
            default:
                break;
        }
        return Integer.toString(h);
    }
}
