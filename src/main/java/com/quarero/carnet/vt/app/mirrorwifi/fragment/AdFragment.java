/*
 * Shows an ad, either a video or a still image, and counts its duration down on screen before
 * telling the hosting ActivityWifi that the ad is over. onCreateView reads the path, the type and
 * the duration from the arguments, queues the first countdown tick and chooses which of the two
 * views to show. The handler then ticks once a second; when the count passes zero it stops a
 * playing video, hides the surface and calls adPlayComplete. onDestroy drops pending ticks and
 * releases the player.
 */
package com.quarero.carnet.vt.app.mirrorwifi.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.carnet.common.R;
import com.quarero.carnet.vt.app.mirrorwifi.ActivityWifi;
import com.quarero.carnet.vt.app.mirrorwifi.player.VideoPlayer;

public class AdFragment extends Fragment {

    private TextView timeText;
    private long remainingSeconds = 0;
    private SurfaceView videoSurface;
    private ActivityWifi activity;
    private ImageView imageView;
    private VideoPlayer videoPlayer;

    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick shows the count before decrementing it, so a duration of 3 shows 3s, 2s,
            // 1s and 0s one second apart and completes on the tick that shows 0s, about 3 seconds
            // after the first.
            timeText.setText(remainingSeconds +"s");
            remainingSeconds --;
            if(remainingSeconds < 0) {
                Log.e("xxx","adPlayComplete TOTAL_TIME---");
                if(videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.destroy();
                }
                videoSurface.setVisibility(View.GONE);
                activity.adPlayComplete();
            }else {
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };



    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_activity_layout,container,false);
        activity = ((ActivityWifi)getActivity());
        videoSurface = view.findViewById(R.id.videoView);
        imageView = view.findViewById(R.id.imageView);
        timeText = view.findViewById(R.id.tv_time);
        //得到传递参数
        Bundle bundle = getArguments();
        // Without arguments the bare layout is returned, and since no tick is ever queued,
        // adPlayComplete is not reached from this fragment.
        if(bundle == null) {
            return view;
        }
        boolean isVideo = bundle.getBoolean("isVideo",false);
        String path = bundle.getString("path");
        remainingSeconds = bundle.getLong("duration");
        Log.e("xxx","path "+path +" isVideo = "+isVideo+" duration = "+remainingSeconds);

        // The first tick is queued before the media is set up, so the countdown runs alongside the
        // video or image rather than after it.
        countdownHandler.sendEmptyMessage(1);
        if(isVideo) {
            videoSurface.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            videoPlayer = new VideoPlayer(videoSurface.getHolder().getSurface(), path);
            videoSurface.setZOrderOnTop(true);
            // play() is posted to run later on the UI thread, after onCreateView has returned,
            // instead of being called right away.
            videoSurface.post(new Runnable() {
                @Override
                public void run() {
                    videoPlayer.play();
                }
            });
        }else {
            videoSurface.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Pending ticks are dropped first so the handler cannot touch the views or the activity
        // once the fragment is gone.
        countdownHandler.removeMessages(1);
        if(videoPlayer != null) {
            videoPlayer.destroy();
        }
        super.onDestroy();
    }
}
