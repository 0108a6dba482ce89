/*
 * Each play() creates one MediaPlayer and returns at once; the callback hears about the video in
 * onPrepared, once asynchronous preparation completes. Setup failures go through onError just like
 * player errors, so the callback sees a single videoError path. destroy() releases the player and
 * clears it, which is what lets a later play() build a new one.
 */
package com.quarero.carnet.vt.app.mirrorwifi.player;

import android.media.MediaPlayer;
import android.view.Surface;

/**
 * Plays a local video file onto a Surface with the platform's MediaPlayer and reports its size
 * and length (seconds), start, end and errors to the IPlayerCallBack. play() after destroy()
 * starts over.
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private final Surface surface;
    private final String path;
    private IPlayerCallBack callBack;
    private MediaPlayer player;

    public VideoPlayer(Surface surface, String path) {
        this.surface = surface;
        this.path = path;
    }

    public void setCallBack(IPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    public void play() {
        if (player != null) {
            // A second play() while a player exists does nothing, even if that player has already
            // finished.
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setSurface(surface);
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Setup exceptions are reported through the same onError as runtime errors, so the
            // callback only ever sees videoError.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void destroy() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (callBack != null) {
            // Duration comes in milliseconds and is turned into seconds. Example: 12500 gives
            // 12.5.
            callBack.videoAspect(mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration() / 1000f);
        }
        mp.start();
        if (callBack != null) {
            callBack.playStart();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callBack != null) {
            callBack.playEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callBack != null) {
            callBack.videoError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
