/*
 * Runs the USB mirroring setup screen. It creates a RenderPresenter and receives its IRenderView
 * callbacks for the device, bin, APK transfer, install, launch and mirror stages, turning each one
 * into a step highlight and a fixed progress percentage on one bar. Once the mirror screen is
 * reported ready it calls ActivityUsb.mirrorOk, and on disconnect it finishes the activity. The
 * presenter is created on the first onResume, paused in onPause, restarted on later resumes, and
 * stopped and dropped in onDestroy. The rendering surface and the bitrate come from ActivityUsb
 * and the saved preferences.
 */
package com.quarero.carnet.vt.app.mirrorusb.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.common.view.GifView;
import com.quarero.carnet.mr.a.b.DeviceBean;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.mr.a.p.IRenderPresenter;
import com.quarero.carnet.mr.a.p.RenderPresenter;
import com.quarero.carnet.mr.a.v.IRenderView;
import com.quarero.carnet.vt.app.mirrorusb.ActivityUsb;
import com.quarero.carnet.vt.app.mirrorusb.R;

public class FgMirrorUsb extends Fragment implements IRenderView
{
    private Animation rotateAnimation;
    private ImageView step1Loading;
    private ImageView step2Loading;
    private TextView step1Text;
    private TextView step2Text;
    private TextView progressText;
    private TextView sdkErrorText;
    private ImageView progressBar;
    private ImageView qrImage;
    private RelativeLayout progressLayout;
    private LinearLayout qrLayout;
    private GifView step2Guide;

    private IRenderPresenter presenter;
    /**
     * Measured width of the progress container in pixels. It stays 0 until the posted layout
     * runnable runs, and setProgress does nothing while it is 0.
     */
    private int progressWidth;

    private int maxProgress = 100;
    private Context context;

    private String remoteIp;
    private ActivityUsb activity;
    /**
     * Result of presenter.doStartAdb on the first onResume; the layout runnable shows 10% only if
     * this is true when the runnable runs.
     */
    private boolean adbStarted;
    /**
     * Reset to false in onCreateView, so a recreated view can report the mirror as ready again.
     */
    private boolean mirrorShown;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.e("FgMirrorUsb  onCreate--------------");
        View v = inflater.inflate(R.layout.fg_usb, container, false);
        context = getActivity();
        activity = (ActivityUsb) getActivity();
        initViews(v);
        initAnimation();
        showStep(1);
        mirrorShown = false;
        LogUtil.e("FgMirrorUsb  onCreate--------------end");
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onStart(){
        LogUtil.e("onStart--------------");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("onResume--------------");

        remoteIp = CacheModel.getInstance(context).mRemoteIp;
        // The first resume creates the presenter, starts adb and starts the presenter. Later
        // resumes only restart the model that onPause stopped, reusing the same presenter.
        if (presenter == null) {
            presenter = new RenderPresenter(this, 1);
            adbStarted = presenter.doStartAdb();//启动adb
            presenter.doStart();
        } else {
            presenter.doModelStart();
        }
        LogUtil.e("onResume--------------end");

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy--------------");
        // Nulling the presenter after stop and destroy makes later callbacks such as onMrAdd and
        // onMrAuth skip their presenter calls.
        if (presenter != null) {
            presenter.doStop();
            presenter.doDestroy();
            presenter = null;
        }
    }

