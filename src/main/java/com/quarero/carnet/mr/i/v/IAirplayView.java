/*
 * Callbacks a screen implements so other code can draw into its SurfaceView, get its Context, and
 * learn connection states and stream parameters.
 */
package com.quarero.carnet.mr.i.v;

import android.content.Context;
import android.view.SurfaceView;

public interface IAirplayView {

    //获取当前的SurfaceView
    public SurfaceView getSurfaceView();

    //状态回调
    public void onMrConnecting();
    public void onMrConnected();
    public void onMrScreen();
    public void onMrDisconnected();
    public void onMrParams(int width, int height, String aes, String ecdh);
    //获取上下文Context
    Context getContext();
}
