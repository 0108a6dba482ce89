package com.quarero.carnet.vt.app.mirrorusb.player;

/**
 * The Wi-Fi player's callbacks: both ad screens play through mirrorwifi.player.VideoPlayer.
 */
public interface IPlayerCallBack extends com.quarero.carnet.vt.app.mirrorwifi.player.IPlayerCallBack {
    /**
     * The activity truncates time to whole seconds and counts down from it.
     */
    public void videoAspect(int width, int height, float time);

    public void videoError();

    public void playStart();

    public void playEnd();
}
