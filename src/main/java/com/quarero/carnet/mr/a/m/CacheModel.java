package com.quarero.carnet.mr.a.m;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.quarero.carnet.mr.a.b.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding this device's display and build details plus the values parsed
 * from the peer.
 */
public class CacheModel {
    private static CacheModel mInstance = null;
    private Context mContext;

    // Local
    public int mLocalWidth;
    public int mLocalHeight;
    public int mLocalSDK;
    public int mLocalBitrate;
    public String mLocalBrand;
    public String mLocalModel;
    public String mLocalIp;

    public String mLocalProvider = "D000";
    public static String PROVIDER_ZXW = "D008";

    // Remote
    public int mRemoteWidth;
    public int mRemoteHeight;
    public int mRemoteSDK;
    public int mRemoteBitrate;
    public String mRemoteBrand;
    public String mRemoteModel;
    public String mRemoteProvider;
    public String mRemoteIp;

    public List<DeviceBean> mDevices = new ArrayList<>();

    public byte[] mConfig;
    public byte[] mKey;

    public boolean mLocalOn;
    public boolean mRemoteOn;
    public boolean mAdbOk = true;

    private CacheModel(Context ctx) {
        mContext = ctx;
        initWH();
        initSDK();
        initBrand();
        initModel();
        // Both bitrate values start at 2. getBitrateRatio returns the remote value, which
        // ParseRemote can replace.
        mLocalBitrate = 2;
        mRemoteBitrate = 2;
    }

    /**
     * Only the first call's Context is kept, and later ctx arguments are ignored.
     */
    public static CacheModel getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new CacheModel(ctx);
        }

        return mInstance;
    }

    /**
     * The real size is only logged. getSize then overwrites both fields, so the stored size
     * excludes system decorations such as a navigation bar.
     */
    private void initWH() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        Point outPoint = new Point();
        // 可能有虚拟按键的情况
        display.getRealSize(outPoint);

        if (outPoint.x > 0 && outPoint.y > 0) {
            mLocalWidth = outPoint.x;
            mLocalHeight = outPoint.y;
        }

        Log.d("wcs", " " + mLocalWidth + " " + mLocalHeight + " " + display.getWidth() + " " + display.getHeight() + " " + dm.widthPixels + " " + dm.heightPixels);

        display.getSize(outPoint);
        mLocalWidth = outPoint.x;
        mLocalHeight = outPoint.y;

        Log.d("wcs", " " + mLocalWidth + " " + mLocalHeight + " " + display.getWidth() + " " + display.getHeight() + " " + dm.widthPixels + " " + dm.heightPixels);
    }

    private void initSDK() {
        try {
            // Build.VERSION.SDK is a string, and a non-numeric value yields 0.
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

    public void setProvider(String provider) {
        mLocalProvider = provider;
    }

    public String getRemoteProvider() {
        return mRemoteProvider;
    }

    public int getBitrateRatio() {
        return mRemoteBitrate;
    }

    /**
     * Builds "key:value;" pairs, e.g. "w:1080;h:1920;sdk:28;...". Apart from provider, the keys
     * match those ParseRemote reads.
     */
    public String toString() {
        String ret = "";
        ret += "w:" + Integer.toString(mLocalWidth) + ";";
        ret += "h:" + Integer.toString(mLocalHeight) + ";";
        ret += "sdk:" + Integer.toString(mLocalSDK) + ";";
        ret += "brand:" + mLocalBrand + ";";
        ret += "model:" + mLocalModel + ";";
        ret += "provider:" + mLocalProvider + ";";
        ret += "bitrate:" + Integer.toString(mLocalBitrate) + ";";

        return ret;
    }

    /**
     * Parses "key:value;" pairs. Entries without ':' and unknown keys are skipped, and a value
     * keeps only the text up to the next ':'. Keys that are absent leave the old field values. A
     * non-numeric w, h, sdk or bitrate throws NumberFormatException, leaving the fields before it
     * already updated.
     */
    public void ParseRemote(String remote) {
        String[] cols = remote.split(";");
        for (int i = 0; i < cols.length; i++) {
            String[] rows = cols[i].split(":");
            if (rows.length < 2) {
                continue;
            }

            String name = rows[0];
            String value = rows[1];

            if (name.equals("w")) {
                mRemoteWidth = Integer.parseInt(value);
            } else if (name.equals("h")) {
                mRemoteHeight = Integer.parseInt(value);
            } else if (name.equals("sdk")) {
                mRemoteSDK = Integer.parseInt(value);
            } else if (name.equals("brand")) {
                mRemoteBrand = value;
            } else if (name.equals("model")) {
                mRemoteModel = value;
            } else if (name.equals("provider")) {
                mRemoteProvider = value;
            } else if (name.equals("bitrate")) {
                mRemoteBitrate = Integer.parseInt(value);
            }
        }
    }

    /**
     * Same pair format as ParseRemote, and only the "ip" key is read.
     */
    public void ParseIp(String localip) {
        String[] cols = localip.split(";");
        for (int i = 0; i < cols.length; i++) {
            String[] rows = cols[i].split(":");
            if (rows.length < 2) {
                continue;
            }

            String name = rows[0];
            String value = rows[1];

            if (name.equals("ip")) {
                mLocalIp = value;
            }
        }
    }

    /**
     * Returns a new bean on every call, and keys that are absent leave the bean's defaults. All
     * values are stored as strings without parsing, so malformed numbers never throw here.
     */
    public DeviceBean ParseDevice(String device) {
        DeviceBean bean = new DeviceBean();

        String[] cols = device.split(";");
        for (int i = 0; i < cols.length; i++) {
            String[] rows = cols[i].split(":");
            if (rows.length < 2) {
                continue;
            }

            String name = rows[0];
            String value = rows[1];

            if (name.equals("name")) {
                bean.mName = value;
            } else if (name.equals("ip")) {
                bean.mIp = value;
            } else if (name.equals("port")) {
                bean.mPort = value;
            } else if (name.equals("sdk")) {
                bean.mSdk = value;
            } else if (name.equals("manu")) {
                bean.mManu = value;
            } else if (name.equals("model")) {
                bean.mModel = value;
            } else if (name.equals("other")) {
                bean.mOther = value;
            }
        }

        return bean;
    }

    /**
     * Gives e.g. "<filesDir>/mr/". The trailing '/' lets callers append file names directly.
     */
    public String getCachePath() {
        String dir = mContext.getFilesDir().toString() + "/mr" + "/";
        return dir;
    }

    public String getCommonPath() {
        String dir = "/data/local/tmp/";
        return dir;
    }
}
