package com.quarero.carnet.vt.upgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarero.carnet.vt.upgrade.bean.AppUpgradeInfo;

public class UpgradeUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Where the APK of this release is kept: one file per versionCode in the upgrade folder. */
    public static String getApkPath(AppUpgradeInfo info) {
        return UpgradeConfig.UPGRADE_SAVE_PATH + "carnet_" + info.versionCode + ".apk";
    }
}
