package com.quarero.carnet.mr.a.jni;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.util.AssetsUtil;
import com.quarero.carnet.mr.a.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Wraps one native session. The handle from create(type) is passed to every native call, and 0
 * means no session. Frames flow from DataRecvThread through mFrameQueue to DataDoThread, while
 * CmdThread polls commands on its own.
 */
public class WamJni {
    public interface WamListener {
        void onRecvCmd(int type, String cmd);
        void onRecvData(int type, Frame frame);
    }

    private Context mContext;
    private int mType;
    private WamListener mListener;

    int mNativeHandle;

    public volatile boolean mStopRecvData = false;
    public volatile boolean mStopDoData = false;
    private DataRecvThread mDataRecvThread = null;
    private DataDoThread mDataDoThread = null;

    public volatile boolean mStopCmd = false;
    private CmdThread mCmdThread = null;

    private FrameQueue mFrameQueue;

    public String mCachePath = "";

    private static final String TAG = "wcs";

    /**
     * Receive buffer of 500 * 1024 = 512000 bytes. Only DataRecvThread writes it, and each packet
     * is copied out before the next getData call overwrites it.
     */
    private byte[] mData = new byte[500 * 1024];

    public WamJni(Context ctx, int type, WamListener listener) {
        mContext = ctx;
        mType = type;
        mListener = listener;
        mNativeHandle = 0;

        mFrameQueue = new FrameQueue();
    }

    public void create() {
        Log.d(TAG, "J wam create");
        mNativeHandle = create(mType);
    }

    /**
     * Call after create(). The threads read mNativeHandle on every loop, so without create() they
     * would pass 0. Each call builds new Thread objects, because a Thread can be started only
     * once.
     */
    public void start() {
        Log.d(TAG, "J wam start");

        // type 2 carries no data stream, only commands
        if (mType != 2) {
            mDataRecvThread = new DataRecvThread();
            mDataRecvThread.start();
            mDataDoThread = new DataDoThread();
            mDataDoThread.start();
        }

        mCmdThread = new CmdThread();
        mCmdThread.start();

        start(mNativeHandle);
    }

    /**
     * Only stops the native side. The Java loops end only when mStopCmd, mStopRecvData and
     * mStopDoData are set.
     */
    public void stop() {
        Log.d(TAG, "J wam stop");

        stop(mNativeHandle);
    }

    public void destroy() {
        Log.d(TAG, "J wam destroy");

        // Any loop still running afterwards passes handle 0 to the native calls.
        destroy(mNativeHandle);
        mNativeHandle = 0;
    }

    public native int create(int type);
    public native void start(int handle);
    public native void stop(int handle);
    public native void destroy(int handle);
    public native int getCmd(int handle, byte[] cmd);
    public native int getData(int handle, byte[] data);
    public native void sendCmd(int handle, byte[] data, int len);
    public native void sendData(int handle, byte[] data, int len, long pts, int config);
    public native void sendCtrl(int handle, byte[] data, int len);

