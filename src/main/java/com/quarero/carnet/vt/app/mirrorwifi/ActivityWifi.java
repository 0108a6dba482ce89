/*
 * Runs a Wi-Fi screen-mirroring session: the mirrored image is drawn on a SurfaceView, and a
 * draggable control bar sends key, sync, quality, screen-on and Bluetooth requests through an
 * IRenderPresenter taken from the embedded FgMirrorWifi fragment. The public methods mirrorOk,
 * onBinConnected, onDeviceNotInsert and screenOn switch the screen's state. Until mirrorOk runs,
 * renderPresenter is null and every command is dropped, while controlReady decides whether touches
 * and the back key reach the phone. A Handler on the UI thread hides the controls after ten
 * seconds of no clicks and updates the sound icon after a background Bluetooth poll. The activity
 * also broadcasts mirror success and disconnect, and shows a stored ad once mirroring starts.
 */
package com.quarero.carnet.vt.app.mirrorwifi;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.alterex.settings.AidlBtControl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.adapter.QualityAdapter;
import com.quarero.carnet.common.bean.VtAdInfo;
import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.carnet.common.config.BroadCastReceiverConfig;
import com.quarero.carnet.common.dialog.TimaDialog;
import com.quarero.carnet.common.util.BluetoothUtil;
import com.quarero.carnet.common.util.IdentityUtil;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.p.IRenderPresenter;
import com.quarero.carnet.vt.app.mirrorwifi.fragment.AdFragment;
import com.quarero.carnet.vt.app.mirrorwifi.fragment.FgMirrorWifi;
import com.quarero.carnet.vt.app.mirrorwifi.player.PlayActivity;
import com.quarero.lib.ijkplayer.TimaPlayerActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared state: renderPresenter is null until mirrorOk; mirrorConnected turns sound-focus handling
 * in onResume and onStop on; controlReady is set by onBinConnected and cleared by
 * onDeviceNotInsert.
 */
public class ActivityWifi extends BaseActivity implements View.OnClickListener {

    FgMirrorWifi mirrorFragment;
    AdFragment adFragment;
    FragmentTransaction fragmentTransaction;

    private IRenderPresenter renderPresenter;
    private RelativeLayout controlBar;
    private ImageView showHideIcon;//展开收缩隐藏图标

    private LinearLayout controlLayout;//网络控制层
    private RelativeLayout powerLayout;
    public SurfaceView mSurfaceView;

    private int touchDownX, touchDownY;
    /**
     * Top-left of the control bar recorded at each drag release. ACTION_UP compares the bar's top
     * with mLastY to tell a tap from a drag. Both start at -1.
     */
    public int mLastX = -1, mLastY = -1;
    private boolean hasMoved = false;

    private Button qualityButton;
    boolean mirrorConnected = false;

    /**
     * Rate values sent by doSetRate, index-aligned with qualityNames: index 0 (high) sends 6, 1
     * (normal) sends 4, 2 (low) sends 2.
     */
    public int[] qualityValue;
    private String[] qualityNames;

    private PopupWindow qualityPopup;
    private ListView qualityList;
    private View qualityMenuView;
    private QualityAdapter qualityAdapter;

    private ImageView soundIcon;//蓝牙连接
    private ImageView backIcon, homeIcon, recentIcon;  //返回,Home,多任务图标

