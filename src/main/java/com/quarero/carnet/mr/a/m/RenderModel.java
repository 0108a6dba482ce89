/*
 * Decodes an H.264 stream with a hardware MediaCodec straight onto the surface of a SurfaceView.
 * Frames queued through addPacker sit in a synchronized list that a player thread, started in the
 * constructor, drains head first into onFrame, and it drops frames up to the next key frame when
 * more than 25 are waiting. The decoder lives as long as the surface: surfaceChanged starts it
 * through onStart and surfaceDestroyed tears it down through onStop. The last SPS is cached so a
 * newly started decoder gets it again. The codec field and state are changed by the surface
 * callbacks and read by the player thread, and each state change goes to the StateListener.
 */
package com.quarero.carnet.mr.a.m;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quarero.carnet.mr.a.jni.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RenderModel {
	private static final String MIME_TYPE = "video/avc";
	private static final String TAG = "wcs";
	private static final int VIDEO_WIDTH = 1024;
	private static final int VIDEO_HEIGHT = 600;
	private VideoPlayerThread thread;

	private SurfaceView mSurfaceView;
	/**
	 * Only the player thread removes frames, always from the head, and only after onFrame accepts
	 * one, so a frame that could not be queued is retried on the next pass.
	 */
	private List<Frame> frames = Collections
			.synchronizedList(new ArrayList<Frame>());
	/**
	 * Volatile because onDestroy sets it on another thread while the player loop polls it.
	 */
	private volatile boolean destroyed = false;
	private int decodeCnt = 0;
	private State state;
	private StateListener stateListener;

	/**
	 * Holds the latest SPS. An SPS longer than 1024 bytes makes the arraycopy in onFrame throw.
	 */
	private byte[] spsBuffer = new byte[1024];
	private int spsSize = 0;
	private byte[] packetData = new byte[512 * 1024];
	private int packetDataSize = 0;
	private boolean mStarted = true;

	private boolean surfaceValid = false;
	private MediaCodec mcodec;

	public enum State {
		STATE_NONE, STATE_START, STATE_STOP, STATE_SCREEN
	};

	public interface StateListener {
		void OnStateChanged(State state);
	}

	public RenderModel(SurfaceView surfaceView, StateListener listener) {
		mSurfaceView = surfaceView;
		state = State.STATE_NONE;
		stateListener = listener;
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(TAG, "J RenderModel surfaceCreated");
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.d(TAG, "J RenderModel surfaceChanged:" + width + " "
						+ height);
				surfaceValid = true;
				onStart();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.d(TAG, "J RenderModel surfaceDestroyed");
				surfaceValid = false;
				onStop();
			}
		});
		thread = new VideoPlayerThread();
		thread.start();
	}

	public void start() {
		Log.d(TAG, "J RenderModel start");
		// Starting twice keeps the running decoder, so repeated surfaceChanged calls do not
		// recreate it.
		if (mcodec != null) {
			Log.d(TAG, "J RenderModel start mcodec != null");
			return;
		}
		Log.d(TAG, "J RenderModel start 1" );
		mStarted = true;
		MediaFormat format = null;
		// up to 5 attempts to create and start the decoder
		for (int i = 0; i < 5; i++) {
			try {
				 mcodec = MediaCodec.createDecoderByType(MIME_TYPE);
				format = MediaFormat.createVideoFormat(
						MIME_TYPE, VIDEO_WIDTH,VIDEO_HEIGHT
	        			);
	            mcodec.configure(format, mSurfaceView.getHolder().getSurface(), null,
	                    0);
	            mcodec.start();
				break;
			} catch (Exception ex) {
				// The failed codec is released so the next attempt starts clean. After five
				// failures mcodec stays null and onFrameInternal returns false for every frame.
				if (mcodec != null) {
					mcodec.release();
					mcodec = null;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ex.printStackTrace();
				Log.d(TAG, "J RenderModel start Exception:" + ex.getMessage());
			}
		}
		// STATE_START is reported even when every attempt failed.
		state = State.STATE_START;
		stateListener.OnStateChanged(state);
		Log.d(TAG, "J RenderModel start end "+mcodec);
	}

	private boolean resumeLaterOnBackcar = false;

	public void onBackcarStart() {
		// Restarts only if onBackcarStop stopped a live decoder and the surface is still valid.
		// The flag is cleared in every case.
		if (resumeLaterOnBackcar && surfaceValid) {
			onStart();
		}
		resumeLaterOnBackcar = false;
	}

	public void onBackcarStop() {
		if (surfaceValid) {
			resumeLaterOnBackcar = true;
		onStop();
		}
	}

	public void onStart() {
		Log.d(TAG, "J RenderModel onStart");
		start();
		// Resends the cached SPS so the new decoder has its parameters before the next frame
		// arrives. A spsSize of 0 means no SPS has been seen yet.
		if (spsSize != 0)
			onFrame(spsBuffer,0,spsSize,0);
	}

	public void onStop() {
		Log.d(TAG, "J RenderModel stop begin "+mcodec);
		try {
			if (mcodec != null) {
				state = State.STATE_STOP;
				stateListener.OnStateChanged(state);
				Log.d(TAG, "RenderModel stop 1");
				mcodec.flush();
				mcodec.stop();
				mcodec.release();
				mcodec = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "J RenderModel stop Exception:" + ex.getMessage());
			mcodec.release();
			mcodec = null;
		}
		Log.d(TAG, "J RenderModel stop end");
	}

	public void onSync() {
		onStop();
		onStart();
	}

	public void onPause() {
		Log.d(TAG, "J RenderModel onPause");
	}

	public void onResume() {
		Log.d(TAG, "J RenderModel onResume");
		if (mcodec == null) {
			Log.d(TAG, "J RenderModel onResume start");
		}
	}

	public void onRestart() {
	}

	public void onDestroy() {
		Log.d(TAG, "J RenderModel onDestroy");
		destroyed = true;
	}

	class VideoPlayerThread extends Thread {
		@Override
		public void run() {
			Log.i(TAG, "J VideoPlayerThread begin");
			// set while frames are being dropped until the next key frame
			boolean starting = false;
			while (!destroyed) {
				if (frames.size() == 0) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// A snapshot of the size, since addPacker may append while this pass runs.
				int sizeBefore = frames.size();
				// While starting is set, head frames are discarded until a type 5, 7 or 8 frame is
				// at the head. If the snapshot holds none, all of it is dropped and starting stays
				// set for the next pass.
				if (starting == true) {
					for (int i = 0; i < sizeBefore; i++) {
						int type = frames.get(0).mData[4] & 0x1f;
						if (type == 5 || type == 7 || type == 8) {
							starting = false;
							break;
						}
						frames.remove(0);
					}
				}
				// With 30 frames waiting, where the first 10 are not key frames and the 11th is an
				// IDR, the first 10 are removed, starting is cleared, and decoding resumes at the
				// IDR with 20 left. If no key frame is found, starting stays true.
				if (sizeBefore > 25) {
					for (int i = 0; i < sizeBefore && frames.size() > 0; i++) {
						int type = frames.get(0).mData[4] & 0x1f;
						if (type == 5 || type == 7 || type == 8) {
							starting = false;
							break;
						}
						frames.remove(0);
						starting = true;
					}
				}
				if (frames.size() > 0) {
					Frame frame = frames.get(0);
					// False means there is no codec or no input buffer, so the frame stays at the
					// head.
					if (onFrame(frame.mData, 0, frame.mDataSize, 0)) {
						frames.remove(0);
					}
				}
			}
			frames.clear();
			if (destroyed) {
				Thread.currentThread().interrupt();
			}
			Log.i(TAG, "J VideoPlayerThread end");
		}
	}

	/**
	 * Renders whatever output is ready, blocks for an input buffer, copies the frame in and queues
	 * it, then renders again. Returns false only when there is no codec or no input buffer. It
	 * also returns true after a caught IllegalStateException, so that frame is discarded.
	 */
	public boolean onFrameInternal(
			byte[] data, int pos, int size) {
		// onStop (main thread) may release and clear the field meanwhile; the local copy then
		// fails with the IllegalStateException caught below instead of a NullPointerException.
		MediaCodec mcodec = this.mcodec;
		if (mcodec == null) {
			return false;
		}
		boolean handle = false;
		try {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// 要显示这一帧了
			int index = mcodec.dequeueOutputBuffer(info, 0);
			// Releasing with render set to true draws each buffer on the surface. The listener
			// hears STATE_SCREEN only when the state actually changes.
			while (index >= 0) {
				if (state != State.STATE_SCREEN) {
					state = State.STATE_SCREEN;
					stateListener.OnStateChanged(state);
				}
				mcodec.releaseOutputBuffer(index, true);
				index = mcodec.dequeueOutputBuffer(info, 0);
			}
			int inputBufferIndex = -1;
			ByteBuffer[] inBuffers = mcodec.getInputBuffers();
			ByteBuffer inputbuffer = null;
			if (Build.HARDWARE.contains("sofia")) {
				int sdkVersion = Build.VERSION.SDK_INT;
			}
			// A timeout of -1 makes this single pass wait until an input buffer is free.
			for (int i = 0; i < 1; i++) {
				inputBufferIndex = mcodec.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					break;
				} else {
					Log.d(TAG, "inputBufferIndex<0    "+Integer.toString(inputBufferIndex));
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (inputBufferIndex >= 0) {
				inputbuffer = inBuffers[inputBufferIndex];
				inputbuffer.clear();
			}
			if (inputBufferIndex >= 0 && inputbuffer!=null) {
				inputbuffer.put(data, pos, size);
				// Presentation time and flags are 0. A frame larger than the buffer's capacity
				// makes put throw BufferOverflowException, which this catch does not handle.
				mcodec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
				decodeCnt++;
				handle = true;
			}
			if (!handle) {
				return false;
			}
			// Drains again so the frame just queued can be shown without waiting for the next
			// call.
			index = mcodec.dequeueOutputBuffer(info, 0);
			while (index >= 0) {
				if (state != State.STATE_SCREEN) {
					state = State.STATE_SCREEN;
					stateListener.OnStateChanged(state);
				}
				mcodec.releaseOutputBuffer(index, true);
				index = mcodec.dequeueOutputBuffer(info, 0);
			}

		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			Log.d(TAG, "J RenderModel onFrame Exception:" + ex.getMessage());
		}
		return true;
	}

	public boolean onFrame(
			byte[] data, int pos, int size, int flags) {

		// The NAL type comes from the low five bits of data[4], which assumes a four-byte start
		// code at the front of the array, whatever pos is.
		int type = data[4] & 0x1f;// 7:SPS, 8：Pictire Parameter Set ,5:IDR Picture Et;
		boolean isSPS = type == 7;
		if (isSPS) {
			// 更新
			spsSize = size;
			System.arraycopy(data, pos, spsBuffer, 0, size);
			// Set without notifying, so the next rendered buffer reports STATE_SCREEN to the
			// listener again.
			state  = State.STATE_START;
		}
		return onFrameInternal(data,pos,size);
	}

	public void addPacker(Frame packet) {
		// No cap here; the player thread trims the backlog.
		frames.add(packet);
	}

}
