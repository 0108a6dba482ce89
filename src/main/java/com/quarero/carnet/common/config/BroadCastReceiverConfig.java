/*
 * Sends Android broadcasts that tell other components to mute or unmute A2DP audio, or that report
 * lifecycle state, choosing the action string by the solution provider code IdentityUtil returns
 * for the context.
 */
package com.quarero.carnet.common.config;

import android.content.Context;
import android.content.Intent;

import com.quarero.carnet.common.util.IdentityUtil;
import com.quarero.carnet.common.util.LogUtil;

public class BroadCastReceiverConfig {
    /**
     * Lifecycle action strings; notifyTimaStatus broadcasts whichever action it is given.
     */
    public static final String ACTION_TIMA_LAUNCH = "action_tima_launch";
    public static final String ACTION_TIMA_PAUSE = "action_tima_pause";
    public static final String ACTION_TIMA_RESUME = "action_tima_resume";
    public static final String ACTION_TIMA_EXIT = "action_tima_exit";

    public static final String ACTION_A2DP_NWD_ONLYMUTE = "com.bt.ACTION_A2DP_ONLYMUTE";
    public static final String ACTION_A2DP_NWD_UNMUTE = "com.bt.ACTION_A2DP_UNMUTE";


    public static final String ACTION_A2DP_ZX_UNMUTE = "com.carnet.vt.a2dp.stop";
    public static final String ACTION_A2DP_ZX_ONLYMUTE = "com.carnet.vt.a2dp.start";


    public static final String TTS_SOUND_ACTION = "com.mapbar.wedrive.action.COMMAND_SEND";
    public static final String TTS_SOUND_PARAM = "com.mapbar.wedrive.extra.COMMAND_DATA";
    public static final String TTS_SOUND_BEGIN_PARAM_BEGIN = "TTSsoundBegin";
    public static final String TTS_SOUND_BEGIN_PARAM_END = "TTSsoundEnd";

    /**
     * Broadcasts the unmute action for provider "D001" and the a2dp start action for every other
     * provider; equals is called on the provider value, so that value must not be null here.
     */
    public static void sendSoundBroadCastReceiver(Context context){
        Intent intent = new Intent();
        if(IdentityUtil.getSolutionProvider(context).equals("D001")){
            intent.setAction(ACTION_A2DP_NWD_UNMUTE);
        }else{
            intent.setAction(ACTION_A2DP_ZX_ONLYMUTE);
        }
        context.sendBroadcast(intent);
    }
    /**
     * Mirrors sendSoundBroadCastReceiver: "D001" gets the only-mute action, and every other
     * provider gets the a2dp stop action.
     */
    public static void sendStopSoundBroadCastReceiver(Context context){
        Intent intent = new Intent();
        if(IdentityUtil.getSolutionProvider(context).equals("D001")){
            intent.setAction(ACTION_A2DP_NWD_ONLYMUTE);
        }else{
            intent.setAction(ACTION_A2DP_ZX_UNMUTE);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Only providers "D007" and "D052" get the broadcast, which is logged first; other providers,
     * including a null one, are skipped without error because the literal is the side calling
     * equals.
     */
    public static void notifyTimaStatus(Context context,String action){
        String provider = IdentityUtil.getSolutionProvider(context);
        if("D007".equals(provider)||"D052".equals(provider)){
            LogUtil.e("notifyTimaStatus  action --"+action);
            Intent intent = new Intent();
            intent.setAction(action);
            context.sendBroadcast(intent);
        }
    }



}