    /**
     * Message codes for handler: 1 collapses the control panel, 2 switches the sound icon to its
     * open state.
     */
    private final int msgHideControls = 1;
    private final int msgVoiceOpen = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        // The mirroring fragment comes from the layout, so it exists before initViews runs.
        mirrorFragment = (FgMirrorWifi) getFragmentManager().findFragmentById(R.id.wifi_fragment);
        // qualityNames and qualityValue must be filled before initViews, because initWidgets reads
        // qualityNames to label the quality button.
        qualityNames = new String[]{getString(com.quarero.carnet.common.R.string.quality_level_hight),
                getString(com.quarero.carnet.common.R.string.quality_level_normal),
                getString(com.quarero.carnet.common.R.string.quality_level_low)};
        qualityValue = new int[]{6, 4, 2};
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sound focus is taken again on resume only after mirrorOk. Together with onStop this
        // keeps focus held only while the activity is visible.
        if (mirrorConnected)
            startSoundFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Gives up the focus that onResume or mirrorOk requested, again only once mirroring has
        // started.
        if (mirrorConnected)
            stopSoundFocus();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        mSurfaceView = findViewById(R.id.surfaceView1);
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before back-control is ready, only ACTION_DOWN is blocked with a prompt. Later
                // MOVE and UP events of the same gesture still reach the presenter when one
                // exists.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !controlReady) {
                    showPromptDialog(getString(R.string.android_wifi_dialog_wifi_fankong_msg));
                    return true;
                }
                if (renderPresenter != null) {
                    renderPresenter.doTouchEvent(event);
                }
                return true;
            }
        });

        controlBar = findViewById(R.id.rl_showorhide);
        controlBar.setOnClickListener(this);
        showHideIcon = findViewById(R.id.iv_showorhide);
        controlLayout = findViewById(R.id.ll_control_whole);
        // The empty listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        initWidgets();
        initDragListener();
    }

    /**
     * Order matters: the presenter is fetched before mirrorConnected is set, so later commands and
     * sound-focus calls have a target. The ten-second hide timer starts here even if the user
     * never touches the bar.
     */
    public void mirrorOk() {
        addAdFragment();
        renderPresenter = mirrorFragment.getPresenter();
        mirrorConnected = true;
        startSoundFocus();
        handler.sendEmptyMessageDelayed(msgHideControls, 10 * 1000);

        //通知镜像连接成功
        Intent mirrorSuccessIntent = new Intent(MobileInfoCache.MIRROR_SUCCESS_ACTION);
        mirrorSuccessIntent.putExtra(MobileInfoCache.MIRROR_SUCCESS_TYPE, MobileInfoCache.TYPE_WIFI);
        sendBroadcast(mirrorSuccessIntent);
    }

    /**
     * Back-control is available: the back icon becomes a real back key, home and recent become
     * visible, and surface touches are no longer blocked.
     */
    public void onBinConnected() {
        backIcon.setImageResource(R.drawable.ic_back_selector);
        recentIcon.setVisibility(View.VISIBLE);
        homeIcon.setVisibility(View.VISIBLE);
        controlReady = true;
    }

    /**
     * Reverts onBinConnected. Home and recent become INVISIBLE, so they take no clicks, and the
     * back icon shows a prompt instead of sending a key.
     */
    public void onDeviceNotInsert() {
        backIcon.setImageResource(R.drawable.ic_fankong_selector);
        recentIcon.setVisibility(View.INVISIBLE);
        homeIcon.setVisibility(View.INVISIBLE);
        controlReady = false;
    }

    public void screenOn(int type) {
        // Type 1 hides the power overlay. Any other value shows it, so its click can ask the phone
        // to turn its screen on.
        if (type == 1) {
            powerLayout.setVisibility(View.GONE);
        } else {
            powerLayout.setVisibility(View.VISIBLE);
        }
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    private boolean controlReady = false;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click restarts the ten-second auto-hide countdown, so the panel stays open while
        // the user keeps using it.
        if (handler.hasMessages(msgHideControls)) {
            handler.removeMessages(msgHideControls);
        }
        handler.sendEmptyMessageDelayed(msgHideControls, 10 * 1000);
        if (id == R.id.rl_showorhide) {
            showHideIcon.setImageResource(R.drawable.ic_showorhide_selector);
            // The bar's selected flag records whether the panel is expanded. handler clears it on
            // auto-hide, so the next tap expands again.
            if (!controlBar.isSelected()) {
                controlBar.setSelected(true);
                controlLayout.setVisibility(View.VISIBLE);
                controlBar.setBackgroundColor(getResources().getColor(R.color.mirroring_control_bar_bg));
            } else {
                controlBar.setSelected(false);
                controlLayout.setVisibility(View.INVISIBLE);
                controlBar.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

        } else if (id == R.id.iv_back) {
            // homeIcon is visible only between onBinConnected and onDeviceNotInsert, so its
            // visibility tells whether a back key can be sent.
            if (homeIcon.isShown()) {
                sendControlCommand(KeyEvent.KEYCODE_BACK);
            } else {
                showPromptDialog(getString(R.string.android_wifi_dialog_wifi_fankong_msg));
            }
        } else if (id == R.id.iv_home) {
            sendControlCommand(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.iv_recently) {
            sendControlCommand(KeyEvent.KEYCODE_MENU);
        } else if (id == R.id.iv_sound) {
            connectBluetooth();
        } else if (id == R.id.iv_sync) {
            if (renderPresenter != null) {
                renderPresenter.doSync();
            }
            ToastUtil.showToast(this, getString(R.string.sync_toast), Toast.LENGTH_LONG);
        } else if (id == R.id.iv_quality) {
            showQualityMenu(v);
        } else if (id == R.id.iv_exit) {
            finish();
        } else if (id == R.id.rl_power) {
            if (renderPresenter != null) {
                renderPresenter.doScreenOn();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void connectBluetooth() {
        try {
            if (isBluetoothConnected()) {
                ToastUtil.showToast(this, getString(R.string.android_wifi_sound_click_toast), Toast.LENGTH_LONG);
                return;
            }
            if (renderPresenter != null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    String address = adapter.getAddress();
                    if (address != null) {
                        // The payload is the adapter name, a comma, and the address with colons
                        // turned into hyphens. For example, name Car and address a:b:c:d:e:f give
                        // Car,a-b-c-d-e-f.
                        String btMacAddr = adapter.getName() + "," + address.replace(":", "-");
                        renderPresenter.doBT(btMacAddr, "0000");
                        ToastUtil.showToast(this, getString(R.string.android_wifi_sound_click_toast_connecting), Toast.LENGTH_LONG);
                        waitForBluetoothConnect();
                        return;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        TimaDialog dialog = new TimaDialog(this);
        dialog.buildDialog(getString(R.string.prompt),
                getString(R.string.connect_bt_notice),
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }


    /**
     * The screen bounds are read once, when the listener is installed. Every drag is limited to
     * those bounds, checked against the bar alone.
     */
    private void initDragListener() {
        int localWidth = CacheModel.getInstance(this).mLocalWidth;
        int localHeight = CacheModel.getInstance(this).mLocalHeight;
        controlBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //记录触摸点坐标
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        hasMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        //计算手指移动了多少
                        // moveY is the vertical distance since the last accepted position, not
                        // since the finger went down.
                        int moveY = (int) event.getRawY() - touchDownY;

                        // Left and right get zero offset, so the bar and panel only move
                        // vertically, by the same moveY, and stay aligned.
                        int controlBarL = controlBar.getLeft() + 0;
                        int controlBarR = controlBar.getRight() + 0;
                        int controlBarT = controlBar.getTop() + moveY;
                        int controlBarB = controlBar.getBottom() + moveY;

                        int controlBarInfoL = controlLayout.getLeft() + 0;
                        int controlBarInfoR = controlLayout.getRight() + 0;
                        int controlBarInfoT = controlLayout.getTop() + moveY;
                        int controlBarInfoB = controlLayout.getBottom() + moveY;

                        //判断移动是否超过了边界
                        if (controlBarL < 0
                                || controlBarR > localWidth
                                || controlBarT < 0
                                || controlBarB > localHeight
                                ) {
                            break;
                        }

                        controlBar.layout(
                                controlBarL,
                                controlBarT,
                                controlBarR,
                                controlBarB);
                        controlLayout.layout(
                                controlBarInfoL,
                                controlBarInfoT,
                                controlBarInfoR,
                                controlBarInfoB);


                        //重新设置初始坐标
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // The release counts as a tap only when the top equals the one stored at
                        // the previous release. A tap is routed through onClick, which toggles the
                        // panel and restarts the hide timer.
                        if (mLastY != controlBar.getTop()) {
                            hasMoved = true;
                        } else {
                            ActivityWifi.this.onClick(controlBar);
                        }

                        mLastX = controlBar.getLeft();
                        mLastY = controlBar.getTop();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }


    private void initWidgets() {
        backIcon = findViewById(R.id.iv_back);
        backIcon.setOnClickListener(this);
        homeIcon = findViewById(R.id.iv_home);
        homeIcon.setOnClickListener(this);
        recentIcon = findViewById(R.id.iv_recently);
        recentIcon.setOnClickListener(this);
        // Controls start in the not-ready state, the same as onDeviceNotInsert, until
        // onBinConnected runs.
        backIcon.setImageResource(R.drawable.ic_fankong_selector);
        recentIcon.setVisibility(View.INVISIBLE);
        homeIcon.setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_exit).setOnClickListener(this);
        qualityButton = findViewById(R.id.iv_quality);
        qualityButton.setOnClickListener(this);
        // -1 means no quality was ever chosen, and the label then shows the high level, the same
        // as index 0. Any other stored value is used directly as an index into qualityNames, so it
        // must lie in 0..2.
        int curIndex = PreferencesUtils.getInt(this, "wifiRateIndex", -1);
        String text;
        if (curIndex == -1) {
            text = getString(com.quarero.carnet.common.R.string.quality_level_hight);
        } else {
            text = qualityNames[curIndex];
        }
        qualityButton.setText(text);
        findViewById(R.id.iv_sync).setOnClickListener(this);
        soundIcon = findViewById(R.id.iv_sound);
        soundIcon.setOnClickListener(this);
        powerLayout = findViewById(R.id.rl_power);
        powerLayout.setOnClickListener(this);

        // The menu view is inflated once and reused. showQualityMenu attaches the adapter and item
        // listener each time it opens.
        qualityMenuView = getLayoutInflater().inflate(R.layout.menu_quality, null);
        qualityList = qualityMenuView.findViewById(R.id.lv_quality);

        qualityAdapter = new QualityAdapter(this, qualityNames);

    }

    /**
     * Builds an eight-byte control message: byte 0 is 1 (key type), byte 1 is the key code cut to
     * one byte, and the rest stay zero. For example, KEYCODE_BACK (4) gives 1,4,0,0,0,0,0,0. The
     * little-endian order has no effect on these single-byte puts.
     */
    private void sendControlCommand(int keyCode) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        //消息类型：按键
        buffer.put((byte) 1);
        buffer.put((byte) keyCode);
        if (renderPresenter != null) {
            renderPresenter.doCtrl(buffer.array(), buffer.capacity());
        }
    }

    private void showQualityMenu(View v) {
        // The popup is created once, at 120 by 200 pixels, and reused for later opens.
        if (qualityPopup == null) {
            qualityPopup = new PopupWindow(qualityMenuView, 120, 200);
        }
        int index = PreferencesUtils.getInt(this, "wifiRateIndex", -1);
        // With no stored choice the first row (high) is highlighted, matching the button label set
        // in initWidgets.
        if (index == -1) {
            index = 0;
        }
        LogUtil.e(" index = " + index);

        qualityAdapter.setCurIndex(index);

        qualityList.setAdapter(qualityAdapter);
        qualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A choice updates the label, sends the matching qualityValue, and stores the
                // index so the next launch shows the same label.
                qualityButton.setText(qualityNames[position]);
                if (renderPresenter != null) {
                    renderPresenter.doSetRate(qualityValue[position]);
                }
                LogUtil.e("doSetRate -----" + qualityValue[position]);
                PreferencesUtils.putInt(ActivityWifi.this, "wifiRateIndex", position);
                qualityPopup.dismiss();
            }
        });

        qualityPopup.setFocusable(true);
        qualityPopup.setOutsideTouchable(true);

        qualityPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.quality_bg));

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The menu opens above the button when there is room for its height plus a 10-pixel gap.
        // Example: a button at y=500 with height 200 places the popup at y=290. A button at y=150
        // gets the menu dropped 10 pixels below it instead.
        if (location[1] > qualityPopup.getHeight() + 10) {
            qualityPopup.showAtLocation(v, Gravity.NO_GRAVITY,
                    location[0],
                    location[1] - qualityPopup.getHeight() - 10);
        } else {
            qualityPopup.showAsDropDown(v, 0, 10);
        }
    }

    /**
     * 开启音乐焦点
     */
    private void startSoundFocus() {
        // Broadcasts the sound-start event and the resume status, then asks the Bluetooth service
        // for audio focus if it is bound. Failures of that call are only logged.
        BroadCastReceiverConfig.sendSoundBroadCastReceiver(this);

        BroadCastReceiverConfig.notifyTimaStatus(this, "action_tima_resume");

        if (AidlBtControl.getInstance(getApplicationContext()).mBfsService != null) {
            try {
                AidlBtControl.getInstance(getApplicationContext()).mBfsService.requestBTFocus();//申请音源焦点
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止获取音乐焦点
     */
    private void stopSoundFocus() {
        // Counterpart of startSoundFocus: sends the stop event and exit status, then abandons
        // focus through the bound service if present.
        BroadCastReceiverConfig.sendStopSoundBroadCastReceiver(this);
        BroadCastReceiverConfig.notifyTimaStatus(this, "action_tima_exit");
        if (AidlBtControl.getInstance(getApplicationContext()).mBfsService != null) {
            try {
                AidlBtControl.getInstance(getApplicationContext()).mBfsService.abandonBTFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two solution-provider codes on API levels below 23 ask BluetoothUtil directly. Everything
     * else asks the bound service. The result is false when the service is unbound or its call
     * throws. This also runs on the polling thread.
     */
    private boolean isBluetoothConnected() {//蓝牙是否已连接
        boolean isConnected = false;
        final String sol = IdentityUtil.getSolutionProvider(this);
        if ("D007".equals(sol) || "D052".equals(sol)) {
            if (Build.VERSION.SDK_INT < 23) {
                isConnected = BluetoothUtil.isConnect();
                return isConnected;
            }
        }
        if (AidlBtControl.getInstance(this).mBfsService != null) {
            try {
                isConnected = AidlBtControl.getInstance(this).mBfsService.isBTconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isConnected;
    }

    /**
     * Polls once a second on a background thread. The loop ends when isBluetoothConnected returns
     * true or the activity is destroyed, and the icon change is then posted to the handler so it
     * runs on the UI thread.
     */
    private void waitForBluetoothConnect() {
        new Thread() {
            @Override
            public void run() {
                while (!isBluetoothConnected() && !isDestroyed())
                    try {
                        // An interrupt is only logged, and polling continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                handler.sendEmptyMessage(msgVoiceOpen);
            }
        }.start();
    }

    /**
     * Built on the UI thread as a field, so its messages run there and may touch views, including
     * the message posted by the polling thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.e(" handleMessage------------");
            switch (msg.what) {
                case msgHideControls:
                    // Auto-hide also swaps the icon to its collapsed image and closes an open
                    // quality menu, leaving the same state as a manual collapse.
                    showHideIcon.setImageResource(R.mipmap.pack_up_10s_icon);
                    controlBar.setSelected(false);
                    controlLayout.setVisibility(View.INVISIBLE);
                    controlBar.setBackgroundColor(getResources().getColor(R.color.transparent));
                    if (qualityPopup != null && qualityPopup.isShowing()) {
                        qualityPopup.dismiss();
                    }
                    break;
                case msgVoiceOpen:
                    soundIcon.setImageResource(R.mipmap.voice_open_icon);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Generic one-button prompt. The confirm button only dismisses the dialog.
     */
    private void showPromptDialog(String text) {
        final TimaDialog dialog = new TimaDialog(this);
        dialog.buildDialog(getString(R.string.prompt),
                text,
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Announces the end of the Wi-Fi mirror with the same type extra used by the success
        // broadcast in mirrorOk.
        Intent disconnectIntent = new Intent(MobileInfoCache.MIRROR_DISCONNECT_ACTION);
        disconnectIntent.putExtra(MobileInfoCache.MIRROR_SUCCESS_TYPE, MobileInfoCache.TYPE_WIFI);
        sendBroadcast(disconnectIntent);
    }

    public void adPlayComplete() {
        Log.e("xxx", "adPlayComplete-----------");
        // Hides the ad container once playback is reported finished.
        findViewById(R.id.wifi_fragment).setVisibility(View.GONE);
    }

    public void addAdFragment() {
        // A missing or unparsable ad record, or one whose source name has no extension, is
        // treated as no ad, and the ad container is hidden.
        String stringInfo = SPUtils.getInstance().getString("vt_ad_sp_key");
        Log.e("xxx", "adinfo json = " + stringInfo);
        Gson gson = new GsonBuilder().create();
        VtAdInfo info = null;
        try {
            info = gson.fromJson(stringInfo, VtAdInfo.class);
        } catch (Exception e) {
        }
        if (info == null || info.mediaSource == null || !info.mediaSource.contains(".")) {
            findViewById(R.id.wifi_fragment).setVisibility(View.GONE);
        } else {
            String suff = info.mediaSource;
            // The suffix keeps the dot and starts at the last one. For example, a source
            // clip.v2.mp4 gives .mp4, so the local file looked up is filesDir/vtAdFile/vtAd.mp4.
            suff = suff.substring(suff.lastIndexOf("."));
            String filePath = getApplicationContext().getFilesDir().getAbsolutePath() + "/vtAdFile/vtAd" + suff;
            File file = new File(filePath);
            boolean isExist = file.exists();
            Log.e("xxx", "filePath---  = " + filePath + " isExist = " + isExist);
            if (!isExist) {
                findViewById(R.id.wifi_fragment).setVisibility(View.GONE);
            } else {
                Bundle args = new Bundle();

                // Only a mediaType of PICTURE, in any letter case, counts as an image. Any other
                // value, including null, is played as video.
                boolean isPic = "PICTURE".equalsIgnoreCase(info.mediaType);
                args.putBoolean("isVideo", !isPic);

                args.putString("path", filePath);
                args.putLong("duration", info.duration);

                // For provider D007 on API levels below 23, videos go straight to the built-in
                // player. Pictures and all other cases open PlayActivity and wait for its result.
                if ("D007".equals(IdentityUtil.getSolutionProvider(this)) && android.os.Build.VERSION.SDK_INT < 23 && !isPic) {
                    playAdVideo(filePath);
                } else {
                    Intent intent = new Intent(this, PlayActivity.class);
                    intent.putExtra("adInfo", args);
                    startActivityForResult(intent, 111);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either ad request code hides the ad container whatever the result code or returned data.
        if (requestCode == 111 || requestCode == 222) {
            findViewById(R.id.wifi_fragment).setVisibility(View.GONE);
        }
    }

    private void playAdVideo(String path) {
        // Plays the one file full screen, with auto-next, gestures and the more menu turned off.
        TimaPlayerActivity.PlayList list = new TimaPlayerActivity.PlayList();
        list.add(new TimaPlayerActivity.PlayItem(path, ""));
        list.setCurrentIdx(0);
        TimaPlayerActivity.Config config = TimaPlayerActivity.newConfig();
        config.fullScreenOnly = true;
        config.enableAutoNext = false;
        config.enableGesture = false;
        config.enableMore = false;
        TimaPlayerActivity.play(this, config, list);
    }
}
