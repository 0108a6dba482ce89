/*
 * RenderPresenter reads the context, the SurfaceView and the bitrate ratio from this view, then
 * reports progress through the callbacks. These fall into groups by prefix: onVtAdb, onDevice,
 * onBin, onApk and onMr, plus screen and IP results. Most failures have their own method, such as
 * onApkTransFail or onIpFail, while onMrAuth and onMrScreen carry a boolean instead.
 */
package com.quarero.carnet.mr.a.v;

import android.content.Context;
import android.view.SurfaceView;

import com.quarero.carnet.mr.a.b.DeviceBean;

/**
 * Screen of the head-unit side: shows each stage RenderPresenter reports and gives it the surface
 * to decode onto.
 */
public interface IRenderView {
    Context getContext();

    SurfaceView getSurfaceView();

    int getBitrateRatio();

    void onVtAdbOk();

    void onVtAdbFail();

    void onDeviceNotInsert();

    void onDeviceUnauthorized();

    void onDeviceOnline();

    void onBinForward();

    void onBinPrepare();

    void onBinStart();

    void onBinEnd();

    void onBinConnected();

    void onBinParams();

    void onBinOk();

    void onApkPrepare();

    void onApkTransBegin();

    void onApkTransPercent(int percent);

    void onApkTransEnd();

    void onApkTransFail();

    void onApkInstallBegin();

    void onApkInstallEnd();

    void onApkInstallFail();

    void onApkLaunchBegin();

    void onApkLaunchEnd();

    void onMrAdd(DeviceBean device);

    void onMrConnecting();

    void onMrConnected();

    void onMrDisconnected();

    void onMrParams(int width, int height, int sdk, String brand, String model, String mobileIp);

    void onMrAuth(boolean ok);

    void onMrScreen(boolean ok);

    void onScreenOn(int screen);

    void onIpOk(String ip);

    void onIpFail();
}