    class CmdThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "J wam CmdThread begin");

            // The stop flag is read only between getCmd calls, so the loop ends after the current
            // call returns. A length of 0 or less is skipped and polled again at once.
            while (!mStopCmd) {
                byte[] cmd = new byte[4096];

                int len = getCmd(mNativeHandle, cmd);
                if (len <= 0)
                    continue;

                byte[] realCmd = new byte[len];
                System.arraycopy(cmd, 0, realCmd, 0 , len);
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String sCmd = new String(realCmd);
                Log.i(TAG, "J<---[" + sCmd.length() + "]" + sCmd);
                if (mListener != null) {
                    mListener.onRecvCmd(2, sCmd);
                }
            }

            if (mStopCmd) {
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "J wam CmdThread end");
        }
    };

    int mCount = 0;

    public int index = 0;
    class DataDoThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "J wam DataDoThread begin");

            Frame frame;

            // This is the only thread that removes frames, so a nonzero count means removeHead
            // returns a frame. When the queue is empty it polls every 5 ms, and the listener runs
            // on this thread with type 1.
            while (!mStopDoData) {
                if (mFrameQueue.getCount() <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                frame = mFrameQueue.removeHead();

                mCount ++;
                if (mListener != null) {
                    mListener.onRecvData(1, frame);
                    index ++;
                }
            }

            if (mStopDoData) {
                Thread.currentThread().interrupt();
            }

            // Frames still queued when the loop stops are dropped.
            mFrameQueue.removeAll();

            Log.i(TAG, "J RdtJni RdtFrameDoThread end");
        }
    }

    class DataRecvThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "J wam DataThread begin");

            while (!mStopRecvData) {
                int len = getData(mNativeHandle, mData);

                if (len <= 0) {
                    continue;
                }

                // The copy has the exact packet length, so a frame never holds bytes from an
                // earlier, longer packet. The queue has no limit, so frames pile up while the
                // consumer lags.
                byte[] realData = new byte[len];
                System.arraycopy(mData, 0, realData, 0, len);

                mCount ++;
                Frame frame = new Frame();
                frame.mDataSize = len;
                frame.mData = realData;
                mFrameQueue.addLast(frame);
            }

            if (mStopRecvData) {
                Thread.currentThread().interrupt();
            }

            Log.i(TAG, "J wam DataThread end");
        }
    };

    public void setCachePath(String cachePath) {
        mCachePath = cachePath;
    }

    /**
     * Uses type 2, the same type CmdThread passes for commands.
     */
    public void onReceiveCmd(String cmd) {
        Log.i(TAG, "J wam onReceiveCmd:" + cmd);
        if (mListener != null) {
            mListener.onRecvCmd(2, cmd);
        }
    }

    public void onReceive(byte[] data, int len, long pts, int config) {
        if (mListener != null) {
            // The frame holds the caller's array as given, and pts and config are not carried into
            // it.
            Frame frame = new Frame();
            frame.mData = data;
            frame.mDataSize = len;
            mListener.onRecvData(1, frame);
        }
    }

    /**
     * The old copy is deleted first, so the file always comes fresh from the assets.
     */
    private void prepareMr() {
        String path = CacheModel.getInstance(mContext).getCachePath();
        FileUtil.createDirFile(path);
        FileUtil.delFile(path + "mr.dat");
        AssetsUtil.copyFilesFassets(mContext, "mr.dat", path + "mr.dat");
    }

    private void prepareMrw() {
        String path = CacheModel.getInstance(mContext).getCachePath();
        FileUtil.createDirFile(path);
        FileUtil.delFile(path + "mrw.dat");
        AssetsUtil.copyFilesFassets(mContext, "mrw.dat", path + "mrw.dat");
    }

    /**
     * Copies the first .apk listed under assets "m" to the cache path as timastar.apk. If none is
     * found, nothing is copied. An existing timastar.apk is not deleted first.
     */
    public void prepareApk() {
        Log.i(TAG, "J wam prepareApk");

        String path = CacheModel.getInstance(mContext).getCachePath();

        // apk
        FileUtil.createDirFile(path);
        ArrayList<File> fl = AssetsUtil.getFileList(mContext, true, "m", ".apk");
        Log.i(TAG, "J wam prepareApk " + fl.size());
        if (fl.size() > 0) {
            Log.i(TAG, "J wam prepareApk " + fl.get(0).getName());
            AssetsUtil.copyFilesFassets(mContext, "m/" + fl.get(0).getName(), path + "timastar.apk");
        }
        Log.i(TAG, "J wam prepareApk end");
    }

    /**
     * Types 1, 7 and 2 copy into CacheModel's cache path but return mCachePath, which comes from
     * setCachePath and can differ. Type 3 returns something like "1080x1920", and unknown types
     * return "".
     */
    public String onFetchData(int type, int p1, int p2) {
        Log.i(TAG, "J wam onFetchData " + type);

        switch (type) {
            case 0:
                return mCachePath;
            case 1:
                prepareMr();
                return mCachePath;
            case 7:
                prepareMrw();
                return mCachePath;
            case 2:
                prepareApk();
                return mCachePath;
            case 3: {
                int w = CacheModel.getInstance(mContext).mLocalWidth;
                int h = CacheModel.getInstance(mContext).mLocalHeight;
                return Integer.toString(w) + "x" + Integer.toString(h);
            }
            case 4:
                return Integer.toString(Build.VERSION.SDK_INT);
            case 5:
                return Build.MODEL;
            case 6:
                return Build.MANUFACTURER;
            default:
                return "";
        }
    }

    public void sendCmd(String cmd) {
        Log.i(TAG, "J --->[" + cmd.length() + "]" + cmd);
        byte[] data = cmd.getBytes(StandardCharsets.UTF_8);
        sendCmd(mNativeHandle, data, data.length);
    }

    public void sendData(byte[] data, int len, long pts, int config) {
        sendData(mNativeHandle, data, len, pts, config);
    }

    public void sendCtrl(byte[] data, int len) {
        sendCtrl(mNativeHandle, data, len);
    }
}
