/*
 * Drives the Wi-Fi mirroring setup screen: a three-step indicator, a Wi-Fi list, a progress bar
 * and a retry button, all updated from two sources. A network observer registered in onCreateView
 * switches between step 1 (no Wi-Fi, list shown) and step 2 (on Wi-Fi), and it asks the presenter
 * to browse again when the SSID changes. The RenderPresenter, created on the first onResume, calls
 * back through IRenderView; those callbacks raise the bar from 10% to 100%, move to step 3 when a
 * device is found, connect to that device and hand control to ActivityWifi once the screen is
 * mirrored. Presenter work is paused in onPause, restarted in later onResume calls and torn down
 * in onDestroy.
 */
package com.quarero.carnet.vt.app.mirrorwifi.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.util.NetworkMgr;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.mr.a.b.DeviceBean;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.p.IRenderPresenter;
import com.quarero.carnet.mr.a.p.RenderPresenter;
import com.quarero.carnet.mr.a.v.IRenderView;
import com.quarero.carnet.vt.app.mirrorwifi.ActivityWifi;
import com.quarero.carnet.vt.app.mirrorwifi.R;

public class FgMirrorWifi extends Fragment implements IRenderView{

    private Context context;
    private ActivityWifi activity;
    private FragmentManager fragmentManager;
    private WifiListFragment wifiListFragment;

    private LinearLayout step2Layout;
    private ImageView step3Layout;

    private ImageView loadingStep1Icon;
    private ImageView loadingStep2Icon;
    private ImageView loadingStep3Icon;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;

    private TextView sdkErrorText;

    private ImageView progressIcon;
    private RelativeLayout progressLayout;
    private TextView progressText;
    private Button changeButton;
    private Button retryButton;
    private ImageView qrImageView;
    /**
     * Measured width of the progress track in pixels; it stays 0 until the post in initViews runs,
     * and while it is 0, updateProgress does nothing.
     */
    private int progressBarWidth;
    private Animation loopAnimation;

    /**
     * True while the user has opened the Wi-Fi list with the change button; the button text is
     * switched along with it.
     */
    private boolean wifiListShown;

    /**
     * Last real step shown (1 to 3); showStep(100) leaves it untouched, so cancelling the list can
     * return to it.
     */
    private int currentStep;

    private NetworkMgr.INetworkObserver networkObserver;

