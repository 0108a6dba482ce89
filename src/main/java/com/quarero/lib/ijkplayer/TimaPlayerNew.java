/*
 * Keeps at most one MediaPlayer, created by open() only when the surface exists and a URL is set.
 * Surface callbacks reopen it, and release() drops it on errors, surface loss and refresh. Errors,
 * and the end of a live stream, go through retryLater(), which posts open() again after retryTime.
 * The same handler carries those retries, so refresh() cancels them. Once prepared, the player's
 * mute flag is re-applied, the surface view is resized according to scaleType, and playback
 * starts. Vertical swipes change brightness on the left half and music volume on the right.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The player of TimaPlayerActivity: plays a URL or file with the platform's MediaPlayer on the
 * activity_tima_player surface, with a title bar, previous/next buttons, retry after errors, mute,
 * scale types and swipe gestures for volume and brightness.
 */
public class TimaPlayerNew implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final Activity activity;
    private final SurfaceView surfaceView;
    private final TextView titleView;
    private final View navIcon;
    private final View preNextBar;
    private final Handler handler = new Handler();
    private final AudioManager audioManager;
    /**
     * Null whenever no item is open. Only open() creates it and only release() clears it.
     */
    private MediaPlayer player;
    private PlayerActionListener actionListener;
    private Runnable completeRunnable;
    private String url;
    /**
     * open() does nothing until this is true, so a URL given early starts once the surface
     * callbacks arrive.
     */
    private boolean surfaceReady;
    /**
     * Lets onResume restart only the playback that onPause stopped.
     */
    private boolean pausedByActivity;
    private boolean live;
    /**
     * Kept apart from the player because every new MediaPlayer starts unmuted. onPrepared
     * re-applies it.
     */
    private boolean audio = true;
    private boolean gesture = true;
    private boolean volumeAndBrightness = true;
    private boolean fullScreenOnly;
    private long retryTime;
    private String scaleType = "fitParent";
    /**
     * Y of the last touch a gesture step was applied from. Volume swipes keep it until a whole
     * step has built up.
     */
    private float lastTouchY;

    public TimaPlayerNew(Activity activity) {
        this.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        surfaceView = activity.findViewById(R.id.player_surface);
        titleView = activity.findViewById(R.id.player_title);
        navIcon = activity.findViewById(R.id.player_back);
        preNextBar = activity.findViewById(R.id.player_pre_next);
        surfaceView.getHolder().addCallback(this);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimaPlayerNew.this.activity.onBackPressed();
            }
        });
        activity.findViewById(R.id.player_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onPreviousClicked();
            }
        });
        activity.findViewById(R.id.player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onNextClicked();
            }
        });
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With gestures off, this returns false and the touch is not consumed.
                return gesture && onGesture(v, event);
            }
        });
    }

    public void setActionListener(PlayerActionListener listener) {
        actionListener = listener;
    }

    /** A live stream that ends has dropped: it is opened again instead of completing. */
    public void live(boolean enable) {
        live = enable;
    }

    /** Lets a swipe on the left half change the screen brightness (the right half: volume). */
    public void volumeAndBrightness(boolean enable) {
        volumeAndBrightness = enable;
    }

    /** Milliseconds before an item that failed is opened again; 0 never retries. */
    public void setRetryTime(long ms) {
        retryTime = ms;
    }

    public void audio(boolean enable) {
        audio = enable;
        // Only this player's volume changes; the system music volume is left alone.
        if (player != null) player.setVolume(enable ? 1f : 0f, enable ? 1f : 0f);
    }

    public void gesture(boolean enable) {
        gesture = enable;
    }

    public void setFullScreenOnly(boolean only) {
        fullScreenOnly = only;
        if (only) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void setShowNavIcon(boolean show) {
        navIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void preNext(boolean show) {
        preNextBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** "fitParent" keeps the video's shape inside the screen, "fillParent" stretches it, anything else shows its own size. */
    public void setScaleType(String type) {
        scaleType = type;
        applyScale();
    }

    public void onComplete(Runnable runnable) {
        completeRunnable = runnable;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void play(String url) {
        this.url = url;
        // If the surface isn't ready yet, the URL is just stored, and surfaceCreated opens it
        // later.
        open();
    }

    /** Drops the current item before another is played. */
    public void refresh() {
        // Cancels any pending retry first, so an old item can't be reopened after being dropped.
        handler.removeCallbacksAndMessages(null);
        release();
    }

    /** The player holds no state of its own to leave, so back is the activity's. */
    public boolean onBackPressed() {
        return false;
    }

    public void onPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedByActivity = true;
        }
    }

    public void onResume() {
        if (player != null && pausedByActivity) {
            player.start();
        }
        // Cleared in every case, so a later onResume won't restart playback the activity didn't
        // pause.
        pausedByActivity = false;
    }

    public void onDestroy() {
        refresh();
    }

    public void onConfigurationChanged(Configuration config) {
        // Posted so the scale is worked out after the new layout has given the parent its size.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                applyScale();
            }
        });
    }

    private void open() {
        // Releasing first means at most one MediaPlayer exists, whether open() comes from play, a
        // surface callback or a retry.
        release();
        if (!surfaceReady || url == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDisplay(surfaceView.getHolder());
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Setup exceptions take the same release-and-retry path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void applyScale() {
        View parent = (View) surfaceView.getParent();
        if (player == null || parent == null) {
            return;
        }
        int vw = player.getVideoWidth();
        int vh = player.getVideoHeight();
        int pw = parent.getWidth();
        int ph = parent.getHeight();
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Any zero size (video not yet known, or parent not laid out) falls back to filling the
        // parent.
        if ("fillParent".equals(scaleType) || vw == 0 || vh == 0 || pw == 0 || ph == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ("fitParent".equals(scaleType)) {
            // Example: a 1920x1080 parent with 640x480 video gives min(3.0, 2.25) = 2.25, so the
            // view is 1440x1080.
            float scale = Math.min((float) pw / vw, (float) ph / vh);
            lp.width = (int) (vw * scale);
            lp.height = (int) (vh * scale);
        } else {
            lp.width = vw;
            lp.height = vh;
        }
        // Centring is applied only when the parent is a FrameLayout.
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = android.view.Gravity.CENTER;
        }
        surfaceView.setLayoutParams(lp);
    }

    private boolean onGesture(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
            // Consuming ACTION_DOWN is what makes the following MOVE events arrive here.
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_MOVE || v.getHeight() == 0) {
            return true;
        }
        // The change is a share of the view's height, positive for an upward swipe. Example: 200
        // px up on a 1000 px view gives 0.2.
        float delta = (lastTouchY - event.getY()) / v.getHeight();
        if (event.getX() < v.getWidth() / 2f && volumeAndBrightness) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // A negative screenBrightness means the window follows the system setting, so the
            // swipe starts from 0.5. The result is kept between 0.01 and 1.
            float current = attrs.screenBrightness < 0 ? 0.5f : attrs.screenBrightness;
            attrs.screenBrightness = Math.max(0.01f, Math.min(1f, current + delta));
            activity.getWindow().setAttributes(attrs);
            lastTouchY = event.getY();
        } else {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Truncated to whole volume steps. Example: with max 15, delta 0.05 gives 0, so
            // lastTouchY is kept until the swipe reaches about 0.067 of the height.
            int steps = (int) (delta * max);
            if (steps != 0) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + steps;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
                lastTouchY = event.getY();
            }
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // surfaceCreated and surfaceChanged both open only when no player exists, so repeated
        // callbacks don't restart playback.
        if (player == null) {
            open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        if (player == null) {
            open();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The player can't outlive its surface. The stored URL is reopened when the surface comes
        // back.
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Re-applies the mute flag to the new player.
        audio(audio);
        applyScale();
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For a live stream, the end is retried like an error, and completeRunnable is not called.
        if (live) {
            retryLater();
        } else if (completeRunnable != null) {
            completeRunnable.run();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true keeps MediaPlayer from also calling onCompletion after this error.
        release();
        retryLater();
        return true;
    }

    private void retryLater() {
        // With retryTime 0, nothing is posted and the player stays released after an error.
        if (retryTime > 0) {
            // Clears earlier posts so only one retry is ever pending.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads url when it runs, so a play() in the meantime changes what is
                    // reopened.
                    open();
                }
            }, retryTime);
        }
    }
}
