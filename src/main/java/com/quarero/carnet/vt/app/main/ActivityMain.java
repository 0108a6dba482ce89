/*
 * Runs the home screen. It picks a layout by solution provider, keeps a clock updated from minute
 * ticks, and routes taps to the USB, Wi-Fi, rl_iphone, message, receiver, about and QR screens,
 * with a shared three-second guard on the first three. On creation it binds a provider-specific
 * Bluetooth settings service through AidlBtControl and starts ScreenService together with a
 * receiver that deletes log files named in transfer responses. For one provider it also copies
 * player libraries into the cache. Two network observers wait for connectivity: one signs the
 * vehicle in until it succeeds, then stores the token and fetches ad info; the other sends saved
 * ad JSON to Client once. onDestroy undoes the receivers, observers, service and binding.
 */
package com.quarero.carnet.vt.app.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.multiscreen.airplay.AirplayNewActivity;
import com.blankj.utilcode.util.SPUtils;
import com.alterex.settings.AidlBtControl;
import com.google.gson.Gson;
import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.config.BaseConfig;
import com.quarero.carnet.common.dialog.TimaDialog;
import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.common.util.IdentityUtil;
import com.quarero.carnet.common.util.NetworkMgr;
import com.quarero.carnet.mr.a.util.AssetsUtil;
import com.quarero.carnet.mr.a.util.FileUtil;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.http.HttpCheckAdbUsbIni;
import com.quarero.carnet.vt.app.main.message.MessageActivity;
import com.quarero.carnet.vt.app.main.message.getad.GetAdInfo;
import com.quarero.carnet.vt.app.main.net.ApiCallback;
import com.quarero.carnet.vt.app.main.net.ApiManager;
import com.quarero.carnet.vt.app.main.net.request.SignIn4VehicleRequest;
import com.quarero.carnet.vt.app.main.net.response.Response;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;
import com.quarero.carnet.vt.app.main.receiver.VtAdInfoReceiver;
import com.quarero.carnet.vt.app.main.syncvt.VtSyncInfo;
import com.quarero.carnet.vt.app.mirrorusb.ActivityUsb;
import com.quarero.carnet.vt.app.mirrorwifi.ActivityWifi;
import com.quarero.lib.transfer.Client;
import com.quarero.lib.transfer.enums.KEY_ENUM;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ActivityMain extends BaseActivity implements View.OnClickListener {
    private final String logTag = "ActivityMainTag";
    private Context context;

    private TextView timeView;

    private static final int MODE_DEFAULT = 1;

    /**
     * Static, so the tap guard is shared by every instance of this activity and survives the
     * activity being recreated; 0 means no tap has been accepted yet.
     */
    private static long lastClickTime;

    private static final int DELAY_TIME = 3000;

    //不支持Wifi
    private boolean noWifiMode = false;

    /**
     * Kept so onDestroy can remove them if they are still registered; each may also remove itself
     * from inside its own callback.
     */
    private NetworkMgr.INetworkObserver signInObserver;
    private NetworkMgr.INetworkObserver adObserver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String solutionProvider = IdentityUtil.getSolutionProvider(this);
        // The layout, and for D010 and D044 the no-Wi-Fi flag, are chosen before initViews runs,
        // because initViews reads noWifiMode to decide whether to wire the Wi-Fi entry.
        if ("DEV0".equals(solutionProvider)) {
            setContentView(R.layout.activity_main_full);
        } else if ("D010".equals(solutionProvider) || "D044".equals(solutionProvider)) {
            setContentView(R.layout.activity_main_nowifi);
            noWifiMode = true;
        } else if ("D052".equals(solutionProvider) || "D054".equals(solutionProvider) || "D063".equals(solutionProvider) || "D055".equals(solutionProvider)) {
            setContentView(R.layout.activity_main_en);
        } else {
            setContentView(R.layout.activity_main);
        }
        context = this;
        initViews();
        // onDestroy unregisters this receiver unconditionally, so registration must happen on
        // every creation path.
        registerTimeTickReceiver();

        bindBluetoothService();
        registerNetworkObservers();

        copyPlayerLibs();
        // Also creates and registers responseReceiver, which onDestroy unregisters only when it is
        // non-null.
        startScreenService();
    }

    /**
     * 注册网络连接监听
     */
    private void registerNetworkObservers() {
        // ======== Sign in vehicle

        NetworkMgr.getInstance().addObserver(signInObserver = new NetworkMgr.INetworkObserver() {
            @Override
            public void onConnected() {
                Log.d(logTag, "getSign4Vehicle Start");
                final NetworkMgr.INetworkObserver observer = this;
                // The observer removes itself only when sign-in succeeds. On failure or an
                // unsuccessful response it stays registered, so the next connection event tries
                // again.
                signInVehicle(new Runnable() {
                    @Override
                    public void run() {
                        NetworkMgr.getInstance().deleteObserver(observer);
                        Log.d(logTag, "getSign4Vehicle OK");
                    }
                });
                Log.d(logTag, "getSign4Vehicle Stopped");

            }
        });

        // ============= 发送消息给互联互通
        NetworkMgr.getInstance().addObserver(adObserver = new NetworkMgr.INetworkObserver() {
            @Override
            public void onConnected() {
                Log.d(logTag, "HttpCheckAdbUsbIni startRequest");
                new HttpCheckAdbUsbIni(ActivityMain.this).startRequest();

                // Registered only inside this callback, so adInfoReceiver stays null until the
                // first connection, and onDestroy's null check skips it otherwise.
                registerAdInfoReceiver();
                String adInfoJson = SPUtils.getInstance().getString("vt_ad_sp_key");

                if (TextUtils.isEmpty(adInfoJson)) {
                    // When nothing is saved under vt_ad_sp_key, a fixed placeholder is sent
                    // instead, so Client still receives a CAR_AD message.
                    adInfoJson = "vtAdInfo----";
                }
                Client.getInstance().sendMessage(KEY_ENUM.CAR_AD.toString(),
                        adInfoJson);
                // 删除监听
                NetworkMgr.getInstance().deleteObserver(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String solutionProvider = IdentityUtil.getSolutionProvider(this);
        // Only D029 gets the exit broadcast, matching the start broadcast that
        // bindBluetoothService sends for that provider.
        if ("D029".equals(solutionProvider)) {
            sendBroadcast(new Intent("android.tima.carnet.vt.exitAction"));
        }
        unregisterReceiver(timeTickReceiver);
        // Observers still waiting for the network would otherwise outlive this screen.
        NetworkMgr.getInstance().deleteObserver(signInObserver);
        NetworkMgr.getInstance().deleteObserver(adObserver);
        if (adInfoReceiver != null) {
            unregisterReceiver(adInfoReceiver);
        }
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
        }
        stopScreenService();
        // Releases the binding made in bindBluetoothService; every branch there binds, so
        // unbinding applies to every provider.
        AidlBtControl.getInstance(getApplicationContext()).unbindSettingsService();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.rl_android_usb:
                // The three connection entries share one guard; a blocked tap returns without
                // opening anything and without moving the time window.
                if (isClickTooFast()) {
                    return;
                }
                startActivity(new Intent(this, ActivityUsb.class));
                break;

            case R.id.rl_android_wifi:
                if (isClickTooFast()) {
                    return;
                }
                startActivity(new Intent(this, ActivityWifi.class));
                break;

            case R.id.ibSystemExit:
                // Finishes and then kills the app's own process, the same exit that the confirm
                // button of exitDialog performs.
                finish();
                Process.killProcess(Process.myPid());
                break;

            case R.id.ll_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.ll_message:
                startActivity(new Intent(this, MessageActivity.class));
                break;

            case R.id.ll_receiver:
                startActivity(new Intent(this, FileReceiverActivity.class));
                break;

            case R.id.rl_iphone:
                if (isClickTooFast()) {
                    return;
                }
                startActivity(new Intent(this, AirplayNewActivity.class));
                break;

            case R.id.ll_qr:
                startActivity(new Intent(this, QrActivity.class));
                break;

            default:
                break;
        }
    }

    private void initViews() {
        timeView = findViewById(R.id.tvTime);
        // Filled immediately because the tick receiver only fires at minute boundaries; until then
        // the label would be empty.
        updateTime();
        findViewById(R.id.ibSystemExit).setOnClickListener(this);

        findViewById(R.id.rl_android_usb).setOnClickListener(this);

        findViewById(R.id.ll_about).setOnClickListener(this);

        // In no-Wi-Fi mode the Wi-Fi entry gets no listener, so taps on it do nothing even if the
        // layout contains the view.
        if (!noWifiMode) {
            findViewById(R.id.rl_android_wifi).setOnClickListener(this);
        }

        // findViewById returns null when the chosen layout lacks the view, so the message and
        // receiver entries are wired only where present.
        View llMessage = findViewById(R.id.ll_message);
        if (llMessage != null) {
            llMessage.setOnClickListener(this);
        }

        View llReceiver = findViewById(R.id.ll_receiver);
        if (llReceiver != null) {
            llReceiver.setOnClickListener(this);
        }

        findViewById(R.id.rl_iphone).setOnClickListener(this);
        findViewById(R.id.ll_qr).setOnClickListener(this);
    }

    private void registerTimeTickReceiver() {
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is sent once a minute and only to receivers registered in code, so it
        // is registered here rather than declared in the manifest.
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, filter);
    }

    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                updateTime();
            }
        }
    };

    private void updateTime() {

        // HH:mm gives a 24-hour clock regardless of the user's 12/24-hour setting; the formatter
        // is rebuilt on each tick.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final String time = timeFormat.format(new Date());
        // Guarded because a layout without tvTime leaves timeView null.
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * 注册到服务器
     */
    private void signInVehicle(final Runnable callback) {
        SignIn4VehicleRequest request = getSignIn4VehicleRequest();
        ApiManager.getInstance().signIn4Vehicle(request, new ApiCallback<SignIn4VehicleResponse>() {
            @Override
            public void onSuccess(SignIn4VehicleResponse response, boolean isLatestData) {
                handleSignIn(response, isLatestData);
            }

            public void handleSignIn(SignIn4VehicleResponse response, boolean isLatestData) {
                Log.d(logTag, "getSign4Vehicle onSuccess");
                // A null or unsuccessful response does nothing, which leaves the observer in place
                // to retry on the next connection.
                if (response == null || !response.isSuccessful()) {
                } else {
                    // Runs the caller's observer removal first, then saves the token and requests
                    // ad info.
                    callback.run();
                    // The token goes into the carnet preferences, the same store that supplies
                    // avncid for the request.
                    SPUtils.getInstance("carnet").put("token", response.token);

                    // ============ 获取广告信息
                    new GetAdInfo(context).getAdInfo();
                }

            }

            @Override
            public void onFailed(Response response) {
                // Failure only logs, and the observer stays registered.
                Log.d(logTag, "getSign4Vehicle onFailed errCode: " + response.returnErrCode + " errMsg: " + response.returnErrMsg);

            }
        });
    }

    @SuppressLint("MissingPermission")
    public SignIn4VehicleRequest getSignIn4VehicleRequest() {
        VtSyncInfo vtSyncInfo = new VtSyncInfo(context);
        IdentifyManager identifyManager = new IdentifyManager(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsiValue = "";
        if (tm != null) {
            // getSubscriberId can return null, for example without a SIM, so the value is
            // normalized to empty below; it also stays empty when the telephony service is absent.
            imsiValue = tm.getSubscriberId();
        }

        Log.d(logTag, "imsi:" + imsiValue);
        if (imsiValue == null) {
            imsiValue = "";
        }
        SignIn4VehicleRequest request = new SignIn4VehicleRequest();

        // The same fixed version string AboutActivity shows, without the -EXT suffix.
        request.apkVersion = "3.11.200921";
        request.avnCid = SPUtils.getInstance("carnet").getString("avncid");
        request.avnModuleType = vtSyncInfo.getModelType();
        request.avnOsType = "ANDROID";
        request.icChip = vtSyncInfo.getIcChip();
        request.identificationCode = identifyManager.getIdentifyCode();
        request.imsi = imsiValue;
        request.manufacturer = vtSyncInfo.getManufacturer();

        String devSeriesNoOld = vtSyncInfo.getDeviceId();
        if (devSeriesNoOld == null) {
            // When the device id is unavailable, a fresh random UUID is used, so the value differs
            // on every call; the new id below is handled the same way.
            devSeriesNoOld = UUID.randomUUID().toString();
        }

        String devSeriesNoNew = vtSyncInfo.getDeviceIdNew();
        if (devSeriesNoNew == null) {
            devSeriesNoNew = UUID.randomUUID().toString();
        }

        request.newDeviceSeriesNo = devSeriesNoNew;
        request.oldDeviceSeriesNo = devSeriesNoOld;
        request.solutionProvider = vtSyncInfo.getSolutionProvider();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            // Uses the passive provider's last fix without requesting a new one; when there is
            // none, latitude and longitude stay unset on the request.
            Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                request.latitude = String.valueOf(location.getLatitude());
                request.longitude = String.valueOf(location.getLongitude());
            }
        }
        Gson gson = new Gson();
        String requestString = gson.toJson(request);
        SPUtils sp = SPUtils.getInstance("carnet");
        // Besides being returned, the request is saved as JSON under vt_message in the carnet
        // preferences, and each call overwrites it.
        sp.put("vt_message", requestString);
        Log.d("ActivityMain", "vt_message:" + requestString);
        return request;
    }

    /**
     * 判断是否频繁点击
     */
    private static boolean isClickTooFast() {
        // Returns true when a tap comes within 3000 ms of the last accepted tap, and only accepted
        // taps update lastClickTime. For example, after a tap accepted at 0 ms, a tap at 2000 ms
        // is blocked, and one at 3500 ms is accepted and becomes the new reference.
        boolean flag = false;
        if (lastClickTime != 0) {
            if (System.currentTimeMillis() - lastClickTime <= DELAY_TIME) {
                flag = true;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        return flag;
    }

    // ============ 绑定BT设置Service

    private void bindBluetoothService() {

        String solutionProvider = IdentityUtil.getSolutionProvider(this);
        // Each provider branch builds a different bind intent. D007 and D052 bind by explicit
        // class only below Android M; on M or later they fall through to the default branch.
        if (("D007".equals(solutionProvider) || "D052".equals(solutionProvider)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Intent intent = new Intent();
            intent.setClassName("com.autochips.bluetooth", "com.alterex.settings.SettingsService");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);

        } else if ("D030".equals(solutionProvider)) {
            Intent intent = new Intent();
            intent.setPackage("com.ts.MainUI");
            intent.setAction("com.alterex.settings.SettingsService");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);

        } else if ("D035".equals(solutionProvider)) {
            Intent intent = new Intent();
            intent.setAction("com.reglink.action.ISettingBluetoothService");
            intent.setPackage("com.reglink.apps.bluetooth");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);

        } else if ("D015".equals(solutionProvider)) {
            Intent intent = new Intent();
            intent.setAction("com.alterex.settings.ISettingsService");
            intent.setPackage("com.AnywheeBt");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);

        } else if ("D025".equals(solutionProvider) || "D026".equals(solutionProvider)) {
            Intent intent = new Intent();
            intent.setClassName("com.alterex.settings", "com.alterex.settings.SettingsService");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);

        } else if ("D029".equals(solutionProvider)) {
            Intent intent = new Intent();
            intent.setAction("com.alterex.settings.ISettingsService");
            intent.setPackage("com.szchoiceway.btsuite");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);
            // D029 also announces the start, paired with the exit broadcast sent in onDestroy.
            Intent btIntent = new Intent("android.tima.carnet.vt.startAction");
            sendBroadcast(btIntent);

        } else if ("D055".equals(solutionProvider)) {
            Intent intent = new Intent("com.alterex.settings.ISettingsService");
            intent.setPackage("com.autochips.bluetooth");
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.alterex.settings.ISettingsService");
            // From Lollipop on, service intents must be explicit, so the package is set there;
            // older releases bind by action alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setPackage("com.jcar.taimaplugin");
            }
            AidlBtControl.getInstance(getApplicationContext()).bindSettingsService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it asks for confirmation first.
        exitDialog();
    }

    public void exitDialog() {
        final TimaDialog dialog = new TimaDialog(this);
        dialog.buildDialog(this.getString(R.string.prompt), this.getString(R.string.exit_app),
                this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                    }
                }, this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        finish();
                        // Confirm kills the process right after finish.
                        Process.killProcess(Process.myPid());
                    }
                });
        // The dialog can be dismissed with back, but a touch outside it does not close it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    public class ResponseReceiver extends BroadcastReceiver {

        private final String logTag = "ResponseReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.quarero.carnet.transfer.RECEIVE_MESSAGE_RESPONSE_ACTION")) {
                String result = intent.getExtras().getString("key");
                Log.d(logTag, "response key:" + result);
                if (!TextUtils.isEmpty(result) && result.startsWith(KEY_ENUM.CAR_LOG.toString())) {
                    // Drops the first eight characters of the key to get the file path; only keys
                    // starting with the CAR_LOG name reach this point.
                    String path = result.substring(8);
                    Log.d(logTag, "response path:" + path);
                    File file = new File(path);
                    // Deletes only an existing file that resolves inside the app folder; any other
                    // path is ignored without notice.
                    if (file.exists() && isInCarnetFolder(file)) {
                        file.delete();

                    }
                }
            }

        }

        /**
         * Only a log under the app's own folder may be deleted; ".." segments and links are
         * resolved first, and a path that cannot be resolved counts as outside.
         */
        private boolean isInCarnetFolder(File file) {
            try {
                // The trailing separator keeps a sibling folder from passing. With folder
                // /a/carnet, the path /a/carnetX/log would match the bare prefix but does not
                // match /a/carnet/.
                return file.getCanonicalPath().startsWith(new File(BaseConfig.CARNET_SD_FOLDER).getCanonicalPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }


    /**
     * Both stay null until registered, and onDestroy unregisters each one only when it is set.
     */
    BroadcastReceiver adInfoReceiver;
    ResponseReceiver responseReceiver;

    public void startScreenService() {
        startService(new Intent(this, ScreenService.class));
        responseReceiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter("com.quarero.carnet.transfer.RECEIVE_MESSAGE_RESPONSE_ACTION");
        registerReceiver(responseReceiver, filter);
    }

    private void registerAdInfoReceiver() {
        IntentFilter adInfoFilter = new IntentFilter("com.quarero.carnet.transfer.RECEIVE_MESSAGE_ACTION");
        // Creates a new receiver instance each time; the observer that calls this method removes
        // itself after one call.
        adInfoReceiver = new VtAdInfoReceiver();
        registerReceiver(adInfoReceiver, adInfoFilter);
    }

    private void stopScreenService() {
        stopService(new Intent(this, ScreenService.class));
    }

    private void copyPlayerLibs() {
        String solutionProvider = IdentityUtil.getSolutionProvider(this);
        // Only D007 below Android M gets the copied libraries; the copy runs on its own thread, so
        // the asset I/O does not block onCreate.
        if ("D007".equals(solutionProvider) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new Thread() {
                @Override
                public void run() {
                    // The target folder is <cache>/player/, and each of the three libraries keeps
                    // its asset name.
                    String path = getCacheDir().toString() + "/player/";
                    FileUtil.createDirFile(path);
                    AssetsUtil.copyFilesFassets(ActivityMain.this, "libijkffmpeg.so", path + "libijkffmpeg.so");
                    AssetsUtil.copyFilesFassets(ActivityMain.this, "libijkplayer.so", path + "libijkplayer.so");
                    AssetsUtil.copyFilesFassets(ActivityMain.this, "libijksdl.so", path + "libijksdl.so");
                }
            }.start();
        }
    }
}
