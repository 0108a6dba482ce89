/*
 * Wires the mirror screen's controls. Touches on surfaceView and the control bar's key, sync, rate
 * and power buttons become presenter calls, but only after mirrorOk() takes the presenter from
 * FgMirrorUsb; until then they are dropped. Every click restarts a ten-second timer that folds the
 * control panel and closes the quality popup. The chosen quality index is saved under
 * "usbRateIndex" and read back both for the button label and for the menu's checked row.
 * mirrorOk() sends the success broadcast and onDestroy() the disconnect broadcast, both tagged
 * TYPE_USB.
 */
package com.quarero.carnet.vt.app.mirrorusb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.adapter.QualityAdapter;
import com.quarero.carnet.common.bean.VtAdInfo;
import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.carnet.common.config.BroadCastReceiverConfig;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.mr.a.p.IRenderPresenter;
import com.quarero.carnet.vt.app.mirrorusb.fragment.AdFragment;
import com.quarero.carnet.vt.app.mirrorusb.fragment.FgMirrorUsb;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * USB mirroring: FgMirrorUsb (in the layout) guides the phone through the steps over the mirror
 * surface; once the mirror shows, touches on the surface and the control bar's keys go to the
 * phone through the fragment's presenter, and a stored ad plays first in AdFragment.
 */
public class ActivityUsb extends BaseActivity implements View.OnClickListener {
    /**
     * Ten seconds without a click before the control panel folds away.
     */
    private static final int HIDE_CONTROLS_DELAY = 10 * 1000;

    /** Bitrate ratios by "usbRateIndex": HD, normal, smooth (FgMirrorUsb's HD/NORMAL/LOW). */
    public int[] qualityValue = new int[]{8, 6, 4};
    /**
     * Same order as qualityValue, so a single index picks both the label and the ratio.
     */
    private String[] qualityNames;

