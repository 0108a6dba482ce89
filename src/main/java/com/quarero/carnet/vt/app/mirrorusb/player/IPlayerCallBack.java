package com.quarero.carnet.vt.app.mirrorusb.player;

public interface IPlayerCallBack {
    /**
     * The activity truncates time to whole seconds and counts down from it.
     */
    public void videoAspect(int width, int height, float time);

    public void videoError();

    public void playStart();

    public void playEnd();
}
