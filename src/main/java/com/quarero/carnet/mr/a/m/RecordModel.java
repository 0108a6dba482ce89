package com.quarero.carnet.mr.a.m;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import com.quarero.carnet.mr.a.jni.WamJni;
import com.quarero.carnet.mr.a.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread that encodes a MediaProjection virtual display to AVC and passes each encoded buffer to
 * WamJni.sendData. Stop it with quit().
 */
public class RecordModel extends Thread {
    private static final String TAG = "wcs";
    private static final String MIME_AVC = "video/avc";
    /**
     * At 25 fps with a 1-second I-frame interval, a key frame comes roughly every 25 frames.
     */
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mDpi;
    private MediaProjection mProjection;
    private MediaMuxer mMuxer;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private VirtualDisplay mVirtualDisplay;

    private boolean mFormatChanged = false;
    private int mOutputIndex = -1;
    private AtomicBoolean mStopped = new AtomicBoolean(false);
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private Context mContext;
    private CacheModel mCacheModel;

    private WamJni mWamJni;

    DisplayCallback mCallback = new DisplayCallback();

    class DisplayCallback extends VirtualDisplay.Callback {
        @Override
        public void onPaused() {
            Log.d(TAG, "VirtualDisplay.Callback: onPaused");
        }

        @Override
        public void onResumed() {
            Log.d(TAG,"VirtualDisplay.Callback: onResumed");
        }

        @Override
        public void onStopped() {
            Log.d(TAG,"VirtualDisplay.Callback: onStopped");
        }
    }

    public RecordModel(Context ctx, WamJni wamJni, int width, int height, int bitrate, int dpi, MediaProjection projection) {
        super(TAG);

        mContext = ctx;
        mCacheModel = CacheModel.getInstance(mContext);
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mDpi = dpi;
        mProjection = projection;
        mWamJni = wamJni;

        setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Only sets a flag. drainEncoder checks it between blocking dequeues, so the thread exits
     * after the next encoder output.
     */
    public final void quit() {
        mStopped.set(true);
    }

    @Override
    public void run() {
        // If the first encoder setup throws, its encoder is released and the compat setup is
        // tried. If that also fails, its encoder is released too, the steps below throw, and the
        // finally block still releases the display.
        try {
            prepareEncoder();
        } catch (Exception e) {
            LogUtil.LogException(e);
            e.printStackTrace();
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            try {
                configureEncoderCompat();
            } catch (Exception e1) {
                LogUtil.LogException(e1);
                e1.printStackTrace();
                if (mEncoder != null) {
                    mEncoder.release();
                    mEncoder = null;
                }
            }
        }

        try {
            createDisplay();

            drainEncoder();
        } catch (Exception e) {
            LogUtil.LogException(e);
        } finally {
            Log.d("wcw", "xxxxxxxxxxxxxxxxxxx release");
            releaseResources();
        }
    }

    /**
     * The display renders into mInputSurface, so an encoder must already be set up before this
     * runs.
     */
    private void createDisplay() {
        // flags: public | presentation | auto mirror
        mVirtualDisplay = mProjection.createVirtualDisplay(
                "ScreenRecord-display", mWidth, mHeight, mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mInputSurface, null, null);
        Log.d(TAG, "createVirtualDisplay: " + mVirtualDisplay);
    }

    private void drainEncoder() {
        Log.d(TAG, "recordVirtualDisplay begin");

        // A timeout of -1 waits without limit. Negative codes other than the two handled here fall
        // through and are ignored.
        while (!mStopped.get()) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, -1);

            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormatChanged();
                continue;
            }

            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    // wait 10ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                continue;
            }

            // An output buffer before the format change throws, which ends run() and releases the
            // encoder and display.
            if (index >= 0) {
                if (mFormatChanged) {
                    writeFrame(index);
                    mEncoder.releaseOutputBuffer(index, false);
                } else {
                    throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                }
            }
        }

        Log.d(TAG, "recordVirtualDisplay end");
    }

    private void writeFrame(int index) {
        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(index);

        // Frame type is 0 for an ordinary frame, 1 for codec config and 2 for a key frame. The
        // key-frame check runs second, so it wins if both flags are set.
        int config = 0;
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            config = 1;
        }

        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            config = 2;
        }

        // The buffer is not sent, but drainEncoder still releases it.
        if (mBufferInfo.size == 0) {
            Log.d(TAG, "mBufferInfo.size == 0");
            return;
        }

        if (outputBuffer != null) {
            int len = mBufferInfo.size;
            long pts = mBufferInfo.presentationTimeUs;
            // Sixteen spare bytes are reserved, but the trailer writes only 10 bytes
            // little-endian: an 8-byte pts, 1 byte of rotation and 1 byte of type. For size 1000,
            // out has 1016 bytes and 1010 are sent.
            byte[] out = new byte[len + 16];
            outputBuffer.get(out, mBufferInfo.offset, len);

            // 16-byte trailer: pts, rotation, frame type
            ByteBuffer metadata = ByteBuffer.allocate(16);
            metadata.order(ByteOrder.LITTLE_ENDIAN);
            metadata.clear();
            metadata.putLong(pts);
            metadata.put((byte) mVirtualDisplay.getDisplay().getRotation());
            metadata.put((byte) config);
            // The array itself is stored, so it also receives the trailer copied in below.
            if (config == 1) {
                CacheModel.getInstance(mContext).mConfig = out;
            } else if (config == 2) {
                CacheModel.getInstance(mContext).mKey = out;
            }

            System.arraycopy(metadata.array(), 0, out, len, metadata.position());
            // Config buffers go out twice, since config is 1 in both calls.
            if (config == 1) {
                mWamJni.sendData(out, len + metadata.position(), pts, 1);
            }
            mWamJni.sendData(out, len + metadata.position(), pts, config);
        }
    }

    /**
     * Logs the first 10 bytes as hex and throws ArrayIndexOutOfBoundsException for shorter arrays.
     */
    public static void printHexString(String tag, byte[] b) {
        String ret = "";
        for (int i = 0; i < 10; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex + " ";
        }
        Log.e(TAG, ret.toUpperCase() + " ");
    }

    /**
     * Only one format change is accepted, and a second throws, ending the thread.
     */
    private void onFormatChanged() {
        if (mFormatChanged) {
            throw new IllegalStateException("output format already changed!");
        }

        MediaFormat newFormat = mEncoder.getOutputFormat();

        Log.i(TAG, "resetOutputFormat new format: " + newFormat.toString());
        mFormatChanged = true;
        Log.i(TAG, "resetOutputFormat Index=" + mOutputIndex);
    }

    /**
     * Same settings as prepareEncoder, except 768x882 is encoded as 768x896. 896 is 56 x 16, the
     * next multiple of 16 above 882. The virtual display still uses mWidth x mHeight.
     */
    private void configureEncoderCompat() throws IOException {
        MediaFormat format = null;

        int iWidth = mWidth;
        int iHeight = mHeight;
        if (mWidth == 768 && mHeight == 882) {
            iWidth = 768;
            iHeight = 896;
        }
        format = MediaFormat.createVideoFormat(MIME_AVC, iWidth, iHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    private void releaseDisplay() {
        if (mEncoder != null) {
           mEncoder = null;
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
    }

    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, mWidth, mHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        Log.d(TAG, "prepareEncoder format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();

        Log.d(TAG, "prepareEncoder surface: " + mInputSurface);

        mEncoder.start();
    }

    /**
     * Runs in the finally block on every exit. mEncoder is null if neither encoder setup
     * succeeded.
     */
    private void releaseResources() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
    }
}
