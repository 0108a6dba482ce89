package com.quarero.carnet.mr.a.p;

import android.view.MotionEvent;

/**
 * Head-unit side of a mirroring session: commands to the phone, touches and keys, and the
 * decoder's life cycle.
 */
public interface IRenderPresenter {
    void doConnect(String ip, int port);

    void doDisconnect();

    void doAuth();

    void doStartMirror();

    void doStopMirror();

    void doRebrowse();

    void doStart();

    void doStop();

    void doDestroy();

    boolean doTouchEvent(MotionEvent event);

    void doCtrl(byte[] data, int length);

    void doBT(String mac, String mode);

    void doScreenOn();

    void doSync();

    void doSetRate(int rate);

    boolean doStartAdb();

    void doModelStart();

    void doModelStop();
}
