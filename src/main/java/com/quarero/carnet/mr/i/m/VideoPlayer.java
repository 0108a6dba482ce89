/*
 * Decodes an H.264 stream onto a SurfaceView with MediaCodec. addPacker queues NAL packets, and a
 * feed thread started by the constructor passes each one to onFrame. onFrame keeps the latest SPS,
 * queues the unit into one decoder input buffer, then renders any output frames that are ready.
 * The decoder exists only between start and onStop, so units that arrive without one are dropped.
 * onSync rebuilds the decoder and replays the saved SPS. State and output-size changes go to the
 * StateListener, and onDestroy ends the feed thread.
 */
package com.quarero.carnet.mr.i.m;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import com.quarero.carnet.mr.i.b.NalPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPlayer {
    private static final String TAG = "wcs";
    private SurfaceView surfaceView;
    private State state;
    private StateListener stateListener;
    private CacheModel cacheModel;
    private MediaCodec codec;
    /**
     * Counts input buffers queued since construction.
     */
    private int inputFrameCount = 0;
    private static final String MIME_TYPE = "video/avc";
    /**
     * Used only to configure the decoder; the actual frame size arrives later through
     * INFO_OUTPUT_FORMAT_CHANGED.
     */
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;

    /**
     * Copy of the most recent SPS unit. onStart feeds it again so a new decoder gets it.
     */
    private byte[] spsBuffer = new byte[1024];
    private int spsLength = 0;
    private long spsPts = 0;

    private byte[] frameBuffer = new byte[512 * 1024];
    private int frameLength = 0;
    private long framePts = 0;

    private boolean running = true;
    private boolean paused = false;
    /**
     * onDestroy sets this from another thread; it ends both the feed loop and the output render
     * loop.
     */
    private volatile boolean destroyed = false;

    /**
     * Filled by addPacker from any thread and drained oldest first by FeedThread. It has no size
     * limit.
     */
    private List<NalPacket> packets = Collections.synchronizedList(new ArrayList<NalPacket>());
    private FeedThread feedThread;

    /**
     * NONE until start runs, START after a start that made a decoder, SCREEN after the first
     * rendered frame, STOP when onStop releases the decoder.
     */
    public enum State {
        STATE_NONE,
        STATE_START,
        STATE_STOP,
        STATE_SCREEN
    }

    public interface StateListener {
        void OnStateChanged(State state);
        void OnWHChanged(int w, int h);
    }

    /**
     * The feed thread starts here, but no decoder exists until start or onStart runs. Packets
     * consumed before then are dropped.
     */
    public VideoPlayer(SurfaceView surfaceView, CacheModel cacheModel, StateListener stateListener) {
        this.surfaceView = surfaceView;
        state = State.STATE_NONE;
        this.stateListener = stateListener;
        this.cacheModel = cacheModel;
        codec = null;
        onCreate();
    }

    public void addPacker(NalPacket p) {
        packets.add(p);
    }

    public void onCreate() {
        feedThread = new FeedThread();
        feedThread.start();
    }

    /**
     * Does nothing when a decoder already exists. Otherwise it makes up to five attempts to
     * create, configure and start an AVC decoder on the surface, waiting 200 ms after each
     * failure. STATE_START is reported only when an attempt succeeded.
     */
    public void start() {
        Log.d(TAG, "J VideoPlayer start");
        if (codec != null) {
            Log.d(TAG, "J VideoPlayer start mcodec != null");
            return;
        }
        Log.d(TAG, "J VideoPlayer start 1");
        running = true;
        int i = 0;
        while (i < 5) {
            try {
                codec = MediaCodec.createDecoderByType(MIME_TYPE);
                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, WIDTH, HEIGHT);
                codec.configure(format, surfaceView.getHolder().getSurface(), null, 0);
                codec.start();
                break;
            } catch (Exception e) {
                // The failed decoder is released before the next attempt replaces it.
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                Log.d(TAG, "J VideoPlayer start Exception:" + e.getMessage());
            }
            i++;
        }
        if (codec != null) {
            state = State.STATE_START;
            stateListener.OnStateChanged(state);
        }
        Log.d(TAG, "J VideoPlayer start end " + codec);
    }

    /**
     * Creates the decoder if needed and then re-feeds the saved SPS, if one was ever seen, with
     * its original timestamp.
     */
    public void onStart() {
        Log.d(TAG, "J VideoPlayer onStart");
        start();
        if (spsLength != 0) {
            onFrame(spsBuffer, 0, spsLength, spsPts);
        }
    }

    /**
     * STATE_STOP is reported before the decoder is flushed, stopped and released. The saved SPS is
     * kept for the next onStart.
     */
    public void onStop() {
        Log.d(TAG,"J VideoPlayer stop begin " + codec);
        try {
            if (codec != null) {
                state = State.STATE_STOP;
                stateListener.OnStateChanged(state);
                Log.d(TAG, "RenderModel stop 1");
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"J VideoPlayer stop Exception:" + e.getMessage());
            // A decoder that could not be flushed or stopped is still released and cleared.
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
        Log.d(TAG,"J VideoPlayer stop end");
    }

    /**
     * Full restart: the old decoder is released, a new one is built, and the stored SPS is fed to
     * it.
     */
    public void onSync() {
        onStop();
        onStart();
    }

    public void onPause() {
        Log.d(TAG,"J VideoPlayer onPause");
    }

    public void onResume() {
        Log.d(TAG,"J VideoPlayer onResume");
        if (codec == null) {
            Log.d(TAG,"J VideoPlayer onResume start");
        }
    }

    public void onDestroy() {
        Log.d(TAG,"J VideoPlayer onDestroy");
        destroyed = true;
    }

    public void onRestart() {
    }

    /**
     * The phone has gone: the next rendered frame reports STATE_SCREEN again.
     */
    public void setStateScreenOff() {
        state = State.STATE_START;
    }

    /**
     * Returns true when the unit was queued, and also when the decoder threw
     * IllegalStateException. Returns false when there is no decoder or no input buffer came free.
     */
    public boolean onFrameInternal(byte[] data, int offset, int length, long pts) {
        // onStop on another thread may release and clear the field meanwhile; the local copy then
        // fails with the IllegalStateException caught below instead of a NullPointerException.
        MediaCodec codec = this.codec;
        if (codec == null) {
            Log.d(TAG, "J VideoPlayer mCodec == null ");
            return false;
        }
        boolean ok = false;
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            // Also serves as the first dequeue timeout: -1 waits without limit, and the 0 set
            // below returns at once.
            int inputBufIndex = -1;
            int count = 0;

            // on "sofia" hardware the input buffer is polled without waiting
            if (Build.HARDWARE.contains("sofia")) {
                inputBufIndex = 0;
            }
            // count < 1 allows a single dequeue attempt. The 2 ms sleep runs only after that
            // attempt has failed.
            while (count < 1) {
                inputBufIndex = codec.dequeueInputBuffer(inputBufIndex);
                if (inputBufIndex >= 0) {

                    ByteBuffer buffer = inputBuffers[inputBufIndex];

                    buffer.clear();

                    // Copies the bytes from offset to offset + length into the buffer, which is
                    // queued with size length starting at position 0.
                    buffer.put(data, offset, length);

                    codec.queueInputBuffer(inputBufIndex, 0, length, pts, 0);
                    inputFrameCount++;
                    ok = true;
                    break;
                } else {
                    Log.d(TAG, "inputBufferIndex<0    " + Integer.toString(inputBufIndex));
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
            if (!ok) {
                return false;
            }

            MediaCodec.BufferInfo bufferInfo =  new MediaCodec.BufferInfo();
            // Output is polled with timeout 0, so only frames already decoded are handled now;
            // later ones wait for the next input.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Only the first returned code is checked for a format change, and the new width and
            // height go to the listener.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                int w = format.getInteger(MediaFormat.KEY_WIDTH);
                int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                Log.d(TAG, "w*h changed " + w + " " + h);
                stateListener.OnWHChanged(w, h);
            }

            // Each ready frame is rendered to the surface because the render flag is true. The
            // first frame after any other state switches to SCREEN and notifies once. Any negative
            // code, or onDestroy, ends the loop.
            while (outputBufferIndex >= 0 && !destroyed) {
                  if (state != State.STATE_SCREEN) {
                      state = State.STATE_SCREEN;
                      stateListener.OnStateChanged(state);
                  }
                  codec.releaseOutputBuffer(outputBufferIndex, true);
                  outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
            // A decoder in an invalid state, for example one that onStop released meanwhile, is
            // reported as true, the same as a queued unit.
            ok = true;
            Log.d(TAG,"J VideoPlayer onFrame Exception:" + e.getMessage());
        }
        return ok;
    }

    public boolean onFrame(byte[] data, int offset, int length, long pts) {
        // NAL unit type 7 is the SPS; keep it to replay after a restart
        int t= (length > 4 && data.length > 4) ? data[4]&0x1f : 0;
        if (t==7) {
            // The buffer only grows. A shorter SPS reuses it, with spsLength marking the valid
            // part.
            if (length > this.spsBuffer.length) {
                this.spsBuffer = new byte[length];
            }
            this.spsLength = length;
            System.arraycopy(data, offset, this.spsBuffer, 0, length);
            this.spsPts = pts;
        }
        return onFrameInternal(data, offset, length, pts);
    }

    class FeedThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "J VideoPlayerThread begin");
            // Handles one packet per pass, oldest first, and sleeps 10 ms when the list is empty.
            // onFrame's result is ignored, so a unit that could not be queued is lost.
            while (!destroyed) {
                if (packets.size() == 0) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    NalPacket packet = packets.remove(0);
                    onFrame(packet.nalData, 0, packet.nalData.length, packet.pts);
                }
            }
            if (destroyed) {
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "J VideoPlayerThread end");
        }
    }
}
