/*
 * Reacts to two broadcast actions. After mirroring succeeds, it forwards the vt_message string
 * stored in the "carnet" preferences through the shared Client under the CAR_SIGN key. After
 * mirroring disconnects, it closes that Client. Any other action is ignored.
 */
package com.quarero.carnet.vt.app.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.lib.transfer.Client;
import com.quarero.lib.transfer.enums.KEY_ENUM;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private final String tag="ScreenBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag,"onReceive");

        if(intent.getAction().equals("mirror_success_action")){
            Log.d(tag,"投屏成功");
            sendMessage(context);
        }
        else if(intent.getAction().equals("mirror_disconnect_action")){
            Log.d(tag,"断开投屏");
            Client.getInstance().close();
        }
    }


    /**
     * Reads the preference on every call, so the message sent is whatever was last stored, not a
     * copy taken earlier.
     */
    public void sendMessage(Context context){
        // The "" default means that when no vt_message is stored, nothing is sent.
        String vtMessage = SPUtils.getInstance("carnet").getString("vt_message", "");

        if(!TextUtils.isEmpty(vtMessage)) {
            Client.getInstance().sendMessage(KEY_ENUM.CAR_SIGN.toString(),vtMessage);
        }

    }
}
