/*
 * Declares what a view layer must offer: its Activity and two inflated views, plus callbacks for
 * alert permission, IP result, Bluetooth device, authorization, connection and video size.
 */
package com.quarero.carnet.mr.a.v;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public interface IRecordView {
    Activity getContext();

    void onRequestAlertPermission();

    void onIpOk(String ip);

    void onIpFail();

    void onBT(String mac, String name);

    void onMrAuthBegin();

    void onMrAuthResult(boolean ok);

    void onMrConnected();

    void onMrDisconnected();

    void onMrParams(int w, int h);

    ImageView inflateImageView();

    View inflateTopView();
}
