/*
 * Shows one ad from the launching intent's "adInfo" bundle, either a video or an image, and
 * finishes with RESULT_OK when it is over. A video plays through VideoPlayer on the SurfaceView,
 * reports back through the IPlayerCallBack methods, and ends the activity on playEnd. An image is
 * closed by the handler's countdown of duration seconds. onStop releases the player and pending
 * ticks so that the next onResume starts the ad again.
 */
package com.quarero.carnet.vt.app.mirrorwifi.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.carnet.common.R;

public class PlayActivity extends AppCompatActivity implements IPlayerCallBack {

    private SurfaceView videoView;
    private ImageView imageView;
    private VideoPlayer videoPlayer;
    /**
     * Set in onStop and cleared in onResume; playEnd only finishes the activity while this is
     * false.
     */
    private boolean isStopped;
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Remaining seconds shown in timeView: read from the intent, replaced in videoAspect by the
     * video's own length, and decremented on each handler tick.
     */
    private long duration = 0;
    private TextView timeView;

    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_layout);

        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.imageView);
        timeView = findViewById(R.id.tv_time);
        timeView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;

        Bundle args = getIntent().getBundleExtra("adInfo");
        if (args == null) return;
        // Paused without being stopped: the player or the image countdown still runs.
        if (videoPlayer != null || messageHandler.hasMessages(1)) return;

        isVideo = args.getBoolean("isVideo", false);
        String path = args.getString("path");
        duration = args.getLong("duration");

        Log.e("xxx", "path " + path + " isVideo = " + isVideo + " duration = "
                + duration);
        if (isVideo) {
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            // The player is built now but only started from surfaceChanged, once the surface has a
            // size; every later surfaceChanged calls play again.
            videoPlayer = new VideoPlayer(videoView.getHolder().getSurface(), path);
            videoPlayer.setCallBack(this);

            videoView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {

                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                    videoPlayer.play();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            });
        } else {
            // The image countdown starts at once, with duration as its first shown value.
            messageHandler.sendEmptyMessage(1);

            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);

        }
    }

    @Override
    protected void onStop() {
        isStopped = true;
        if (videoPlayer != null) {
            // Removing the callback first keeps a later surfaceChanged from calling play on a
            // destroyed player; nulling the field lets onResume build a fresh one.
            videoView.getHolder().removeCallback(surfaceCallback);
            videoPlayer.destroy();
            videoPlayer = null;
        }

        // Dropping pending ticks stops a hidden activity from finishing; with both types of tick
        // gone, the next onResume restarts from the intent's duration.
        if (messageHandler.hasMessages(1)) {
            messageHandler.removeMessages(1);
        }
        if (messageHandler.hasMessages(2)) {
            messageHandler.removeMessages(2);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isStopped = false;
        if (videoPlayer != null) {
            videoPlayer.destroy();
        }
        super.onDestroy();
    }


    // The back key is swallowed so the ad cannot be skipped.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void videoAspect(int width, int height, final float time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("xxx", "videoAspect----time = " + time);
                // The cast truncates, so a time of 14.7 counts down from 14.
                duration = (int) time;

                videoView.requestLayout();
            }
        });
    }

    @Override
    public void videoError() {
        if (videoPlayer == null) {
            return;
        }

        // The retry runs on the UI thread after 200 ms, and the null check is repeated because
        // onStop may release the player during the delay.
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("xxx", "videoError----");
                if (videoPlayer == null) return;
                videoPlayer.destroy();
                videoPlayer.play();
            }
        }, 200);
    }

    @Override
    public void playStart() {
        // Posting through the handler runs the countdown on the main thread, whichever thread
        // reports the start.
        messageHandler.sendEmptyMessage(2);
    }

    @Override
    public void playEnd() {
        if (!isStopped) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    // Once-a-second countdown: message 1 closes an image ad when time runs out,
    // message 2 only updates the remaining time while a video plays.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each tick shows the value before decrementing it. For an image with duration 3, the
            // ticks show 3, 2, 1, 0 and the fourth tick finishes the activity. For a video, the
            // ticks show 3, 2, 1 and then stop rescheduling, and playEnd closes the activity.
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(getString(R.string.ad_title) + duration + getString(R.string.ad_unit));

            duration--;
            switch (msg.what) {
                case 1:
                    if (duration < 0) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        messageHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                case 2:
                    if (duration > 0) {
                        messageHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
            }
        }
    };
}
