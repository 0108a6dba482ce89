/*
 * Downloads a new APK after the user accepts an upgrade, shows its progress in a dialog, then
 * verifies the file and installs it. startDownload checks the network and creates the target
 * directory, then shows the dialog and starts a Downloader. The Downloader's callbacks are posted
 * through a Handler, where they update the dialog and report to the UpgradeListener. A finished
 * file is installed only when its MD5 matches the value in the upgrade info; otherwise the
 * listener is told to continue.
 */
package com.quarero.carnet.vt.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarero.carnet.common.dialog.TimaDialog;
import com.quarero.carnet.common.util.ApkUtil;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloadItem;
import com.quarero.carnet.vt.app.main.utils.downloader.Downloader;
import com.quarero.carnet.vt.upgrade.bean.AppUpgradeInfo;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class UpgradeForceDownload {

    private static final String TAG = "UpgradeForceDownload";

    private Activity act;
    /**
     * Created in the constructor, so it posts to that thread's looper; the posted work touches
     * views, so this object must be built on the UI thread.
     */
    private Handler handler;
    private UpgradeKit.UpgradeListener listener;

    private AppUpgradeInfo info;
    private TimaDialog mDownloadDialog;
    private ProgressBar progressBar;
    private TextView tvProgress;

    public UpgradeForceDownload(Activity act, UpgradeKit.UpgradeListener listener, AppUpgradeInfo info) {
        this.act = act;
        this.listener = listener;
        this.info = info;
        handler = new Handler();
    }

    public void startDownload() {
        // Each early exit reports onContinue and then onStop, without showing the dialog.
        if (!UpgradeUtil.isNetworkConnected(act)) {
            ToastUtil.showToast(act, R.string.network_not_used);
            listener.onContinue();
            listener.onStop();
            return;
        }

        File file = new File(UpgradeConfig.UPGRADE_SAVE_PATH);
        try {
            // forceMkdir creates the directory and any missing parents, and succeeds if it already
            // exists; a failure ends the attempt the same way as having no network.
            FileUtils.forceMkdir(file);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(act, R.string.download_apk_error);
            listener.onContinue();
            listener.onStop();
            return;
        }

        showDownloadDialog();
        doDownload();
    }

    private void showDownloadDialog() {
        // Dismisses any dialog left from an earlier call, so only one progress dialog shows;
        // progressBar and tvProgress are then rebound to the new dialog's views.
        hideDownloading();
        mDownloadDialog = new TimaDialog(act);
        mDownloadDialog.setDialogContentView(R.layout.dialog_upgrade_download);
        progressBar =  mDownloadDialog.findViewById(R.id.progress);
        tvProgress = mDownloadDialog.findViewById(R.id.tvProgress);

        progressBar.setProgress(0);
        tvProgress.setText("0%");

        mDownloadDialog.setTitle(act.getString(R.string.download_title));
        mDownloadDialog.buttonIsExist(null, null, null, null, null, null);
        mDownloadDialog.show();
    }

    private void hideDownloading() {
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            mDownloadDialog.dismiss();
        }
    }

    private void doDownload() {
        final DownloadItem item = new DownloadItem();
        item.remote = info.downloadUrl;
        // The local path comes from UpgradeUtil.getApkPath, the same path UpgradeKit.onNewVersion
        // hashes, so a completed download can be found by a later check.
        item.local = UpgradeUtil.getApkPath(info);
        final Downloader downloader = new Downloader(item);

        downloader.setDownloaderListener(new Downloader.DownloaderListener() {

            @Override
            public void onStart(Downloader d) {
                Log.d(TAG, "onStart");
            }

            @Override
            public void onProgress(Downloader d) {
                // Multiplying by 100L keeps the product in long arithmetic before the division;
                // for example, current 512 and size 2048 give 51200 / 2048 = 25, shown as 25%.
                final int progress = (int) (d.item.current * 100L / d.item.size);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress);
                        tvProgress.setText(progress + "%");
                    }
                });
            }

            @Override
            public void onError(Downloader d) {
                Log.e(TAG, "onError msg: " + d.item.msg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This path closes the dialog and reports onContinue only; in this class
                        // listener.onStop is called only from the onStop callback below.
                        hideDownloading();
                        ToastUtil.showToast(act, act.getString(R.string.download_failed));
                        listener.onContinue();
                    }
                });
            }

            @Override
            public void onStop(Downloader d) {
                Log.d(TAG, "onStop ");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStop();
                    }
                });
            }

            @Override
            public void onSuccess(final Downloader d) {
                Log.d(TAG, "onSuccess local: " + d.item.local);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideDownloading();
                        //check md5
                        File file = new File(d.item.local);
                        // A null md5 in the upgrade info counts as a mismatch, so installing needs
                        // a matching hash. On a match, a started install reports onExit and a
                        // failed one reports onContinue.
                        if (info.md5 != null && info.md5.equals(Md5Util.getFileMD5(file))) {
                            if (ApkUtil.install(act, file)) {
                                listener.onExit();
                            } else {
                                listener.onContinue();
                            }
                        } else {
                            ToastUtil.showToast(act, act.getString(R.string.download_apk_error));
                            listener.onContinue();
                        }
                    }
                });
            }
        });
        downloader.start();
    }
}