    private void initViews(View v) {
        TextView title = v.findViewById(R.id.tv_title);
        title.setText(context.getText(R.string.android_usb_title_text));

        step1Loading = v.findViewById(R.id.iv_loading_step1);
        step2Loading = v.findViewById(R.id.iv_loading_step2);
        step1Text = v.findViewById(R.id.tv_step1);
        step2Text = v.findViewById(R.id.tv_step2);
        progressBar = v.findViewById(R.id.iv_progress);
        progressText = v.findViewById(R.id.tv_progress);
        progressLayout = v.findViewById(R.id.rl_progress);

        // The container has no width until it is laid out, so its width is read in a posted
        // runnable; setProgress drops any progress updates made before then.
        progressLayout.post(new Runnable() {
            @Override
            public void run() {
                progressWidth = progressLayout.getMeasuredWidth();
                if (adbStarted) {
                    setProgress(10);
                }
            }
        });

        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        sdkErrorText = v.findViewById(R.id.tv_sdk_error);
        qrLayout = v.findViewById(R.id.ll_qr);
        step2Guide = v.findViewById(R.id.gv_step2_guide);
        qrImage = v.findViewById(R.id.iv_qr);

    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loop_rotate);
        LinearInterpolator interpolator = new LinearInterpolator(); // 设置匀速旋转
        rotateAnimation.setInterpolator(interpolator);
    }


    /**
     * Highlights step 1 or 2 by moving the single shared rotate animation to that step's spinner
     * and coloring its label; any other value changes nothing.
     */
    private void showStep(int step) {
        switch (step) {
            case 1:

                step1Loading.startAnimation(rotateAnimation);
                step1Loading.setVisibility(View.VISIBLE);
                step2Loading.setVisibility(View.INVISIBLE);

                step1Text.setTextColor(context.getResources().getColor(R.color.colorStepText));
                step2Text.setTextColor(context.getResources().getColor(R.color.white));

                break;
            case 2:
                step2Loading.startAnimation(rotateAnimation);
                step2Loading.setVisibility(View.VISIBLE);
                step1Loading.clearAnimation();
                step1Loading.setVisibility(View.INVISIBLE);


                step2Text.setTextColor(context.getResources().getColor(R.color.colorStepText));
                step1Text.setTextColor(context.getResources().getColor(R.color.white));

                break;
            default:
                break;

        }

    }

    /**
     * Sizes the bar to the given percent of the container width minus the bar's own left and right
     * margins, multiplying before dividing to keep integer precision. For a width of 600, margins
     * of 20 and 20 and progress 25: (600 - 40) * 25 / 100 = 140 pixels, with the text "25%".
     */
    private void setProgress(int progress) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        int margin = layoutParams.leftMargin + layoutParams.rightMargin;
        if (progressWidth == 0) return;
        layoutParams.width = (progressWidth - margin) * progress / maxProgress;
        progressBar.setLayoutParams(layoutParams);
        progressText.setText(progress + "%");
    }

    @Override
    public SurfaceView getSurfaceView() {
        return activity.getSurfaceView();
    }

    /**
     * Returns HD (8) when no "usbRateIndex" preference is saved, which reads as -1. Otherwise the
     * saved index selects an entry of ActivityUsb.qualityValue, so it must be a valid index into
     * that array.
     */
    @Override
    public int getBitrateRatio() {
        int rateIndex = PreferencesUtils.getInt(context, "usbRateIndex", -1);
        if (rateIndex == -1 ) {
            return HD;
        } else return activity.qualityValue[rateIndex ];
    }

    private static final int TRANS_PROGRESS_INTERVAL = 5000;
    public final int HD = 8;
    public final int NORMAL = 6;
    public final int LOW = 4;
    private int fakeProgressCount = 0;

    /**
     * The percentages rise with the stages: 10 when adb starts, 15 with no device, 20
     * unauthorized, 25 bin connected, 30 and 35, 40 to 45 around transfer, 50 to 65 around install
     * and launch, 70 to 85 for device add, connection, parameters and auth, and 100 when the
     * screen is ready.
     */
    @Override
    public void onDeviceNotInsert() {
        LogUtil.e("onDeviceNotInsert--------");
        setProgress(15);
        // With no phone attached the step 2 guide view is shown in place of the QR layout.
        qrLayout.setVisibility(View.GONE);
        step2Guide.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDeviceUnauthorized() {
        LogUtil.e("onDeviceUnauthorized--------");
        setProgress(20);

        showStep(2);

    }

    @Override
    public void onDeviceOnline() {
        LogUtil.e("onDeviceOnline--------");
    }

    @Override
    public void onBinForward() {
        LogUtil.e("onBinForward--------");
    }

    @Override
    public void onBinPrepare() {
        LogUtil.e("onBinPrepare--------");
    }

    @Override
    public void onBinStart() {
        LogUtil.e("onBinStart--------");
    }

    @Override
    public void onBinEnd() {
        LogUtil.e("onBinEnd--------");
    }

    @Override
    public void onBinConnected() {
        LogUtil.e("onBinConnected--------");
        setProgress(25);
        showStep(2);
    }

    @Override
    public void onBinParams() {
        LogUtil.e("onBinParams--------");
        setProgress(30);
    }

    @Override
    public void onBinOk() {
        LogUtil.e("onBinOk--------");
    }

    @Override
    public void onApkPrepare() {
        LogUtil.e("onApkPrepare--------");
        setProgress(35);
    }

    @Override
    public void onApkTransBegin() {
        LogUtil.e("onApkTransBegin--------");
        setProgress(40);
        // onApkTransPercent only logs, so this delayed message chain is what moves the bar during
        // transfer.
        transProgressHandler.sendEmptyMessageDelayed(1, TRANS_PROGRESS_INTERVAL);
        ToastUtil.showToast(context,context.getString(R.string.android_usb_start_push_toast));
    }


    // 推送apk期间，最多两次把进度各推进1%
    Handler transProgressHandler = new Handler() {
        // Each message below the cap reschedules itself and adds one percent: 41% five seconds
        // after the transfer began and 42% at ten seconds. The third message, at fifteen seconds,
        // finds the count at 2 and ends the chain. A setProgress from a later callback overwrites
        // these values.
        @Override
        public void handleMessage(Message msg) {
            if (fakeProgressCount < 2){
                transProgressHandler.sendEmptyMessageDelayed(1, TRANS_PROGRESS_INTERVAL);
                fakeProgressCount++;
                setProgress(40 + fakeProgressCount);
            }
        }
    };

    @Override
    public void onApkTransPercent(int percent) {
        LogUtil.e("onApkTransPercent--------:" + percent + "%");


    }

    @Override
    public void onApkTransEnd() {
        LogUtil.e("onApkTransEnd--------");
        setProgress(45);
    }

    @Override
    public void onApkTransFail() {
        LogUtil.e("onApkTransFail--------");
        // On transfer failure the QR layout, filled by IdentifyManager, replaces the guide view;
        // install failure does the same and adds a toast.
        qrLayout.setVisibility(View.VISIBLE);
        IdentifyManager identifyManager = new IdentifyManager(context);
        identifyManager.setQr(qrImage);
        step2Guide.setVisibility(View.GONE);
    }

    @Override
    public void onApkInstallBegin() {
        LogUtil.e("onApkInstallBegin--------");
        ToastUtil.showToast(context,context.getString(R.string.android_usb_start_install_toast));
        setProgress(50);
    }

    @Override
    public void onApkInstallEnd() {
        LogUtil.e("onApkInstallEnd--------");
        setProgress(55);
        ToastUtil.showToast(context,context.getString(R.string.android_usb_success_install_toast));
    }

    @Override
    public void onApkInstallFail() {
        LogUtil.e("onApkInstallFail--------");
        qrLayout.setVisibility(View.VISIBLE);
        IdentifyManager identifyManager = new IdentifyManager(context);
        identifyManager.setQr(qrImage);
        step2Guide.setVisibility(View.GONE);
        ToastUtil.showToast(context,context.getString(R.string.android_usb_fail_install_toast));
    }

    @Override
    public void onApkLaunchBegin() {
        LogUtil.e("onApkLaunchBegin--------");
        setProgress(60);
    }

    @Override
    public void onApkLaunchEnd() {
        LogUtil.e("onApkLaunchEnd--------");
        setProgress(65);
    }

    @Override
    public void onMrAdd(DeviceBean device) {
        LogUtil.e("onMrAdd--------");

        setProgress(70);
        // Stores the found device's IP in the shared cache, then connects to it. mPort is a string
        // parsed as a decimal int, so a non-numeric value throws NumberFormatException here.
        CacheModel.getInstance(context).mRemoteIp = device.mIp;
        if (presenter != null) presenter.doConnect(device.mIp, Integer.parseInt(device.mPort));
    }

    @Override
    public void onMrConnecting() {
        LogUtil.e("onMrConnecting--------");
    }

    @Override
    public void onMrConnected() {
        LogUtil.e("onMrConnected--------");
        setProgress(75);
    }

    @Override
    public void onMrDisconnected() {
        LogUtil.e("onMrDisconnected--------");
        // Clears the phone IP that onMrParams cached before closing the activity.
        MobileInfoCache.getInstance().mobileIp = null;
        ToastUtil.showToast(context,context.getString(R.string.android_usb_mr_disconnect_toast));
        activity.finish();
    }



    /**
     * @param width       手机宽度
     * @param height      手机高度
     * @param sdkInt      sdk版本
     * @param brand       手机品牌
     * @param model       手机型号
     * @param mobileIp    手机ip
     */
    @Override
    public void onMrParams(int width, int height, int sdkInt, String brand, String model, String mobileIp) {
        LogUtil.e("onMrParams--------" + "mobile width:" + width + " height:" + height);

        // Phones below API level 21 get the warning text, but setup still moves on to 80%.
        if (sdkInt < 21) {
            sdkErrorText.setVisibility(View.VISIBLE);
        }

        setProgress(80);
        MobileInfoCache.getInstance().mobileIp = mobileIp;

    }

    @Override
    public void onMrAuth(boolean ok) {
        LogUtil.e("onMrAuth-------- b : " + ok);
        // Progress moves to 85% whether auth passed or not; mirroring starts only on success, and
        // only while the presenter exists.
        setProgress(85);
        if (ok && presenter != null) {
            presenter.doStartMirror();
        }
    }

    @Override
    public void onMrScreen(boolean ok) {
        LogUtil.e("onMrScreen--------" + "b : " + ok);
        // Only the first call that reports true counts. mirrorShown is set then, so mirrorOk runs
        // at most once.
        if (ok && mirrorShown == false) {
            setProgress(100);
            // The 500 ms delay leaves 100% on screen before ActivityUsb takes over through
            // mirrorOk.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.mirrorOk();

                }
            },500);
            mirrorShown = true;
        }
    }

    @Override
    public void onScreenOn(int screen) {
        LogUtil.e("onScreenOn--------" + "i " + screen);
        activity.screenOn(screen);
    }

    @Override
    public void onIpOk(String ip) {
        LogUtil.e("onIpOk--------");
    }

    @Override
    public void onIpFail() {
        LogUtil.e("onIpFail--------");
    }

    @Override
    public void onPause() {
        LogUtil.e("Fragment--------" + "onPause");
        super.onPause();
        // Only the model is paused and the presenter is kept, so the next onResume can call
        // doModelStart on it.
        if (presenter != null) {
            presenter.doModelStop();
        }
    }

    @Override
    public void onVtAdbOk() {}

    @Override
    public void onVtAdbFail() {

    }

    /**
     * Returns the activity stored in onCreateView rather than the framework's value; it is null
     * before the view is created.
     */
    @Override
    public Context getContext() {
        return context;
    }
    /**
     * Null before the first onResume and after onDestroy.
     */
    public IRenderPresenter getPresenter() {
        return presenter;
    }
}
