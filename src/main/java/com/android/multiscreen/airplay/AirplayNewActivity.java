/*
 * Hosts the screen-mirroring screen. It shows the FgGuide setup guide, builds an AirplayPresenter
 * on this activity as its IAirplayView, and forwards the lifecycle to it: start in onCreate,
 * resume and pause, then stop and destroy. The presenter reports progress through the onMr
 * callbacks. onMrScreen swaps the guide for the video and a self-hiding top button bar, and
 * onMrDisconnected brings the guide back. isMirroring, set by those two callbacks, decides whether
 * taps on the video toggle the bar, and the fullscreen choice is kept in preferences and pushed to
 * the presenter at start and on every toggle.
 */
package com.android.multiscreen.airplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.util.IdentityUtil;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.common.util.WifiUtils;
import com.quarero.carnet.mr.i.p.AirplayPresenter;
import com.quarero.carnet.mr.i.p.IAirplayPresenter;
import com.quarero.carnet.mr.i.v.IAirplayView;
import com.quarero.carnet.vt.app.mirrorios.R;

public class AirplayNewActivity extends BaseActivity implements View.OnClickListener, IAirplayView
{
    private static final String TAG = "AirplayNewActivity";
    private Handler mHandler;
    private RelativeLayout rlGuide;
    private RelativeLayout rlTopButtonLayout;
    private IAirplayPresenter mPresenter;
    private FgGuide mFgGuide;
    private SurfaceView mSurfaceView;
    private ImageView ivExitPlay;
    private ImageView ivFullPlay;
    /**
     * Set true by onMrScreen and false by onMrDisconnected; while false, showOrHideTopLayout
     * ignores taps on the video.
     */
    private boolean isMirroring = false;
    private boolean isFullscreen;
    /**
     * Milliseconds the top button bar stays up after being shown before hideDelayTopLayout hides
     * it.
     */
    private final int DELAY_HIDE_TIME = 5000;
    /**
     * Preferences key that keeps the fullscreen toggle across restarts; read in onCreate, written
     * on each iv_full click.
     */
    private final String KEY_FULLSCREEN = "key_fullscreen";

    
    @Override
    protected void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_airplay_new);
        this.rlGuide = this.findViewById(R.id.rlGuide);
        ((TextView)this.findViewById(R.id.tv_title)).setText(this.getText(R.string.ios_wifi_mirroring_ios_title));
        this.mFgGuide = new FgGuide(this, this.getFragmentManager());
        this.mFgGuide.initViews(this.rlGuide);
        this.mSurfaceView = this.findViewById(R.id.sv_mirroringview);
        this.rlTopButtonLayout = this.findViewById(R.id.rl_top_button);
        this.ivExitPlay = this.findViewById(R.id.iv_exit);
        this.ivFullPlay = this.findViewById(R.id.iv_full);
        // The top bar starts hidden and only appears once mirroring begins in onMrScreen.
        this.rlTopButtonLayout.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.mSurfaceView.setOnClickListener(this);
        this.ivExitPlay.setOnClickListener(this);
        this.ivFullPlay.setOnClickListener(this);
        // For one particular solution provider reported by IdentityUtil the fullscreen button is
        // made invisible.
        if ("D063".equals(IdentityUtil.getSolutionProvider(this))) {
            this.ivFullPlay.setVisibility(View.INVISIBLE);
        }
        // Must come after ivFullPlay is looked up, because setFullscreenIcon sets its image;
        // defaults to non-fullscreen when nothing is stored.
        this.isFullscreen = PreferencesUtils.getBoolean(this, KEY_FULLSCREEN, false);
        this.setFullscreenIcon(this.isFullscreen);
        // A failure here is only logged; the presenter is still created and started below.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.getSystemService(Context.NSD_SERVICE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "Start NSD Service Failed");
        }
        // The presenter gets this activity as its IAirplayView, so getSurfaceView, getContext and
        // the onMr callbacks below are how it reaches the UI.
        this.mPresenter = new AirplayPresenter(this);
        this.mPresenter.setNamePrefix(this.getString(R.string.ios_wifi_airplay_name));
        this.mPresenter.setResolutionMode(0);
        this.mPresenter.start();
        this.mPresenter.setFullScreen(this.isFullscreen);
        // hideDelayTopLayout posts to this handler, so it must exist before onMrScreen or a tap on
        // the video.
        this.mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        this.mPresenter.resume();
        final boolean wifiOpened = this.isWifiOpened();
        final boolean wifiApOpened = this.isWifiApOpened();
        Log.d(TAG, "airplay " + wifiOpened + " " + wifiApOpened);
        // With Wi-Fi not connected and the hotspot off, the guide is put back to step 1, so coming
        // back to the screen with no network shows the network-selection step.
        if (!wifiOpened && !wifiApOpened) {
            this.mFgGuide.onStep1();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        this.mPresenter.pause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // stop is called before destroy; the guide then unregisters its network receiver.
        this.mPresenter.stop();
        this.mPresenter.destroy();
        this.mFgGuide.onDestroy();
    }
    
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        // Back and exit both just finish; presenter shutdown happens in onDestroy.
        if (id == R.id.iv_back) {
            this.finish();
        }
        else if (id == R.id.iv_exit) {
            this.finish();
        }
        else if (id == R.id.iv_full) {
            // Flip the flag, push it to the presenter, persist it, then refresh the icon and
            // toast, so flag, stored value and icon always match.
            this.isFullscreen = !this.isFullscreen;
            Log.d(TAG, "isFullscreen " + this.isFullscreen);
            this.mPresenter.setFullScreen(this.isFullscreen);
            PreferencesUtils.putBoolean(this, KEY_FULLSCREEN, this.isFullscreen);
            this.setFullscreenIcon(this.isFullscreen);
            String message;
            if (this.isFullscreen) {
                message = this.getString(R.string.ios_wifi_fullscreen_to_set);
            }
            else {
                message = this.getString(R.string.ios_wifi_fullscreen_cancel_to_set);
            }
            this.toast(message);
        }
        else if (id == R.id.sv_mirroringview) {
            this.showOrHideTopLayout();
        }
    }
    
    @Override
    public SurfaceView getSurfaceView() {
        return this.mSurfaceView;
    }
    
    @Override
    public Context getContext() {
        return this;
    }
    
    @Override
    public void onMrConnecting() {
        Log.d(TAG, "onMrConnecting");
        this.toast(this.getString(R.string.ios_wifi_screencast_connecting));
    }
    
    @Override
    public void onMrConnected() {
        Log.d(TAG, "onMrConnected");
        this.toast(this.getString(R.string.ios_wifi_screencast_connected));
    }
    
    @Override
    public void onMrScreen() {
        Log.d(TAG, "onMrScreen");
        this.toast(this.getString(R.string.ios_wifi_screencast_success));
        this.isMirroring = true;
        this.rlGuide.setVisibility(View.INVISIBLE);
        this.rlTopButtonLayout.setVisibility(View.VISIBLE);
        // bringToFront keeps the bar above the video surface; the bar then hides itself after
        // DELAY_HIDE_TIME.
        this.rlTopButtonLayout.bringToFront();
        this.hideDelayTopLayout();
    }
    
    @Override
    public void onMrDisconnected() {
        Log.d(TAG, "onMrDisconnected");
        this.toast(this.getString(R.string.ios_wifi_screencast_disconnect));
        this.isMirroring = false;
        this.rlGuide.setVisibility(View.VISIBLE);
        // The guide is shown and raised again so a new connection can start, and the top bar is
        // hidden.
        this.rlGuide.bringToFront();
        this.rlTopButtonLayout.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onMrParams(final int width, final int height, final String aes, final String ecdh) {
        // The parameters are only logged; nothing else here uses them.
        Log.d(TAG, "onMrParams i:" + width + " i1: " + height + " s: " + aes + " s1: " + ecdh);
    }
    
    private void showOrHideTopLayout() {
        if (!this.isMirroring) {
            return;
        }
        if (this.rlTopButtonLayout.getVisibility() == View.VISIBLE) {
            this.rlTopButtonLayout.setVisibility(View.INVISIBLE);
        }
        else {
            this.rlTopButtonLayout.setVisibility(View.VISIBLE);
            this.rlTopButtonLayout.bringToFront();
            this.hideDelayTopLayout();
        }
    }
    
    private void hideDelayTopLayout() {
        // Dropping all pending posts first restarts the countdown. If the bar is shown at t=0,
        // hidden by a tap at t=2 s and shown again at t=3 s, the old runnable is discarded and the
        // bar hides at t=8 s, not at t=5 s. Nothing else in this class posts to this handler.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AirplayNewActivity.this.rlTopButtonLayout.setVisibility(View.INVISIBLE);
            }
        }, DELAY_HIDE_TIME);
    }
    
    private void setFullscreenIcon(final boolean fullscreen) {
        int imageResource;
        if (fullscreen) {
            // Fullscreen on shows the exit-fullscreen icon; off shows the enter icon.
            imageResource = R.mipmap.button_full_exit;
        }
        else {
            imageResource = R.mipmap.button_full;
        }
        this.ivFullPlay.setImageResource(imageResource);
    }
    
    
    /**
     * Only a TYPE_WIFI network in CONNECTED state counts. Wi-Fi that is switched on but
     * not connected gives false, as does a missing manager or NetworkInfo.
     */
    private boolean isWifiOpened() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected;
        if (connectivityManager == null) {
            connected = false;
        }
        else {
            NetworkInfo.State state = null;
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                state = networkInfo.getState();
            }
            connected = (state == NetworkInfo.State.CONNECTED);
        }
        return connected;
    }
    
    private boolean isWifiApOpened() {
        // True when WifiUtils reports the hotspot on; onResume uses it together with isWifiOpened
        // to decide whether the guide goes back to step 1.
        return WifiUtils.getInstance(this).getWifiApState();
    }
    
    private void toast(final String message) {
        ToastUtil.showToast(this, message);
    }
}
