/*
 * Events reported by a video player: size and length, error, start and end.
 */
package com.quarero.carnet.vt.app.mirrorwifi.player;

public interface IPlayerCallBack {

    void videoAspect(int width, int height, float time);

    void videoError();

    void playStart();

    void playEnd();
}