    private String remoteIp;
    private IRenderPresenter presenter;
    /**
     * Denominator for the percentages passed to updateProgress.
     */
    private int maxProgress = 100;
    private boolean mirrorStarted;
    /**
     * SSID of the first Wi-Fi network seen by the observer; a later SSID that is different and not
     * null replaces it and triggers doRebrowse.
     */
    private String connectedSsid;
    /**
     * HD is what getBitrateRatio returns when no rate index has been stored.
     */
    public final int HD = 6;
    public final int NORMAL = 4;
    public final int LOW = 2;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_wifi, container, false);
        context = getActivity();
        activity = (ActivityWifi) getActivity();
        // Order matters: showStep(1) uses the views from initViews and the animation from
        // initAnimation, so both must run first.
        initViews(view);
        initAnimation();
        registerNetworkObserver();
        showStep(1);
        // Reset for each new view, so the first successful onMrScreen after it triggers mirrorOk
        // again.
        mirrorStarted = false;
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        LogUtil.e("onResume--------------");
        // Reads the remote IP that onMrAdd stores in CacheModel.
        remoteIp = CacheModel.getInstance(context).mRemoteIp;
        // The presenter is built once and kept across pause and resume; later resumes only restart
        // its model side, matching doModelStop in onPause.
        if(presenter == null){
            presenter = new RenderPresenter(this, 3);
            presenter.doStart();
        }else {
            presenter.doModelStart();
        }

    }

    @Override public void onPause() {
        LogUtil.e("Fragment--------onPause");
        super.onPause();
        if (presenter != null) {
            presenter.doModelStop();
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Removes the observer added in onCreateView, so a destroyed view gets no further network
        // updates.
        NetworkMgr.getInstance().deleteObserver(networkObserver);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy--------------");
        if (presenter != null) {
            // Stopped, then destroyed, then cleared, so the callbacks and the retry button that
            // check presenter for null stop forwarding to it.
            presenter.doStop();
            presenter.doDestroy();
            presenter = null;
        }
    }

    private void initViews(View view){
        fragmentManager = getFragmentManager();
        // One list fragment instance is reused: showStep(1) puts it into the container and steps 2
        // and 3 take it out.
        wifiListFragment = new WifiListFragment(context);

        step2Layout = view.findViewById(R.id.iv_step2);
        step3Layout = view.findViewById(R.id.iv_step3);

        TextView title = view.findViewById(R.id.tv_title);
        title.setText(context.getText(R.string.android_wifi_title_text));

        loadingStep1Icon = view.findViewById(R.id.iv_loading_step1);
        loadingStep2Icon = view.findViewById(R.id.iv_loading_step2);
        loadingStep3Icon = view.findViewById(R.id.iv_loading_step3);

        step1Text = view.findViewById(R.id.tv_step1);
        step2Text = view.findViewById(R.id.tv_step2);
        step3Text = view.findViewById(R.id.tv_step3);

        progressIcon = view.findViewById(R.id.iv_progress);
        progressText = view.findViewById(R.id.tv_progress);
        progressLayout = view.findViewById(R.id.rl_progress);
        // The width is read in a posted runnable because a measured width read here, before
        // layout, would be 0.
        progressLayout.post(new Runnable() {
            @Override public void run() {
                progressBarWidth = progressLayout.getMeasuredWidth();
            }
        });
        View back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.finish();
            }
        });

        changeButton = view.findViewById(R.id.ib_change);
        // Opening the list goes through showStep(100), which keeps the current step; cancelling
        // calls showStep with that remembered step to restore it.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!wifiListShown) {
                    wifiListShown = true;
                    changeButton.setText(getText(R.string.android_wifi_step1_text_cancel));
                    showStep(100);
                } else {
                    wifiListShown = false;
                    changeButton.setText(getText(R.string.android_wifi_step1_text_1));
                    showStep(currentStep);
                }
            }
        });

        retryButton = view.findViewById(R.id.ib_again);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Retries authorisation after onMrAuth(false) has revealed this button; the new
                // result comes back through onMrAuth.
                if (presenter != null) {
                    presenter.doAuth();
                }
            }
        });

        sdkErrorText = view.findViewById(R.id.tv_sdk_error);

        qrImageView = view.findViewById(R.id.iv_qr);
        IdentifyManager identifyManager = new IdentifyManager(context);
        identifyManager.setQr(qrImageView);
    }

    private void showStep(int step){
        // Every step change hides retry; only a failed onMrAuth shows it again.
        retryButton.setVisibility(View.INVISIBLE);
        // 100 shows the wifi list without changing the remembered step
        if (step == 100) {
            step = 1;
        } else {
            currentStep = step;
        }
        switch (step){
            case 1:
                // commitAllowingStateLoss lets this run even after the activity has saved its
                // state, for example from a network callback; such a change can be lost when the
                // state is restored.
                fragmentManager.beginTransaction().replace(R.id.rl_wifi_fragment, wifiListFragment).commitAllowingStateLoss();
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);

                loadingStep1Icon.setImageResource(R.mipmap.loading_icon);
                loadingStep1Icon.startAnimation(loopAnimation);
                loadingStep1Icon.setVisibility(View.VISIBLE);
                step1Text.setTextColor(context.getResources().getColor(R.color.colorStepText));

                loadingStep2Icon.clearAnimation();
                loadingStep3Icon.clearAnimation();
                loadingStep2Icon.setVisibility(View.INVISIBLE);
                loadingStep3Icon.setVisibility(View.INVISIBLE);
                step2Text.setTextColor(context.getResources().getColor(R.color.white));
                step3Text.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case 2:
                // The list is removed only while it is added, so a repeated step 2 or step 3 does
                // not queue a removal for a fragment that is not attached.
                if(wifiListFragment != null){
                    if(wifiListFragment.isAdded()) {
                        fragmentManager.beginTransaction().remove(wifiListFragment).commitAllowingStateLoss();
                    }
                }

                step2Layout.setVisibility(View.VISIBLE);
                step3Layout.setVisibility(View.GONE);

                loadingStep1Icon.clearAnimation();
                loadingStep1Icon.setImageResource(R.mipmap.complete_icon);
                step1Text.setTextColor(context.getResources().getColor(R.color.white));

                loadingStep2Icon.setImageResource(R.mipmap.loading_icon);
                loadingStep2Icon.startAnimation(loopAnimation);
                loadingStep2Icon.setVisibility(View.VISIBLE);
                step2Text.setTextColor(context.getResources().getColor(R.color.colorStepText));

                loadingStep3Icon.clearAnimation();
                loadingStep3Icon.setVisibility(View.INVISIBLE);
                step3Text.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case 3:
                if(wifiListFragment != null){
                    if(wifiListFragment.isAdded()){
                        fragmentManager.beginTransaction().remove(wifiListFragment).commitAllowingStateLoss();
                    }
                }

                // Step 3 swaps the step-2 layout for the final image and marks steps 1 and 2
                // complete.
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);

                loadingStep3Icon.setImageResource(R.mipmap.loading_icon);
                loadingStep3Icon.startAnimation(loopAnimation);
                loadingStep3Icon.setVisibility(View.VISIBLE);

                loadingStep1Icon.clearAnimation();
                loadingStep2Icon.clearAnimation();
                loadingStep1Icon.setImageResource(R.mipmap.complete_icon);
                loadingStep2Icon.setImageResource(R.mipmap.complete_icon);
                step1Text.setTextColor(context.getResources().getColor(R.color.white));
                step2Text.setTextColor(context.getResources().getColor(R.color.white));
                step3Text.setTextColor(context.getResources().getColor(R.color.colorStepText));
                break;
        }
    }

    private void registerNetworkObserver() {
        networkObserver = new NetworkMgr.INetworkObserver() {
            @Override public void update(int status) {
                // The SSID is read once per update and used both in the toast and in the change
                // check.
                String SSID = getConnectWifiSsid();
                switch (status) {
                    // No network and mobile data both fall back to step 1 so the list is offered
                    // again; any other status leaves the screen as it is.
                    case NetworkMgr.NETWORK_NONE:
                    case NetworkMgr.NETWORK_3G_4G:
                        ToastUtil.showToast(context, context.getResources().getString(R.string.android_wifi_step1_toast_text_1) + SSID);
                        showStep(1);
                        break;
                    case NetworkMgr.NETWORK_WIFI:
                        ToastUtil.showToast(context, context.getResources().getString(R.string.android_wifi_step1_toast_text) + SSID);
                        showStep(2);

                        // The first Wi-Fi network is only remembered; a switch to another one
                        // makes the presenter browse again. Going from network A to B calls
                        // doRebrowse once, and returning to A calls it again. A null SSID changes
                        // nothing.
                        if (connectedSsid == null) {
                            connectedSsid = SSID;
                        } else {
                            if (SSID != null && !SSID.equals(connectedSsid)) {
                                connectedSsid = SSID;
                                if (presenter != null) {
                                    presenter.doRebrowse();
                                }
                            }
                        }
                        break;
                }
            }
        };
        NetworkMgr.getInstance().addObserver(networkObserver);
    }

    private void initAnimation(){
        LinearInterpolator lin = new LinearInterpolator();
        loopAnimation = AnimationUtils.loadAnimation(context, R.anim.loop_rotate);
        loopAnimation.setInterpolator(lin);
    }

    public String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // Returns whatever SSID the system reports for the current connection, or an empty string
        // when the Wi-Fi service is unavailable.
        if (wifiManager != null) {
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            return wifiinfo.getSSID();
        } else {
            return "";
        }

    }

    private void updateProgress(int progress){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progressIcon.getLayoutParams();
        int margin = lp.leftMargin + lp.rightMargin;
        // Before the track is measured the whole update is dropped, percentage text included.
        if(progressBarWidth == 0){
            return;
        }
        // Scales the bar to the track width minus the icon's margins, using integer division: a
        // 600 px track with 20 px of margins at 45% gives (580 * 45) / 100 = 261 px.
        lp.width = ((progressBarWidth - margin) * progress)/ maxProgress;
        progressIcon.setLayoutParams(lp);
        progressText.setText(progress + "%");
    }

    @Override public SurfaceView getSurfaceView() {
        return activity.getSurfaceView();
    }

    @Override public int getBitrateRatio() {
        // A stored index selects from the activity's qualityValue array; with nothing stored (-1)
        // the HD ratio of 6 is used.
        int index = PreferencesUtils.getInt(context, "wifiRateIndex", -1);
        if(index == -1){
            return HD;
        }else {
            return activity.qualityValue[index];
        }
    }

    @Override public void onDeviceNotInsert() {
        LogUtil.e("onDeviceNotInsert--------");
        activity.onDeviceNotInsert();
    }

    @Override public void onDeviceUnauthorized() {
        LogUtil.e("onDeviceUnauthorized--------");
        // Percentages rise with the setup stages: 10 when the IP is ready, 20 when the device is
        // unauthorized, 25 and 30 for the bin stage, 35 to 65 for APK transfer, install and
        // launch, 70 to 85 for device add, connection, parameters and auth, and 100 when the
        // screen is mirrored.
        updateProgress(20);
    }

    @Override public void onDeviceOnline() {
        LogUtil.e("onDeviceOnline--------");
    }

    @Override public void onVtAdbOk() {

    }

    @Override public void onVtAdbFail() {

    }

    @Override public void onBinForward() {
        LogUtil.e("onBinForward--------");
    }

    @Override public void onBinPrepare() {
        LogUtil.e("onBinPrepare--------");
    }

    @Override public void onBinStart() {
        LogUtil.e("onBinStart--------");
    }

    @Override public void onBinEnd() {
        LogUtil.e("onBinEnd--------");
    }

    @Override public void onBinConnected() {
        LogUtil.e("onBinConnected--------");
        updateProgress(25);
        // Also tells the activity that the bin link is up.
        activity.onBinConnected();
    }

    @Override public void onBinParams() {
        LogUtil.e("onBinParams--------");
        updateProgress(30);
    }

    @Override public void onBinOk() {
        LogUtil.e("onBinOk--------");
    }

    @Override public void onApkPrepare() {
        LogUtil.e("onApkPrepare--------");
        updateProgress(35);
    }

    @Override public void onApkTransBegin() {
        LogUtil.e("onApkTransBegin--------");
        updateProgress(40);
    }

    /**
     * Per-percent transfer progress is only logged; the bar stays at 40 until onApkTransEnd.
     */
    @Override public void onApkTransPercent(int percent) {
        LogUtil.e("onApkTransPercent--------:" + percent + "%");
    }

    @Override public void onApkTransEnd() {
        LogUtil.e("onApkTransEnd--------");
        updateProgress(45);
    }

    @Override public void onApkTransFail() {
        LogUtil.e("onApkTransFail--------");
    }

    @Override public void onApkInstallBegin() {
        LogUtil.e("onApkInstallBegin--------");
        updateProgress(50);
    }

    @Override public void onApkInstallEnd() {
        LogUtil.e("onApkInstallEnd--------");
        updateProgress(55);
    }

    @Override public void onApkInstallFail() {
        LogUtil.e("onApkInstallFail--------");
    }

    @Override public void onApkLaunchBegin() {
        LogUtil.e("onApkLaunchBegin--------");
        updateProgress(60);
    }

    @Override public void onApkLaunchEnd() {
        LogUtil.e("onApkLaunchEnd--------");
        updateProgress(65);
    }

    @Override public void onMrAdd(DeviceBean deviceBean) {
        LogUtil.e("onMrAdd--------");
        updateProgress(70);
        // A found device moves the indicator to step 3, its IP is kept for the next onResume, and
        // a connection is opened; the port string must be numeric or parseInt throws
        // NumberFormatException.
        showStep(3);
        CacheModel.getInstance(context).mRemoteIp = deviceBean.mIp;
        if (presenter != null) {
            presenter.doConnect(deviceBean.mIp, Integer.parseInt(deviceBean.mPort));
        }
    }

    @Override public void onMrConnecting() {
        LogUtil.e("onMrConnecting--------");
    }

    @Override public void onMrConnected() {
        LogUtil.e("onMrConnected--------");
        updateProgress(75);
    }

    @Override public void onMrDisconnected() {
        LogUtil.e("onMrDisconnected--------");
        // Losing the connection clears the mobile IP cached by onMrParams and closes the whole
        // activity.
        ToastUtil.showToast(context, context.getString(R.string.android_wifi_mr_disconnect_toast));
        MobileInfoCache.getInstance().mobileIp = null;
        activity.finish();
    }

    /**
     * An sdk below 21 only reveals the SDK error text; setup continues. The mobile IP is
     * cached for use elsewhere.
     */
    @Override public void onMrParams(int width, int height, int sdk, String brand, String model, String mobileIp) {
        LogUtil.e("onMrParams--------mobile width:" + width + " height:" + height);
        if (sdk < 21) {
            sdkErrorText.setVisibility(View.VISIBLE);
        }
        updateProgress(80);
        MobileInfoCache.getInstance().mobileIp = mobileIp;
    }

    @Override public void onMrAuth(boolean ok) {
        LogUtil.e("onMrAuth-------- b : " + ok);
        // The bar reaches 85 whether or not auth succeeded; success goes on to doStartMirror,
        // while failure waits for the retry button.
        updateProgress(85);
        if (ok) {
            if (presenter != null) {
                presenter.doStartMirror();
            }

        } else {
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first call that reports true reaches 100% and triggers mirrorOk() after 500 ms; it
     * sets mirrorStarted, so later calls no longer trigger it.
     */
    @Override public void onMrScreen(boolean ok) {
        LogUtil.e("onMrScreen--------b : " + ok);
        if (ok && !mirrorStarted) {
            updateProgress(100);
            // The Handler is bound to the calling thread's looper; mirrorOk runs 500 ms later, so
            // the full bar is shown for that time first.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    activity.mirrorOk();
                }
            }, 500);
            mirrorStarted = true;
        }
    }

    @Override public void onScreenOn(int screen) {
        LogUtil.e("onScreenOn--------i " + screen);
        // Passes the reported screen value straight to the activity.
        activity.screenOn(screen);
    }

    @Override public void onIpOk(String ip) {
        LogUtil.e("onIpOk--------");
        updateProgress(10);
        // A ready IP moves to step 2 and clears the list state, so the change button goes back to
        // its opening text and the next press opens the list.
        showStep(2);
        wifiListShown = false;
        changeButton.setText(getText(R.string.android_wifi_step1_text_1));
    }

    @Override public void onIpFail() {
        LogUtil.e("onIpFail--------");
    }

    @Override public Context getContext() {
        return context;
    }

    /**
     * Null before the first onResume and after onDestroy.
     */
    public IRenderPresenter getPresenter() {
        return presenter;
    }
}
