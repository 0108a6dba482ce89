/*
 * Wraps a native server behind a handle that startServer obtains from create and that getPort and
 * stopServer pass back. The public on* methods turn received video bytes and audio samples into
 * NalPacket and PcmPacket objects and hand them, with notify codes and audio flushes, to the
 * WimListener. onFetchData answers numeric data requests with strings taken from the MAC helper,
 * Build and the shared CacheModel. startServer has to run before getPort and stopServer can reach
 * a live server.
 */
package com.quarero.carnet.mr.i.jni;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quarero.carnet.mr.i.b.NalPacket;
import com.quarero.carnet.mr.i.b.PcmPacket;
import com.quarero.carnet.mr.i.m.CacheModel;
import com.quarero.carnet.mr.i.util.MacUtil;

public class WimJni {
    private static final String TAG = "wcs";

    private Context mContext;
    private WimListener mListener;
    /**
     * Shared singleton that supplies the resolution, name prefix and video mode returned by
     * onFetchData.
     */
    private CacheModel mCache;

    static {
        // Runs once, when the class is initialized, and loads mdns before wim.
        try {
            System.loadLibrary("mdns");
            System.loadLibrary("wim");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long mServerId = 0;

    public interface WimListener {
        void onRecvVideoData(NalPacket packet);
        void onRecvAudioData(PcmPacket packet);
        void onAudioFlush();
        void onNotify(int code);
    }

    public WimJni(Context context, WimListener listener) {
        mContext = context;
        mListener = listener;
        mCache = CacheModel.getInstance(mContext);
    }

    /**
     * create returns a native handle, and 0 means no server was made, so start is skipped. The
     * handle is stored for getPort and stopServer.
     */
    public void startServer() {
        Log.d(TAG, "J WimJni startServer begin");
        nativeHandle = create();
        if (nativeHandle!=0) {
            Log.d(TAG, "J WimJni startServer 1");
            start(nativeHandle);
        }
        Log.d(TAG, "J WimJni startServer end " + nativeHandle);
    }

    /**
     * Stops and then destroys the native server. It does nothing when startServer never produced a
     * non-zero handle.
     */
    public void stopServer() {
        Log.d(TAG, "J WimJni stopServer begin");
        if (nativeHandle!=0) {
            stop(nativeHandle);
            destroy(nativeHandle);
        }
        Log.d(TAG, "J WimJni stopServer end ");
    }

    /**
     * Passes the stored handle, which is 0 before startServer has run.
     */
    public int getPort() {
        return getPort(nativeHandle);
    }

    int mCount = 0;

    /**
     * Only pts2 becomes the packet timestamp and pts1 is dropped. The listener receives the array
     * itself, not a copy.
     */
    public void onRecvVideoData(byte[] data, int type, long pts1, long pts2) {
        NalPacket packet = new NalPacket();
        packet.nalData = data;
        packet.nalType = type;
        packet.pts = pts2;
        mListener.onRecvVideoData(packet);
    }

    /**
     * Wraps the sample array and its timestamp in one PcmPacket and forwards it to the listener.
     */
    public void onRecvAudioData(short[] data, long pts) {
        PcmPacket packet = new PcmPacket();
        packet.data = data;
        packet.pts = pts;
        mListener.onRecvAudioData(packet);
    }

    public void onNotify(int code) {
        Log.d(TAG,"========J wim onNotify " + code);
        mListener.onNotify(code);
    }

    public void onAudioFlush() {
        Log.d(TAG, "J wim onAudioFlush");
        mListener.onAudioFlush();
    }

    /**
     * Maps an id to a string: 1 MAC, 2 and 3 the cached resolution width and height, 4 SDK level,
     * 5 model, 6 manufacturer, 7 name prefix, 8 video mode as decimal text. Any other id returns
     * an empty string, and i1 and i2 are ignored.
     */
    public String onFetchData(int id, int i1, int i2) {
        String ret = "";
        Log.i(TAG, "J wim onFetchData " + id);
        switch (id) {
            case 1:
                ret = MacUtil.getMac();
                break;
            case 2:
                ret = mCache.fetchResolutionWidth();
                break;
            case 3:
                ret = mCache.fetchResolutionHeight();
                break;
            case 4:
                ret = Integer.toString(Build.VERSION.SDK_INT);
                break;
            case 5:
                ret = Build.MODEL;
                break;
            case 6:
                ret = Build.MANUFACTURER;
                break;
            case 7:
                ret = mCache.mNamePrefix;
                break;
            case 8:
                ret = Integer.toString(mCache.mVideoMode);
                break;
            default:
                break;
        }
        return ret;
    }

    private native long create();
    private native void destroy(long hd);
    private native long start(long hd);
    private native void stop(long hd);
    private native int getPort(long hd);

    /**
     * Zero until create succeeds. It is package-private and read by every native call.
     */
    long nativeHandle;
}
