/*
 * Lifecycle calls and display settings that a view sends to its mirroring presenter.
 */
package com.quarero.carnet.mr.i.p;

public interface IAirplayPresenter {

    void create();
    void start();
    void resume();
    void pause();
    void stop();
    void destroy();

    void setFullScreen(Boolean mode);
    void setNamePrefix(String prefix);
    void setResolutionMode(int mode);
    void setVideoMode(int mode);
}
