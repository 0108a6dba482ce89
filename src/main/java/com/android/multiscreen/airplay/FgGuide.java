/*
 * Drives a three-step connection guide. Step 1 asks the user to join a network and shows the Wi-Fi
 * list fragment. Step 2 marks the network done and shows the step-2 guide animation. Step 3
 * reopens the list when the user chooses to change network. mStep holds the current step, and each
 * onStep method rewrites the same labels, spinners and fragment. initViews must run first: it
 * binds the views, picks the opening step and starts a NetworkWatcher whose callbacks move between
 * steps 1 and 2, while the switch label moves between steps 2 and 3.
 */
package com.android.multiscreen.airplay;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.common.util.ApUtils;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.common.util.WifiUtils;
import com.quarero.carnet.common.view.GifView;
import com.quarero.carnet.vt.app.mirrorios.R;

public class FgGuide implements View.OnClickListener
{
    /**
     * Holds 1, 2 or 3 after any onStep call; onClick reads it to choose between steps 2 and 3.
     */
    public int mStep = 1;
    private Context mContext;
    private FragmentManager fragmentManager;
    private WifiListFragment mWifiList;
    private ImageView loadingStep1;
    private ImageView loadingStep2;
    private RelativeLayout rlGuide;
    private RelativeLayout rlStep1Guide;
    private RelativeLayout rlWifiDialog;
    private ImageView ivTimaQR;
    private WifiManager mWm;
    private GifView mStep1Loading;
    private GifView mStep2Loading;
    private TextView tvStep1;
    private TextView tvStep2;
    private GifView mStep2Guide;
    private TextView tvStep1Switch;
    private OnStepListener mOnStepListener;
    private ImageView ivStep1Guide;
    private NetworkWatcher mNetworkWatcher;
    private Animation loadingAnim;
    private IdentifyManager mIdentifyMgr;
    
    /**
     * The FragmentManager given here is the one setFragmentVisible commits through to add or
     * remove the Wi-Fi list.
     */
    public FgGuide(final Activity context, final FragmentManager fragmentManager) {
        this.mContext = context;
        this.fragmentManager = fragmentManager;
        this.mWifiList = new WifiListFragment(this.mContext);
        this.mIdentifyMgr = new IdentifyManager(this.mContext);
    }
    
    public FgGuide(final Context context) {
        this.mContext = context;
        this.mWifiList = new WifiListFragment(context);
        this.mIdentifyMgr = new IdentifyManager(context);
    }
    
    /**
     * Needs initViews to have run, since mNetworkWatcher is created there; the listener is cleared
     * before the receiver stops, so a callback arriving during shutdown finds no listener.
     */
    public void onDestroy() {
        this.mNetworkWatcher.setOnConnectListener(null);
        this.mNetworkWatcher.stopReceiver();
    }
    