    private FgMirrorUsb mirrorFragment;
    private IRenderPresenter renderPresenter;
    private SurfaceView surfaceView;
    private View powerLayout;
    private View controlBar;
    private View controlLayout;
    private Button qualityButton;
    private PopupWindow qualityPopup;
    private final Handler handler = new Handler();
    /**
     * True once mirrorOk() has run. onDestroy uses it to send the stop-sound broadcast only after
     * the start-sound one was sent.
     */
    boolean mirrorConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        // The fragment is declared in activity_usb, so it exists as soon as setContentView
        // returns.
        mirrorFragment = (FgMirrorUsb) getFragmentManager().findFragmentById(R.id.usb_fragment);
        qualityNames = new String[]{getString(R.string.quality_level_hight),
                getString(R.string.quality_level_normal), getString(R.string.quality_level_low)};
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        surfaceView = findViewById(R.id.surfaceView1);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, even while renderPresenter is still null, in which case
                // it is simply dropped.
                if (renderPresenter != null) {
                    renderPresenter.doTouchEvent(event);
                }
                return true;
            }
        });
        powerLayout = findViewById(R.id.rl_power);
        controlBar = findViewById(R.id.rl_showorhide);
        controlLayout = findViewById(R.id.ll_control_whole);
        for (int id : new int[]{R.id.rl_power, R.id.rl_showorhide, R.id.iv_back, R.id.iv_home,
                R.id.iv_recently, R.id.iv_sync, R.id.iv_quality, R.id.iv_exit}) {
            // All of these buttons share onClick, which tells them apart by view id.
            findViewById(id).setOnClickListener(this);
        }
        // USB carries no phone sound, so the Bluetooth control is not offered here.
        findViewById(R.id.iv_sound).setVisibility(View.GONE);
        qualityButton = findViewById(R.id.iv_quality);
        // -1 means no choice has been saved yet, which shows the first name (HD).
        int index = PreferencesUtils.getInt(this, "usbRateIndex", -1);
        qualityButton.setText(qualityNames[index == -1 ? 0 : index]);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /** The first picture is shown: controls go live, and a stored ad plays before the mirror. */
    public void mirrorOk() {
        // The only place renderPresenter is set, so every presenter call before this point is
        // skipped.
        renderPresenter = mirrorFragment.getPresenter();
        mirrorConnected = true;
        // Starts the first hide countdown. Later ones are restarted by onClick.
        handler.postDelayed(hideControls, HIDE_CONTROLS_DELAY);
        showAd();
        BroadCastReceiverConfig.sendSoundBroadCastReceiver(this);
        Intent intent = new Intent(MobileInfoCache.MIRROR_SUCCESS_ACTION);
        intent.putExtra(MobileInfoCache.MIRROR_SUCCESS_TYPE, MobileInfoCache.TYPE_USB);
        sendBroadcast(intent);
    }

    /** 1: the phone's screen is on; otherwise the "tap to turn it on" layer shows. */
    public void screenOn(int type) {
        powerLayout.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides both the ad frame and the fragment container, leaving the mirror surface visible.
     * showAd calls it directly when there is no ad to play.
     */
    public void adPlayComplete() {
        findViewById(R.id.fl_ad).setVisibility(View.GONE);
        findViewById(R.id.usb_fragment).setVisibility(View.GONE);
    }

    private void showAd() {
        VtAdInfo info = null;
        try {
            // An unparsable stored value is logged and leaves info null, which means no ad.
            info = new Gson().fromJson(SPUtils.getInstance().getString("vt_ad_sp_key"), VtAdInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = null;
        // The file name is "vtAd" plus everything from the last "." in mediaSource. Example:
        // "media/clip.mp4" gives <filesDir>/vtAd File/vtAd.mp4 under the vtAdFile folder, and the
        // ad plays only if that file exists.
        if (info != null && info.mediaSource != null && info.mediaSource.contains(".")) {
            path = getFilesDir().getAbsolutePath() + "/vtAdFile/vtAd"
                    + info.mediaSource.substring(info.mediaSource.lastIndexOf("."));
        }
        if (path == null || !new File(path).exists()) {
            adPlayComplete();
            return;
        }
        Bundle args = new Bundle();
        // Any mediaType other than "PICTURE" (in any case, or null) is played as video.
        args.putBoolean("isVideo", !"PICTURE".equalsIgnoreCase(info.mediaType));
        args.putString("path", path);
        args.putLong("duration", info.duration);
        AdFragment ad = new AdFragment();
        ad.setArguments(args);
        findViewById(R.id.fl_ad).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the transaction go through even if the activity's state has
        // already been saved.
        getFragmentManager().beginTransaction().replace(R.id.fl_ad, ad).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Removing before posting keeps a single pending hide, so the ten seconds always count
        // from the latest click.
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, HIDE_CONTROLS_DELAY);
        if (id == R.id.rl_showorhide) {
            // The control bar's selected state records whether the panel is open. It is flipped
            // here and cleared by hideControls.
            boolean open = !controlBar.isSelected();
            controlBar.setSelected(open);
            controlLayout.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        } else if (id == R.id.iv_back) {
            sendKey(KeyEvent.KEYCODE_BACK);
        } else if (id == R.id.iv_home) {
            sendKey(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.iv_recently) {
            // The "recent" button sends KEYCODE_MENU to the phone.
            sendKey(KeyEvent.KEYCODE_MENU);
        } else if (id == R.id.iv_sync) {
            if (renderPresenter != null) renderPresenter.doSync();
        } else if (id == R.id.iv_quality) {
            showQualityMenu(v);
        } else if (id == R.id.iv_exit) {
            finish();
        } else if (id == R.id.rl_power) {
            if (renderPresenter != null) renderPresenter.doScreenOn();
        }
    }

    /** The 8-byte key packet: type 1 (key), the key code, six zero bytes. */
    private void sendKey(int keyCode) {
        // The buffer starts all zeros and only two bytes are written. The key code is cast to a
        // byte, so only its low eight bits go out. Example: KEYCODE_BACK (4) gives 01 04 00 00 00
        // 00 00 00, and capacity() passes the full length of 8.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 1);
        buffer.put((byte) keyCode);
        if (renderPresenter != null) {
            renderPresenter.doCtrl(buffer.array(), buffer.capacity());
        }
    }

    private void showQualityMenu(View anchor) {
        View menu = getLayoutInflater().inflate(R.layout.menu_quality, null);
        ListView list = menu.findViewById(R.id.lv_quality);
        QualityAdapter adapter = new QualityAdapter(this, qualityNames);
        int index = PreferencesUtils.getInt(this, "usbRateIndex", -1);
        adapter.setCurIndex(index == -1 ? 0 : index);
        list.setAdapter(adapter);
        // A focusable popup, fixed at 120 by 200 pixels, and centred on the screen by
        // showAtLocation rather than placed beside the anchor.
        qualityPopup = new PopupWindow(menu, 120, 200, true);
        qualityPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.quality_bg));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both arrays. Example: 1 shows the normal name and sends ratio
                // 6.
                qualityButton.setText(qualityNames[position]);
                if (renderPresenter != null) {
                    renderPresenter.doSetRate(qualityValue[position]);
                }
                // Saved even while renderPresenter is null, so the label and the menu still
                // reflect the choice later.
                PreferencesUtils.putInt(ActivityUsb.this, "usbRateIndex", position);
                qualityPopup.dismiss();
            }
        });
        qualityPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            // Folds the panel the same way the toggle in onClick does, and also closes the quality
            // menu if it is open.
            controlBar.setSelected(false);
            controlLayout.setVisibility(View.INVISIBLE);
            if (qualityPopup != null && qualityPopup.isShowing()) {
                qualityPopup.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending hideControls so it can't touch views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (mirrorConnected) {
            BroadCastReceiverConfig.sendStopSoundBroadCastReceiver(this);
        }
        // Sent on every destroy, whether or not the mirror ever connected.
        Intent intent = new Intent(MobileInfoCache.MIRROR_DISCONNECT_ACTION);
        intent.putExtra(MobileInfoCache.MIRROR_SUCCESS_TYPE, MobileInfoCache.TYPE_USB);
        sendBroadcast(intent);
    }
}
