/*
 * Connects the remote command channel in WamJni to the view, the ScreenModel and a RecordModel
 * that records the screen. Each command from the native listener is posted to mHandler with what
 * set to its type, so all handling runs on the handler's thread; type 2 is parsed and dispatched
 * by action name in onReceiveFromRemote. Recording needs a MediaProjection first: onAuthBegin
 * launches the system capture prompt, and the host must pass the result back through
 * doActivityResult, which sets mMp and mAuthed. onScreenBegin only records once mMp exists, sized
 * from the remote dimensions in CacheModel. Screen on/off events from ScreenModel come back
 * through what 3 and are sent to the remote as "screen:1;" or "screen:0;".
 */
package com.quarero.carnet.mr.a.p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quarero.carnet.mr.a.b.ActionBean;
import com.quarero.carnet.mr.a.jni.Frame;
import com.quarero.carnet.mr.a.jni.WamJni;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.m.RecordModel;
import com.quarero.carnet.mr.a.m.ScreenModel;
import com.quarero.carnet.mr.a.v.IRecordView;

public class RecordPresenter implements IRecordPresenter{


    private static final String TAG = "wcs";
    private static final int MR_REQUEST_CODE = 511;
    private static final int ALERT_REQUEST_CODE = 512;

    //Handler,消息
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For what 2, obj carries the command text; messages from screenListener carry no obj,
            // so cmd is null there and what 3 rebuilds it from arg1.
            String cmd = (String) msg.obj;
            switch (msg.what) {
                case 2:
                    onReceiveFromRemote(cmd);
                    break;
                case 3:
                    // arg1 is 1 or 0 from screenListener, giving "screen:1;" or "screen:0;".
                    cmd = "screen:"+msg.arg1+";";
                    ActionBean action = new ActionBean(ActionBean.S_WIFI_STATE_M_SCREEN_ON, cmd);
                    mJni.sendCmd(action.toString());
                    break;
            }
        }
    };

    private IRecordView mView;
    private Activity mContext;
    private WamJni mJni;
    private CacheModel mCache;
    private MediaProjectionManager mMpm;
    private MediaProjection mMp;
    private RecordModel mRecorder;
    private ScreenModel mScreen;
    private View mTopView;
    private ImageView ivImage;
    /**
     * 1 when the screen was last reported on, 0 otherwise; it stays 0 until screenListener fires
     * and is sent to the remote on each connect.
     */
    private int mScreenOn;
    /**
     * Set after a projection is obtained and cleared on failure or auth cancel; while true, a
     * repeated auth begin answers success without prompting again.
     */
    private boolean mAuthed = false;

    /**
     * Only builds the pieces and asks for the overlay permission; the native channel does not run
     * until start() is called.
     */
    public RecordPresenter(IRecordView view) {
        mView = view;
        mContext = mView.getContext();
        mTopView = mView.inflateTopView();
        ivImage = mView.inflateImageView();
        mScreen = new ScreenModel(mContext,mTopView,ivImage);
        // Commands reach onReceiveFromRemote through mHandler (what 2), as in RenderPresenter.
        mJni = new WamJni(mContext, 2, new WamJni.WamListener() {
            @Override
            public void onRecvCmd(int type, String cmd) {
                mHandler.sendMessage(mHandler.obtainMessage(type, cmd));
            }

            @Override
            public void onRecvData(int type, Frame frame) {
            }
        });
        mCache = CacheModel.getInstance(mContext);
        requestAlertWindowPermission();
    }


    /**
     * create must come before start on the same WamJni.
     */
    public void start() {
        mJni.create();
        mJni.start();
    }

    public void stop() {
    }


    @Override
    public void doStart() {
        start();
    }

    @Override
    public void doStop() {
        stop();
    }

    private void requestAlertWindowPermission(){
    	mView.onRequestAlertPermission();
    }
    /**
     * 处理媒体投影权限请求结果
     * @param resultCode
     * @param data
     */
    private void onMrActivityResult(int resultCode, Intent data) {
        mMp = mMpm.getMediaProjection(resultCode, data);
        if(mMp==null){
        	Log.e(TAG, "media projection is null");
        	ActionBean action = new ActionBean(ActionBean.S_WIFI_STATE_AUTH_FAIL);
        	mJni.sendCmd(action.toString());
        	mAuthed = false;
        	mView.onMrAuthResult(false);
        }else{
        	ActionBean action = new ActionBean(ActionBean.S_WIFI_STATE_AUTH_SUCCESS);
        	mJni.sendCmd(action.toString());
        	mAuthed = true;
        	mView.onMrAuthResult(true);
        }
    }
    
    private void onAlertActivityResult(int resultCode, Intent data){
        Log.e(TAG, "********************onAlertActivityResult "+resultCode);   	
    }
    
    /**
     * The host activity must forward its results here; request codes other than 511 and 512 are
     * ignored.
     */
    @Override
    public void doActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MR_REQUEST_CODE) {
        	onMrActivityResult(resultCode, data);
        } else if(requestCode == ALERT_REQUEST_CODE){
        	onAlertActivityResult(resultCode, data);
        }
    }

    private void onReceiveFromRemote(String cmd) {
        Log.e(TAG, "J->[c2j] " + cmd);
        ActionBean action = new ActionBean();
        action.parseString(cmd);
        String name = action.getName();
        if (name.equals(ActionBean.ALL_WIFI_STATE_CONNECTED)) {
            onConnected();
        } else if (name.equals(ActionBean.ALL_WIFI_STATE_DISCONNECTED)) {
            onDisconnected();
        } else if (name.equals(ActionBean.ALL_WIFI_STATE_PARAMS)) {
            onParams(cmd);
        } else if(name.equals(ActionBean.ALL_WIFI_STATE_IP_OK)){
            onIpOk(cmd);
        } else if(name.equals(ActionBean.ALL_WIFI_STATE_IP_FAIL)){
            onIpFail();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_AUTH_BEGIN)) {
            onAuthBegin();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_AUTH_CANCEL)) {
            onAuthCancel();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_SCREEN_BEGIN)) {
            onScreenBegin();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_SCREEN_END)) {
            onScreenEnd();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_DEVICE_BT)) {
            onBT(cmd);
        } else if (name.equals(ActionBean.C_WIFI_ACTION_M_SCREEN_ON)) {
            onScreenOn(cmd);
        } else if (name.equals(ActionBean.C_WIFI_ACTION_M_RATE)) {
            // Stores the new rate, then restarts recording; end runs first so mRecorder is null
            // and begin builds a new recorder instead of returning early.
            onSetRate(cmd);
            onScreenEnd();
            onScreenBegin();
        } else if (name.equals(ActionBean.C_WIFI_ACTION_RECORD_RESET)) {
            // Same restart as the rate change, without new settings.
            onScreenEnd();
            onScreenBegin();
        }
    }


    /**
     * Keeps the screen awake and powered, starts screen-state callbacks, then sends the last known
     * screen state and the local parameters from CacheModel to the remote.
     */
    private void onConnected() {
        mView.onMrConnected();
        mScreen.requestScreenStateUpdate(screenListener);
        mScreen.setScreenOnAlways(true);
        mScreen.powerOn();
        String cmd = "screen:"+mScreenOn+";";
        ActionBean action = new ActionBean(ActionBean.C_WIFI_ACTION_M_SCREEN_ON, cmd);
        mJni.sendCmd(action.toString());
        action = new ActionBean(ActionBean.ALL_WIFI_STATE_PARAMS, CacheModel.getInstance(mContext).toString());
        mJni.sendCmd(action.toString());
    }

    /**
     * Stops any recording and screen-state callbacks but keeps mMp and mAuthed, so a later auth
     * begin can reply success at once.
     */
    private void onDisconnected() {
        if (mRecorder != null) {
            mRecorder.quit();
            mRecorder = null;
            Log.e(TAG, "recorder end");
        }
        mScreen.stopScreenStateUpdate();
        mScreen.setScreenOnAlways(false);
        mView.onMrDisconnected();
    }

    /**
     * The remote size parsed here is what onScreenBegin later uses for the recording size.
     */
    private void onParams(String cmd) {
        mCache.ParseRemote(cmd);
        mView.onMrParams(mCache.mRemoteWidth, mCache.mRemoteHeight);
        Log.e(TAG, "provider="+mCache.getRemoteProvider());
    }

    private void onIpOk(String cmd) {
        mCache.ParseIp(cmd);
        mView.onIpOk(mCache.mLocalIp);
    }
    private void onIpFail() {
        mView.onIpFail();
    }

    private void onAuthBegin() {
    	mView.onMrAuthBegin();
   	  // MediaProjection exists only from API 21 (LOLLIPOP), so older devices fail at once without
   	  // prompting.
   	  if (mCache.mLocalSDK < Build.VERSION_CODES.LOLLIPOP){
            ActionBean action = new ActionBean(ActionBean.S_WIFI_STATE_AUTH_FAIL);
            mJni.sendCmd(action.toString());
        }else{
        	if(mAuthed){
        		 mView.onMrAuthResult(true);
                 ActionBean action = new ActionBean(ActionBean.S_WIFI_STATE_AUTH_SUCCESS);
                 mJni.sendCmd(action.toString());
        	}else{
                if (mMpm == null) {
                    mMpm = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                }
                // The user's answer arrives through doActivityResult with MR_REQUEST_CODE.
                Intent captureIntent = mMpm.createScreenCaptureIntent();
                mContext.startActivityForResult(captureIntent, MR_REQUEST_CODE);
        	}
            
        }        
    }

    /**
     * Releases the projection so the next auth begin prompts the user again.
     */
    private void onAuthCancel() {
        if (mMp != null) {
            mMp.stop();
            mMp = null;
        }
        mAuthed = false;
    }

    /**
     * Does nothing without a projection or while a recorder already runs.
     */
    private void onScreenBegin() {
        if (mMp == null) {
        	Log.e(TAG, "mMp == null");
            return;
        }
        if (mRecorder == null) {
            // start screen record
            Log.e(TAG, "recorder begin");
            // Bitrate is the ratio times the pixel count, e.g. ratio 4 at 1280x720 gives 4*921600
            // = 3686400.
            int  bitrateRatio = mCache.getBitrateRatio();
            // 远端为 800*1090 时按 768*1080 录制
          if(mCache.mRemoteWidth==800 && mCache.mRemoteHeight==1090){
                mRecorder = new RecordModel(mContext, mJni, 768, 1080, bitrateRatio * 768 * 1080, 1, mMp);
            }else{
                mRecorder = new RecordModel(mContext, mJni, mCache.mRemoteWidth, mCache.mRemoteHeight, bitrateRatio * mCache.mRemoteWidth * mCache.mRemoteHeight, 1, mMp);
            }	
            
            mRecorder.start();
        }
    }

    private void onScreenEnd() {
        if (mRecorder != null) {
            mRecorder.quit();
            mRecorder = null;
        }
    }

    /**
     * Reads "name:value" pairs split by ';', e.g. "param1:X;param2:Y;" gives mac X and name Y;
     * entries without a ':' are skipped and missing keys leave empty strings.
     */
    private void onBT(String cmd) {
        String[] array = cmd.split(";");
        String mac = "";
        String btName = "";
        for (int i = 0; i < array.length; i++) {
            String[] tmp = array[i].split(":");
            if (tmp.length < 2) {
                continue;
            }
            String name = tmp[0];
            String value = tmp[1];
            if (name.equals("param1")) {
                mac = value;
            } else if (name.equals("param2")) {
                btName = value;
            }
        }
        mView.onBT(mac, btName);
    }

    /**
     * The command text is not read; any screen-on command just powers the screen on.
     */
    private void onScreenOn(String cmd) {
        Log.i(TAG, "J presenter onScreenOn ");
		mScreen.powerOn();		 
    }
    
    /**
     * The rate defaults to 1 when no "rate" entry exists, and the last one wins; a non-numeric
     * value throws NumberFormatException out of handleMessage.
     */
    private void onSetRate(String cmd) {
        Log.i(TAG, "J presenter onSetRate ");
        String[] array = cmd.split(";");
        int rate = 1;
        for (int i = 0; i < array.length; i++) {
            String[] tmp = array[i].split(":");
            if (tmp.length < 2) {
                continue;
            }
            String name = tmp[0];
            String value = tmp[1];
            if (name.equals("rate")) {
            	rate = Integer.parseInt(value);
            }
        }
        mCache.mRemoteBitrate = rate;
    }

    /**
     * Records the state and posts it as what 3 so the command is sent from the handler's thread
     * rather than the callback's.
     */
    private ScreenModel.ScreenStateListener screenListener = new ScreenModel.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            Log.i(TAG, "J presenter Listener onScreenOn ");
            mScreenOn = 1;
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onScreenOff() {
            Log.i(TAG, "J presenter Listener onScreenOff ");
            mScreenOn = 0;
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
    };    
}