    public void initViews(final View rlGuide) {
        this.rlGuide = (RelativeLayout)rlGuide;
        // The loading views and shared animation must exist before onStep1 or onStep2 runs below,
        // since both call setLoading.
        this.initLoading(rlGuide);
        this.tvStep1 = (TextView)this.rlGuide.findViewById(R.id.tv_main_step1);
        this.tvStep1Switch = (TextView)this.rlGuide.findViewById(R.id.tv_main_step1_switch);
        this.tvStep1Switch.setOnClickListener(this);
        this.tvStep2 = (TextView)this.rlGuide.findViewById(R.id.tv_main_step2);
        this.mStep2Guide = (GifView)this.rlGuide.findViewById(R.id.gv_step2_guide);
        this.ivTimaQR = (ImageView)this.rlGuide.findViewById(R.id.iv_tima_qr);
        this.mIdentifyMgr.setQr(this.ivTimaQR);
        this.rlStep1Guide = (RelativeLayout)this.rlGuide.findViewById(R.id.wifi_list_fragment);
        // The opening step checks only the hotspot; a connected Wi-Fi alone leaves the guide on
        // step 1 here until wifiConnected is called.
        if (this.isWifiApOpened()) {
            this.onStep2(ApUtils.getInstance(this.mContext).getApSSID());
        }
        else {
            this.onStep1();
        }
        // The watcher is created after the opening step is drawn; its callbacks go to step 2 with
        // the hotspot SSID or the connected Wi-Fi SSID, or back to step 1 on disconnect.
        this.mNetworkWatcher = new NetworkWatcher(this.mContext);
        this.mNetworkWatcher.setOnConnectListener(new IConnectListener() {
            @Override
            public void apOpened() {
                final String apSSID = ApUtils.getInstance(FgGuide.this.mContext).getApSSID();
                LogUtil.i("airplay===热点已开启");
                FgGuide.this.onStep2(apSSID);
            }
            
            @Override
            public void wifiConnected() {
                final String connectWifiSsid = FgGuide.this.getConnectWifiSsid();
                LogUtil.i("airplay===wifi已连接");
                FgGuide.this.onStep2(connectWifiSsid);
            }
            
            @Override
            public void wifiDisconnected() {
                LogUtil.i("airplay===wifi已断开");
                FgGuide.this.onStep1();
            }
        });
        this.mNetworkWatcher.startReceiver();
    }
    
    private void initAnimation() {
        this.loadingAnim = AnimationUtils.loadAnimation(this.mContext, R.anim.loop_rotate);
        final LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator makes the loaded animation run at constant speed instead of easing
        // in and out.
        this.loadingAnim.setInterpolator(interpolator);
    }
    
    private void initLoading(final View view) {
        this.initAnimation();
        this.loadingStep1 = view.findViewById(R.id.iv_loading_step1);
        this.loadingStep2 = view.findViewById(R.id.iv_loading_step2);
        this.loadingStep1.setImageResource(R.drawable.loading_screen_gif);
        // The step-1 spinner runs from the start; setLoading later turns it on or off.
        this.loadingStep1.startAnimation(this.loadingAnim);
        this.loadingStep1.setVisibility(View.VISIBLE);
    }
    
