/*
 * Asks the server whether a newer app build exists and guides the user through installing it,
 * reporting the outcome to an UpgradeListener. checkUpgrade sends the package name and fixed
 * version fields, and a 12-second timer races the HTTP callbacks through the shared done and
 * canceled flags. A response with a higher versionCode goes to onNewVersion. It offers to install
 * an APK already on disk whose MD5 matches, or else offers a download handled by
 * UpgradeForceDownload. A failure, a timeout or having no newer build ends with onContinue
 * followed by onStop.
 */
package com.quarero.carnet.vt.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.carnet.common.util.ApkUtil;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.vt.PreferencesUtils;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.config.TimaConfig;
import com.quarero.carnet.vt.upgrade.bean.AppUpgradeInfo;
import com.quarero.carnet.common.okhttp.OkCallback;
import com.quarero.carnet.common.okhttp.OkHttp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class UpgradeKit {

    private static final String TAG = "UpgradeKit";

    private Activity act;
    private UpgradeListener listener;

    /**
     * These one-element arrays act both as mutable flags and as their own locks, because the
     * network callback and the timeout runnable may reach them from different threads.
     */
    private final boolean[] done = new boolean[]{false};
    private final boolean[] canceled = new boolean[]{false};

    public interface UpgradeListener {
        void onStart();

        void onStop();

        void onContinue();

        // 已开始安装，退出
        void onExit();

        // 拒绝强制升级，退出
        void onForceExit();
    }

    /**
     * Private, so instances come only from build.
     */
    private UpgradeKit(Activity act, UpgradeListener listener) {
        this.act = act;
        this.listener = listener;
    }

    public static UpgradeKit build(Activity act, UpgradeListener listener) {
        return new UpgradeKit(act, listener);
    }

    private void setDone() {
        synchronized (done) {
            done[0] = true;
        }
    }

    private boolean isDone() {
        synchronized (done) {
            return done[0];
        }
    }

    private void setCanceled() {
        synchronized (canceled) {
            canceled[0] = true;
        }
    }

    private boolean isCanceled() {
        synchronized (canceled) {
            return canceled[0];
        }
    }

    /**
     * 升级检查。最多等待 12s
     *
     * @param showToast 是否需要提示
     */
    public void checkUpgrade(final boolean showToast) {
        // onStart is reported before anything else. After the reset below, the stored code stays 0
        // unless this check reaches onNewVersion, the only place here that writes a nonzero value.
        listener.onStart();
        // 先重置版本为 0
        PreferencesUtils.putInt(act, UpgradeConfig.VERSION_CODE_KEY, 0);

        Map<String, String> map = new HashMap<>();
        map.put("pkgName", act.getPackageName());
        map.put("versionName", "3.11.200921");
        map.put("versionCode", String.valueOf(416006851));
        map.put("deviceType", "AVN");
        // The returned Call is kept so the timeout runnable can cancel it.
        final Call call = OkHttp.get(act, TimaConfig.hosts().HOST_MG2 + UpgradeConfig.UPGRADE_CMD, map, new OkCallback() {
            @Override
            public void onResponse(String response) {
                setDone();
                Log.e(TAG, "checkAppUpgrade, onResponse:" + response);
                // done is set first so a pending timeout treats the request as finished. An empty
                // body, or a response that arrives after the timeout, takes the failure path.
                if (TextUtils.isEmpty(response) || isCanceled()) {
                    if (showToast) {
                        ToastUtil.showToast(act, getString(R.string.upgrade_check_failed));
                    }

                    listener.onContinue();
                    listener.onStop();
                    return;
                }

                AppUpgradeInfo appUpgradeInfo = null;
                try {
                    Gson gson = new GsonBuilder()
                            .create();
                    // A parse error is only logged and leaves appUpgradeInfo null, so the check
                    // below treats it like a failure reported by the server.
                    appUpgradeInfo = gson.fromJson(response, new TypeToken<AppUpgradeInfo>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (appUpgradeInfo == null || !appUpgradeInfo.returnSuccess) {
                    if (showToast) {
                        ToastUtil.showToast(act, getString(R.string.upgrade_check_failed));
                    }

                    listener.onContinue();
                    listener.onStop();
                    return;
                }

                // Only a strictly higher server versionCode counts as new; an equal code is
                // reported as already the newest.
                if (appUpgradeInfo.versionCode > 416006851) {
                    onNewVersion(appUpgradeInfo);
                } else {
                    if (showToast) {
                        ToastUtil.showToast(act, getString(R.string.version_newest));
                    }

                    listener.onContinue();
                    listener.onStop();
                }
            }

            @Override
            public void onFailure(final String code, String message) {
                setDone();

                // After a timeout the runnable has already reported onContinue and onStop, so a
                // late failure returns without reporting again.
                if (isCanceled()) {
                    return;
                }

                if (showToast) {
                    ToastUtil.showToast(act, getString(R.string.upgrade_check_failed));
                }

                Log.e(TAG, "checkAppUpgrade onFailure:" + message);

                listener.onContinue();
                listener.onStop();
            }
        });

        // new Handler() binds to the calling thread's looper, so checkUpgrade needs a thread that
        // has one. If neither callback has set done within 12000 ms, the call is cancelled and the
        // listener gets onContinue and onStop.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isDone()) {
                    Log.e(TAG, "checkAppUpgrade timeout");
                    setCanceled();
                    call.cancel();
                    listener.onContinue();
                    listener.onStop();
                }
            }
        }, 12000);
    }

    /**
     * new version
     *
     * @param info Upgrade info
     */
    private void onNewVersion(final AppUpgradeInfo info) {
        PreferencesUtils.putInt(act, UpgradeConfig.VERSION_CODE_KEY, info.versionCode);
        File file = new File(UpgradeUtil.getApkPath(info));
        // If the file from an earlier download hashes to the new build's MD5, the download is
        // skipped and the install prompt shows. A different or partial file leads to the download
        // prompt.
        if (Md5Util.getFileMD5(file).equals(info.md5)) {
            showInstallAppDialog(info.isForce(), file);
        } else {
            upgradeAppDialog(info);
        }
    }

    /**
     * @param resId String res id.
     * @return the string in given res id, or "" if the activity is finishing.
     */
    private String getString(int resId) {
        if (!act.isFinishing()) {
            return act.getString(resId);
        } else {
            return "";
        }
    }

    private void showInstallAppDialog(final boolean isForce, final File file) {
        // For a forced upgrade the cancel button is labelled exit and reports onForceExit;
        // otherwise it reports onContinue. Both paths then call onStop.
        String cancelTxt = getString(isForce ? R.string.dialog_btn_exit : R.string.permission_btn_cancel);
        new AppUpgradeDialog(
                act,
                getString(R.string.upgrade_apk_ready),
                cancelTxt,
                new AppUpgradeDialog.OnClickUpgradeButtonListener() {
                    @Override
                    public void onClick() {
                        if (isForce) {
                            listener.onForceExit();
                        } else {
                            listener.onContinue();
                        }
                        listener.onStop();
                    }
                }, getString(R.string.install), new AppUpgradeDialog.OnClickUpgradeButtonListener() {
            @Override
            public void onClick() {
                // onExit is reported only when the installer started; a failed start falls back to
                // onContinue.
                if (ApkUtil.install(act, file)) {
                    listener.onExit();
                } else {
                    listener.onContinue();
                }
                listener.onStop();
            }
        }).show();
    }

    /**
     * 是否升级弹出框
     *
     * @param appUpgradeInfo Upgrade Info.
     */
    private void upgradeAppDialog(final AppUpgradeInfo appUpgradeInfo) {
        //强制升级提示语
        String cancelTxt = getString(appUpgradeInfo.isForce() ? R.string.dialog_btn_exit : R.string.dialog_btn_later);
        new AppUpgradeDialog(
                act,
                appUpgradeInfo.comments,
                cancelTxt,
                new AppUpgradeDialog.OnClickUpgradeButtonListener() {
                    @Override
                    public void onClick() {
                        if (appUpgradeInfo.isForce()) {
                            listener.onForceExit();
                        } else {
                            listener.onContinue();
                        }
                        listener.onStop();
                    }
                },
                getString(R.string.dialog_btn_immediately),
                new AppUpgradeDialog.OnClickUpgradeButtonListener() {
                    @Override
                    public void onClick() {
                        // This button does not call onStop itself; from here on,
                        // UpgradeForceDownload reports the remaining listener events.
                        UpgradeForceDownload force = new UpgradeForceDownload(act, listener, appUpgradeInfo);
                        force.startDownload();
                    }
                }).show();
    }

}
