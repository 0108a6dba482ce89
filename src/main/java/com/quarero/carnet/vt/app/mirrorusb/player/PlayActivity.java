/*
 * Shows a full-screen ad, either a video played by VideoPlayer on a SurfaceView or an image
 * decoded from a file, as described by the "adInfo" bundle of the launching intent. For an image,
 * timerHandler message 1 ticks once a second and finishes the activity with RESULT_OK after the
 * countdown passes zero. For a video, the player's playStart callback starts message 2, which only
 * updates the countdown text, and playEnd finishes the activity. onResume sets playback up only
 * when nothing is running yet, while onStop tears the player and timer down and sets stopped so
 * that a late playEnd does not finish.
 */
package com.quarero.carnet.vt.app.mirrorusb.player;

import android.app.Activity;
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
import com.quarero.carnet.vt.app.mirrorwifi.player.VideoPlayer;

public class PlayActivity extends AppCompatActivity implements IPlayerCallBack {

    private SurfaceView videoSurface;
    private ImageView imageView;

    private VideoPlayer videoPlayer;
    private boolean isVideo;
    private TextView countdownText;
    private long duration = 0;
    private boolean stopped;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Each tick shows duration first and then decrements it. With an image duration of 3, it shows
     * 3, 2, 1 and 0 one second apart, and finishes at about three seconds when duration reaches
     * -1.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(getString(R.string.ad_title) + duration + getString(R.string.ad_unit));
            duration--;
            switch (msg.what) {
                case 1:
                    if(duration < 0) {
                        PlayActivity.this.setResult(Activity.RESULT_OK, new Intent());
                        PlayActivity.this.finish();
                    } else {
                        timerHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                // The video countdown is display only: with duration 3 it shows 3, 2 and 1, then
                // stops rescheduling, and playEnd decides when to close.
                case 2:
                    if(duration > 0) {
                        timerHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_layout);
        videoSurface = findViewById(R.id.videoView);
        imageView = findViewById(R.id.imageView);
        countdownText = findViewById(R.id.tv_time);
        countdownText.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        Bundle bundle = getIntent().getBundleExtra("adInfo");
        if(bundle == null) {
            return;
        }
        // Paused without being stopped: the player or the image countdown still runs.
        if(videoPlayer != null || timerHandler.hasMessages(1)) {
            return;
        }
        isVideo = bundle.getBoolean("isVideo", false);
        String path = bundle.getString("path");
        // When the key is absent this reads 0, so an image shows "0" and closes on its first tick.
        duration = bundle.getLong("duration");
        Log.e("xxx", "path " + path + " isVideo = " + isVideo + " duration = " + duration);
        if(isVideo) {
            videoSurface.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            // The player gets the surface now, but playback waits for surfaceChanged below.
            videoPlayer = new VideoPlayer(videoSurface.getHolder().getSurface(), path);
            videoPlayer.setCallBack(this);
            videoSurface.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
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
            timerHandler.sendEmptyMessage(1);
            videoSurface.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onStop() {
        stopped = true;
        if(videoPlayer != null) {
            // Detaching the listener first keeps a later surfaceChanged from calling play on the
            // player that is nulled next.
            videoSurface.getHolder().removeCallback(surfaceCallback);
            videoPlayer.destroy();
            // Clearing the field lets the next onResume build a fresh player instead of returning
            // early.
            videoPlayer = null;
        }
        if(timerHandler.hasMessages(1)) {
            timerHandler.removeMessages(1);
        }
        if(timerHandler.hasMessages(2)) {
            timerHandler.removeMessages(2);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopped = false;
        // The field is still set here only if onStop did not run first.
        if(videoPlayer != null) {
            videoPlayer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing Back means the ad can only close through its own countdown or end of
        // playback.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void videoAspect(final int videoWidth, final int videoHeight, final float time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("xxx", "videoAspect----time = " + time);
                // The player's reported length replaces the bundle duration, truncated toward
                // zero, so 12.8 becomes 12. This runs on the UI thread, the same thread that
                // handles timerHandler's ticks.
                duration = (int) time;
                videoSurface.requestLayout();
            }
        });
    }

    @Override
    public void videoError() {
        if (videoPlayer == null) {
            return;
        }
        // Retries after 200 ms by destroying and restarting the same player.
        videoSurface.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("xxx", "videoError----");
                // This is checked again because onStop may have released the player during the
                // delay.
                if (videoPlayer == null) {
                    return;
                }
                videoPlayer.destroy();
                videoPlayer.play();
            }
        }, 200);
    }

    @Override
    public void playStart() {
        timerHandler.sendEmptyMessage(2);
    }

    @Override
    public void playEnd() {
        // After onStop has set stopped, ending playback leaves the activity open rather than
        // returning a result.
        if(!stopped) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