    /**
     * Both spinners share the one loadingAnim instance; hiding clears the animation from the view
     * before making it invisible.
     */
    private void setLoading(final ImageView imageView, final boolean show) {
        if (show) {
            imageView.setImageResource(R.drawable.loading_screen_gif);
            imageView.startAnimation(this.loadingAnim);
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            imageView.clearAnimation();
            imageView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void setFragmentVisible(final boolean visible) {
        if (visible) {
            // replace puts mWifiList into the wifi_list_fragment container whether or not it is
            // already there; commitAllowingStateLoss lets the commit go through even after the
            // activity state is saved, at the cost of that change possibly being lost.
            this.fragmentManager.beginTransaction().replace(R.id.wifi_list_fragment, this.mWifiList).commitAllowingStateLoss();
        }
        else if (this.mWifiList != null && this.mWifiList.isAdded()) {
            this.fragmentManager.beginTransaction().remove(this.mWifiList).commitAllowingStateLoss();
        }
    }
    
    @Override
    public void onClick(final View view) {
        // The switch moves step 2 to step 3 and step 3 back to step 2; in step 1 a tap does
        // nothing. Both paths pass the current Wi-Fi SSID.
        if (view.getId() == R.id.tv_main_step1_switch) {
            final String connectWifiSsid = this.getConnectWifiSsid();
            if (this.mStep == 2) {
                this.onStep3(connectWifiSsid);
            }
            else if (this.mStep == 3) {
                this.onStep2(connectWifiSsid);
            }
        }
    }
    
    public void onStep1() {
        LogUtil.i("airplayonStep1");
        // Highlights the first label, shows the list and the step-1 spinner, and hides the step-2
        // guide and spinner.
        this.mStep = 1;
        this.setLoading(this.loadingStep1, true);
        this.rlStep1Guide.setVisibility(View.VISIBLE);
        this.setFragmentVisible(true);
        this.tvStep1.setTextColor(this.mContext.getResources().getColor(R.color.colorStepText));
        this.tvStep2.setTextColor(this.mContext.getResources().getColor(R.color.white));
        this.setLoading(this.loadingStep2, false);
        this.mStep2Guide.setVisibility(View.INVISIBLE);
    }
    
    private void onStep3(final String ssid) {
        LogUtil.i("airplayonStep3");
        // Draws the same views as step 1, but keeps the switch visible with the abandon text so
        // the user can return to step 2.
        this.mStep = 3;
        this.setFragmentVisible(true);
        this.rlStep1Guide.setVisibility(View.VISIBLE);
        this.tvStep1Switch.setText(this.mContext.getResources().getString(R.string.ios_wifi_mirroring_ios_wifi_abandon));
        this.tvStep1Switch.setVisibility(View.VISIBLE);
        this.mStep2Guide.setVisibility(View.INVISIBLE);
        this.setLoading(this.loadingStep1, true);
        this.setLoading(this.loadingStep2, false);
        this.tvStep1.setTextColor(this.mContext.getResources().getColor(R.color.colorStepText));
        this.tvStep2.setTextColor(this.mContext.getResources().getColor(R.color.white));
    }
    
    private void onStep2(final String ssid) {
        LogUtil.i("airplayonStep2");
        this.mStep = 2;
        // Only step 2 notifies the OnStepListener; steps 1 and 3 change mStep without telling it.
        if (this.mOnStepListener != null) {
            this.mOnStepListener.onStepChanged(this.mStep);
        }
        this.setFragmentVisible(false);
        this.rlStep1Guide.setVisibility(View.INVISIBLE);
        this.tvStep1Switch.setVisibility(View.VISIBLE);
        this.tvStep1Switch.setText(this.mContext.getResources().getString(R.string.ios_wifi_mirroring_ios_wifi_change));
        this.tvStep2.setTextColor(this.mContext.getResources().getColor(R.color.colorStepText));
        this.tvStep1.setTextColor(this.mContext.getResources().getColor(R.color.white));
        this.mStep2Guide.setVisibility(View.VISIBLE);
        // Order matters: setLoading hides loadingStep1, then the next two lines show it again with
        // the complete icon in place of the spinner; reversing them would leave it hidden.
        this.setLoading(this.loadingStep1, false);
        this.setLoading(this.loadingStep2, true);
        this.loadingStep1.setVisibility(View.VISIBLE);
        this.loadingStep1.setImageResource(R.mipmap.complete_icon);
    }
    
    public void onMirrorStart() {
        LogUtil.i("airplayonMirrorStart");
        this.rlGuide.setVisibility(View.INVISIBLE);
        // Hides the whole guide and shows a toast with a duration argument of 10000; onMirrorStop
        // only shows the guide again.
        ToastUtil.showToast(this.mContext, "正在投屏，请勿切换到其它页面，否则会断开投屏使用", 10000);
    }
    
    public void onMirrorStop() {
        LogUtil.i("airplayonMirrorStop");
        this.rlGuide.setVisibility(View.VISIBLE);
    }
    
    public String getConnectWifiSsid() {
        // On Android, getSSID returns the name in double quotes when it decodes as UTF-8, so
        // callers receive that quoted form.
        final WifiInfo connectionInfo = ((WifiManager)this.mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        LogUtil.d("airplaywifiInfo:" + connectionInfo.toString());
        LogUtil.d("airplaySSID:" + connectionInfo.getSSID());
        return connectionInfo.getSSID();
    }
    
    private boolean isWifiApOpened() {
        return WifiUtils.getInstance(this.mContext).getWifiApState();
    }
    
    private final boolean isSkinDay() {
        return true;
    }
    
    /**
     * The listener is only called from onStep2, always with the value 2.
     */
    public void setOnStepListener(final OnStepListener listener) {
        this.mOnStepListener = listener;
    }
}
