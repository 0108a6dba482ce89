/*
 * Plays a timed advertisement, either a video or a still image, and reports its end to the hosting
 * ActivityUsb through adPlayComplete. onCreateView reads the file path, the type and the length in
 * seconds from the fragment arguments. It then starts a once-a-second countdown on
 * countdownHandler and, for video, sets up the VideoView listeners and takes audio focus. The ad
 * ends when the countdown drops below zero or when the video completes. Both paths hide the video,
 * call adPlayComplete and give up audio focus, and completion also cancels the pending countdown
 * message.
 */
package com.quarero.carnet.vt.app.mirrorusb.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarero.carnet.common.R;
import com.quarero.carnet.vt.app.mirrorusb.ActivityUsb;

public class AdFragment extends Fragment {
    private VideoView videoView;
    private ImageView imageView;
    private MediaPlayer mediaPlayer;
    private TextView timeText;

    private ActivityUsb activity;
    /**
     * Seconds left in the ad, loaded from the "duration" argument and counted down by
     * countdownHandler; it goes negative only when the countdown ends the ad.
     */
    private long remainingSeconds = 0;



    /**
     * Chooses image or video from the "isVideo" argument, which defaults to false. With no
     * arguments the empty layout is returned and no countdown starts, so adPlayComplete is never
     * called from here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_activity_layout, container, false);
        activity = (ActivityUsb) getActivity();
        videoView = view.findViewById(R.id.videoView);
        imageView = view.findViewById(R.id.imageView);
        timeText = view.findViewById(R.id.tv_time);

        Bundle bundle = getArguments();
        if (bundle == null) {
            return view;
        }
        boolean isVideo = bundle.getBoolean("isVideo", false);
        String path = bundle.getString("path");
        remainingSeconds = bundle.getLong("duration");
        Log.e("xxx", "path " + path + " isVideo = " + isVideo + " duration = " + remainingSeconds);
        // The countdown also runs for video, so the ad ends after the duration even if the video
        // is still playing; a video that ends first stops it.
        countdownHandler.sendEmptyMessage(1);
        if (isVideo) {
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            initVideo(path);
            startPlay();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // decodeFile returns null when the file cannot be decoded, which leaves the ImageView
            // empty while the countdown still runs.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);

        }

        return view;
    }

    /**
     * 初始化视频播放器
     *
     * @param url
     */
    private void initVideo(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e("xxx", "url should not be null");
            return;
        }
        videoView.setVideoPath(url);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setZOrderOnTop(true);
        videoView.setVisibility(View.VISIBLE);
    }

    /**
     * 开始播放
     */
    private void startPlay() {
        videoView.start();
        requestAudioFocus();
    }

    /**
     * 释放音频焦点，常规操作
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * 申请音频焦点，申请后，其他音乐会停止
     */
    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // 倒计时，每秒刷新一次剩余时间
    private Handler countdownHandler = new Handler() {
        // Each message shows the current value, then decrements it and reschedules itself one
        // second later. For a duration of 3 it shows 3s, 2s, 1s and 0s at about 0, 1, 2 and 3
        // seconds; after showing 0s the value becomes -1 and the ad ends.
        @Override
        public void handleMessage(Message msg) {
            timeText.setText(remainingSeconds + "s");
            remainingSeconds--;
            if (remainingSeconds < 0) {

                Log.e("xxx", "adPlayComplete TOTAL_TIME---");
                videoView.setVisibility(View.GONE);
                activity.adPlayComplete();
                abandonAudioFocus();

            } else {
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops a pending tick so handleMessage does not run after destruction and call
        // adPlayComplete late.
        countdownHandler.removeMessages(1);
        super.onDestroy();
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer = mp;
            mediaPlayer.setVolume(1f, 1f);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so the completion listener is not called
            // and the ad then ends only through the countdown.
            abandonAudioFocus();
            Log.e("xxx", "MediaPlayer  onError---" + "what = " + what + " extra = " + extra);
            return true;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e("xxx", "MediaPlayer PlayComplete--");
            // Removing the pending tick stops the countdown from later reaching zero and calling
            // adPlayComplete a second time.
            countdownHandler.removeMessages(1);
            videoView.setVisibility(View.GONE);
            activity.adPlayComplete();
            abandonAudioFocus();
        }
    };
}
